/*
 * Lists the gateways carried in the login JSON passed as the lginfo extra and lets the user pick
 * or remove one. Tapping an entry saves its did, name and IEEE address to the usermessage
 * preferences and opens MainActivity. Long-pressing asks for confirmation and then removes the
 * entry from the in-memory list only.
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

public class DeviceActivity extends Activity{

	ListView mListView = null;
	/**
	 * Backing data for the adapter; it is filled once in onCreate and shrunk by long-press
	 * deletes.
	 */
	private ArrayList<Device_Model> list=new ArrayList<Device_Model>();
	Device_Adapter da;
	private FameNewUserTool_UserLogin fmtools;
	ListView listView;
	TextView tv_top;
	String lginfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		tv_top=(TextView)findViewById(R.id.title_bar_text);
		tv_top.setText("中控选择");
		listView = (ListView) findViewById(R.id.lv_device);
		Handler handler=new Handler();
		fmtools=new FameNewUserTool_UserLogin(this,handler);
		Intent myintent = getIntent();
		// lginfo must be JSON with an int device_count and a devices array. getInt throws when
		// device_count is missing or not a number, and then no device is added.
		lginfo=myintent.getExtras().getString("lginfo");
		Log.i("ceshi", "lginfo=="+lginfo);
		try {
			JSONObject json=new JSONObject(lginfo);
			json.getInt("device_count");
			JSONArray device=json.getJSONArray("devices");
			for(int i=0;i<device.length();i++){
				json=device.getJSONObject(i);
				// Missing fields default to an empty address, an empty name and did 1, so an entry
				// with none of them still appears. A JSONException midway keeps the entries
				// already added.
				list.add(new Device_Model(json.optString("ieee_addr", ""), json.optString("dname", ""), json.optInt("did", 1)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// 创建设备列表适配器
		da= new Device_Adapter(list, this.getLayoutInflater(), this);
		listView.setAdapter(da);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int index, long arg3) {
				//这里直接跳转到主界面
				ListView lv = (ListView) av;
				// getItemAtPosition returns the adapter's item for the tapped row, cast here to
				// Device_Model.
				Device_Model Dmodel = (Device_Model) lv.getItemAtPosition(index);
				Log.i("ceshi", "dname=="+Dmodel.getDname().toString()+"\\\\"+Dmodel.getDieee()+"\\\\"+Dmodel.getDid());
				// The chosen gateway becomes the one the later screens and requests use.
				getSharedPreferences("usermessage", MODE_PRIVATE).edit().putInt("user_device_did", Dmodel.getDid()).putString("user_device_name", Dmodel.getDname()).putString("user_device_ieee", Dmodel.getDieee()).commit();
				Intent myIntent =new Intent(DeviceActivity.this,MainActivity.class);
				DeviceActivity.this.startActivity(myIntent);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v,final int position, long id) {
				ListView lv = (ListView) av;
				Device_Model Dmodel = (Device_Model) lv.getItemAtPosition(position);
				Log.i("ceshi", "长按dname=="+Dmodel.getDname().toString()+"\\\\"+Dmodel.getDieee()+"\\\\"+Dmodel.getDid());
				//弹出对话框
				Dialog alertDialog = new AlertDialog.Builder(DeviceActivity.this).
						setTitle("删除设备").
						setMessage("是否确定删除设备？").
						setPositiveButton("确定", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// position is the index captured at long-press time, and removing
								// it shifts later items down. A new adapter over the same list is
								// then set so the view shows the shortened list. Nothing outside
								// this activity is told about the removal.
								list.remove(position);	//直接从数组中删除
								da.notifyDataSetChanged();   
								//刷新
							    da = new Device_Adapter(list, getLayoutInflater(), DeviceActivity.this);
							    listView.setAdapter(da); 
							}  
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();  
						alertDialog.show(); 
						//弹出删除对话框
				return true;
			}

		});
	}
}
