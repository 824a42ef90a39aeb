/*
 * Lists the devices found in the "lginfo" JSON passed by the starting Intent. A tap stores that
 * device's did, name and ieee in "usermessage" and opens MainActivity. A long press asks for
 * confirmation, then drops the device from the in-memory list and installs a new adapter. Nothing
 * in this class writes that deletion to preferences or to the network.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.telsalio.adapter.Device_Adapter;
import org.telsalio.adapter.Device_Model;
import org.telsalio.nettools.FameNewUserTool_UserLogin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDataActivity extends Activity {
	ListView mListView = null;
	private ArrayList<Device_Model> list = new ArrayList<Device_Model>();
	Device_Adapter da;
	ListView listView;
	String lginfo;
	private FameNewUserTool_UserLogin fmtools;
	TextView tv_top;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historydata_list);
		
		tv_top =(TextView)findViewById(R.id.title_bar_text);
		tv_top.setText("中控选择");
		
		
		listView = (ListView) findViewById(R.id.lv_history);
		
		Handler handler = new Handler();
		fmtools = new FameNewUserTool_UserLogin(this, handler);
		
		Intent myintent =getIntent();
		// The Intent must carry extras with a "lginfo" string, or getExtras() or the JSON parse
		// below fails.
		lginfo=myintent.getExtras().getString("lginfo");
		
		Log.i("ceshi", "lginfo=="+lginfo);

		try {
			JSONObject object = new JSONObject(lginfo);
			// count is read but not used. The list length follows the devices array.
			int count = object.getInt("device_count");
			JSONArray devices = object.getJSONArray("devices");
			for (int i=0;i<devices.length();i++){
				JSONObject json = devices.getJSONObject(i);
				// Missing fields default to "" for ieee_addr and dname, and to 1 for did.
				list.add(new Device_Model(json.optString("ieee_addr", ""),json.optString("dname", ""),json.optInt("did", 1)));
			}
			
		} catch (JSONException e) {
			// On a parse error, the devices added before the failure stay in the list.
			e.printStackTrace();
		}
		da = new Device_Adapter(list, getLayoutInflater(), this);
		listView.setAdapter(da);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				ListView lv = (ListView)arg0;
				// getItemAtPosition returns the Device_Model the adapter holds at that row.
				Device_Model Dmodel = (Device_Model)lv.getItemAtPosition(arg2);
				
				Log.i("ceshi", "dname=="+Dmodel.getDname().toString()+"\\\\"+Dmodel.getDieee()+"\\\\"+Dmodel.getDid());
				// The chosen gateway becomes the one the later screens and requests use.
				getSharedPreferences("usermessage", MODE_PRIVATE).edit().putInt("user_device_did", Dmodel.getDid()).putString("user_device_name", Dmodel.getDname()).putString("user_device_ieee", Dmodel.getDieee()).commit();
				Intent myIntent = new Intent(HistoryDataActivity.this, MainActivity.class);
				startActivity(myIntent);
			}

		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				
				ListView lv = (ListView)arg0;
				Device_Model Dmodel =(Device_Model)lv.getItemAtPosition(position);
				
				Log.i("ceshi", "长按dname=="+Dmodel.getDname().toString()+"\\\\"+Dmodel.getDieee()+"\\\\"+Dmodel.getDid());
				Dialog alertDialog = new AlertDialog.Builder(HistoryDataActivity.this)
					.setTitle("删除设备")
					.setMessage("是否确定删除设备？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
							// position is the row captured when the long press happened, and the
							// removal changes only the list held by this activity.
							list.remove(position);
							da.notifyDataSetChanged();
							// A fresh adapter is built over the same, already shortened list and
							// set on the ListView.
							da = new Device_Adapter(list, getLayoutInflater(), HistoryDataActivity.this);
							listView.setAdapter(da);							
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							
						}
					})
					.create();
				alertDialog.show();
				return true;
			}
			
			
			
		});

	}

}
