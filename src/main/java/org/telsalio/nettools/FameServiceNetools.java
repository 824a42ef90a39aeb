/*
 * Sends device-management requests for a user account to a server and reports the outcome to a UI
 * Handler. Each public *_process method starts a worker thread. On that thread a private builder
 * reads the user name, password and did from the "usermessage" preferences, adds command-specific
 * data, and passes the JSON to SubmitRequest. SubmitRequest posts to a local gateway over HTTP
 * when Config.login is 2, and to a fixed HTTPS endpoint otherwise. The reply is folded into one
 * int, the operation number times NET_DEFAULT_RESULT plus an outcome code. That int is sent to the
 * Handler with optional text, unless user_interrupt has been set by cancelling.
 */
package org.telsalio.nettools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.telsalio.debug.FameDebug;
import org.telsalio.util.Config;
import org.telsalio.util.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance can run several requests at once, because each call starts its own thread. Those
 * threads share the connection and preference fields below.
 */
public class FameServiceNetools {
	private  Context  mcontext;
	private  Handler  mhandler;
	/**
	 * Set on every local-gateway request. The last thread to write it wins.
	 */
	private  HttpURLConnection localurlConnection=null;
	/**
	 * Set on every HTTPS request so that release_resource can disconnect it from another thread.
	 */
	private  HttpsURLConnection urlConnection=null;
	private ProgressDialog pBar;
	/**
	 * Endpoint used by SubmitRequest whenever Config.login is not 2, and always by
	 * SubmitRequest_for_new_Thread.
	 */
	private static final String strUrl = "https://cloud.example/cloud/user_intf.php";
	/**
	 * Once true, send_message and Display_toast drop their output. Only set_user_interrupt changes
	 * it, and the progress dialog's cancel listener calls that.
	 */
	private boolean user_interrupt = false;
	/**
	 * Reassigned on each request build rather than cached, so each request reads the preferences
	 * as they are at that moment.
	 */
	private SharedPreferences user_share,tem_share,dev_share;	
		
	/**
	 * Multiplier that keeps the operation number apart from the outcome code in Message.what. For
	 * example, operation 4 with success gives 4*1000000+1000 = 4001000. The number can be
	 * recovered by integer division as long as the added code stays below this value.
	 */
	private int NET_DEFAULT_RESULT=1000000;
	/**
	 * Leaves mcontext and mhandler null, so the request methods need the two-argument constructor.
	 */
	public FameServiceNetools() {
		
	}
	public FameServiceNetools(Context c,Handler h) {
		mcontext = c;
		mhandler = h;
	}
	
	/**
	 * Result codes: server result 0 adds 1000, any other server result r adds r, and a null reply
	 * adds 7. For example, number 5 with success gives 5001000. A reply of result 3 gives 5000003,
	 * and no reply gives 5000007. dev_str stays empty here. JSON exceptions, such as a missing
	 * category in the stored table, are printed and no message is sent.
	 */
	public void modify_mode_ftp_device_table(final int number,final String d_ieee,final String d_type,final int varia_position){
	   	new Thread(){
		  	public void run(){
		  		int result=number*NET_DEFAULT_RESULT;
		  		String dev_str="";
		  			try {
		  				JSONObject array_result=get_mod_dev_post_result(d_ieee,d_type,varia_position);
		  				if(array_result!=null){
			  				if(array_result.getInt("result")==0)
			  					result+=1000;
			  				else
			  					result+=array_result.getInt("result");
		  				}else
		  					result+=7;
		  				Log.i("wff","modify_mode_ftp_device_table=="+result+"  dev_str=="+dev_str);
		  				send_message(result,dev_str);
		  			}catch(Exception e) {
		  				e.printStackTrace();
		  			}	
		  		}	
		}.start();
	}
	
	//修改名称
	public void modifyname_ftp_device_table(final int number,final String d_ieee,final String dev_id,final String d_name,final int roomnum,final int varia_position){
	   	// Same result encoding as modify_mode_ftp_device_table. Here the name and room come from
	   	// the caller rather than from the stored device table.
	   	new Thread(){
		  	public void run(){
		  		int result=number*NET_DEFAULT_RESULT;
		  		String dev_str="";
		  			try {
		  				JSONObject array_result=modify_device_name2(d_ieee,dev_id,d_name,roomnum);
		  				if(array_result!=null){
			  				if(array_result.getInt("result")==0){
			  					result+=1000;
			  				}else
			  					result+=array_result.getInt("result");
		  				}else
		  					result+=7;
		  				Log.i("wff","modify_mode_ftp_device_table=="+result+"  dev_str=="+dev_str);
		  				send_message(result,dev_str);
		  			}catch(Exception e) {
		  				e.printStackTrace();
		  			}	
		  		}	
		}.start();
	}
	/**
	 * Builds cmd 47 from the caller's dev_id, name and room. variation stays null, and org.json's
	 * put with a null value removes the key, so no "variation" field is sent. A stored table that
	 * fails to parse throws JSONException before any request is made.
	 */
	private JSONObject modify_device_name2(String d_ieee,String dev_id,String d_name,int d_room) throws JSONException 
	{
		JSONArray variation=null;
		user_share = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
		String user_name = user_share.getString("user_able_name","");
		String user_pass =  user_share.getString("user_able_pass","");
		int did=user_share.getInt("user_device_did", 0);
		SharedPreferences modify_share = mcontext.getSharedPreferences("modify_devtable", Context.MODE_PRIVATE);
		// parsed only so that a broken stored table fails the request
		new JSONObject(modify_share.getString("user_device_table", "{}"));
		
		JSONObject _47 = new JSONObject();
		_47.put("cmd", 47);
		_47.put("user_name", user_name);
		_47.put("user_pwd", user_pass);
		_47.put("did", did);
		_47.put("dev_id", dev_id);
		_47.put("name", d_name);
		_47.put("room", d_room);
		_47.put("variation", variation);
		
		JSONObject result_47 = SubmitRequest(_47);
		Log.i("wff", "修改名称返回结果==："+result_47);
		return result_47;
	}
	
	
	/**
	 * Operation number is fixed at 2: 2001000 on success, 2000000+r for a server result r, and
	 * 2000011 when no reply arrives. Exceptions are swallowed without a message, so the Handler
	 * then hears nothing.
	 */
	public void	equip_add_process(){
	  	new Thread(){
		  	public void run(){
		  		int result=NET_DEFAULT_RESULT*2;
		  		String dev_str="";
		  			try {
		  				JSONObject array_result=get_net_add_result();
		  				if(array_result!=null){
			  				if(array_result.getInt("result")==0)
			  					result+=1000;
			  				else
			  					result+=array_result.getInt("result");
		  				}else
		  					result+=11;
		  				send_message(result,dev_str);
		  			}catch(Exception e) {
		  			}	
		  		}	
		}.start();
	}
	
	//equip_del_process退出设备
	public void	equip_del_process(final int number){
	  	// Encodes the outcome from get_net_del_result: number*1000000 plus 1000 on success, the
	  	// server result otherwise, or 11 when no reply arrives. Exceptions end the thread
	  	// silently.
	  	new Thread(){
		  	public void run(){
		  		int result=number*NET_DEFAULT_RESULT;
		  		String dev_str="";
		  			try {
		  				JSONObject array_result=get_net_del_result();
		  				if(array_result!=null){
			  				if(array_result.getInt("result")==0)
			  					result+=1000;
			  				else
			  					result+=array_result.getInt("result");
		  				}else
		  					result+=11;
		  				send_message(result,dev_str);
		  			}catch(Exception e) {
		  			}	
		  		}	
		}.start();
	}
		/**
		 * Sends cmd 30 with a one-element param array holding the ieee address stored in the
		 * "user_del_device" preferences. If that key is missing, an empty address is sent.
		 */
		private JSONObject get_net_del_result() throws JSONException 
		{
			user_share = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
			String user_name = user_share.getString("user_able_name","");
			String user_pass =  user_share.getString("user_able_pass","");	
			int did=user_share.getInt("user_device_did", 0);
			
			SharedPreferences add_share = mcontext.getSharedPreferences("user_del_device", Context.MODE_PRIVATE);
			
			JSONObject del_obj=new JSONObject();
			JSONArray del_array=new JSONArray();
			
			del_obj.put("ieee_addr",add_share.getString("ieee",""));
			del_array.put(del_obj);	
			
			JSONObject _30 = new JSONObject();
			_30.put("cmd", 30);
			_30.put("user_name", user_name);
			_30.put("user_pwd", user_pass);
			_30.put("did", did);
			_30.put("param", del_array);
			
			FameDebug.ptlog(_30.toString());
			JSONObject result_30 = SubmitRequest(_30);
	 		FameDebug.ptlog("结果kith2"+result_30);
			return result_30;
		}
		//此方法不用
		private JSONObject deal_result_obj(JSONObject result,String del_device_ieee) throws JSONException{
			// Removes every entry whose "ieee" equals del_device_ieee from the lights, appls and
			// sensors arrays, if those keys are present, and modifies result in place. The last
			// removed entry is saved under "cannot_add_" plus the ieee.
			JSONArray old_array,new_array;
			SharedPreferences share_pre = mcontext.getSharedPreferences("user_temp_add_device", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=share_pre.edit();
			JSONObject tm_obj,del_obj=new JSONObject();
	    	if(result.has("lights")){
	    		old_array=result.getJSONArray("lights");
	    		new_array=new JSONArray();
	    		for(int i=0;i<old_array.length();i++){
	    			tm_obj=old_array.optJSONObject(i);
	    			if(!tm_obj.getString("ieee").equals(del_device_ieee))
	    				new_array.put(tm_obj);
	    			else
	    				del_obj=tm_obj;
	    		}
	    		result.put("lights", new_array);
	    	}
	    	if(result.has("appls")){
	    		old_array=result.getJSONArray("appls");
	    		new_array=new JSONArray();
	    		for(int i=0;i<old_array.length();i++){
	    			tm_obj=old_array.optJSONObject(i);
	    			if(!tm_obj.getString("ieee").equals(del_device_ieee))
	    				new_array.put(tm_obj);
	    			else
	    				del_obj=tm_obj;
	    		}
	    		result.put("appls", new_array);
	    	}
	    	if(result.has("sensors")){
	    		old_array=result.getJSONArray("sensors");
	    		new_array=new JSONArray();
	    		for(int i=0;i<old_array.length();i++){
	    			tm_obj=old_array.optJSONObject(i);
	    			if(!tm_obj.getString("ieee").equals(del_device_ieee))
	    				new_array.put(tm_obj);
	    			else
	    				del_obj=tm_obj;
	    		}
	    		result.put("sensors", new_array);
	    	}
	    	// When nothing matched, del_obj is still the new empty object, so "{}" is stored.
	    	editor.putString("cannot_add_"+del_device_ieee, del_obj.toString());
	    	editor.commit();
	    	return result;
		}
		
		/**
		 * Looks up d_ieee across the lights, curtains, sensors and appls arrays of the stored
		 * table. A later match overwrites an earlier one. Each of the four keys must exist, or
		 * getJSONArray throws and the request is never sent. With no match, cmd 47 goes out with
		 * dev_id 0, empty name, room 0 and no variation.
		 */
		private JSONObject get_mod_dev_post_result(String d_ieee,String d_type,int varia_position) throws JSONException 
	    {
			user_share = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
			String user_name = user_share.getString("user_able_name","");
			String user_pass =  user_share.getString("user_able_pass","");
			int did=user_share.getInt("user_device_did", 0);
			dev_share = mcontext.getSharedPreferences("user_devtable", Context.MODE_PRIVATE);
			// Next table version wraps after 999. A stored 999 becomes 1000 and then 0, and a
			// missing version (-1) becomes 0.
			int oldversion=dev_share.getInt("table_version",-1);
				oldversion++;
			oldversion = (oldversion>999 ? 0 : oldversion);
			String name="";
			JSONArray variation=null;
			int room_id=0;
			int dev_id=0;
			SharedPreferences modify_share = mcontext.getSharedPreferences("modify_devtable", Context.MODE_PRIVATE);
			JSONObject device_table=new JSONObject(modify_share.getString("user_device_table", "{}"));
					Log.i("wff","修改名称device_table  ===  "+device_table);
			JSONObject mJson;
			
		    JSONArray jsonarr_lights=device_table.getJSONArray("lights");
			for(int i=0;i<jsonarr_lights.length();i++){
				mJson=jsonarr_lights.getJSONObject(i);
				if(mJson.getString("ieee").equals(d_ieee)){
					room_id=mJson.getInt("room");
					name=mJson.getString("name");
					dev_id=mJson.getInt("dev_id");
					variation=mJson.getJSONArray("variation");
				}
			}
			
			// Curtain entries do not set variation, so a curtain match keeps variation from an
			// earlier match, or null.
			JSONArray jsonarr_curtains=device_table.getJSONArray("curtains");
			for(int i=0;i<jsonarr_curtains.length();i++){
				mJson=jsonarr_curtains.getJSONObject(i);
				if(mJson.getString("ieee").equals(d_ieee)){
					room_id=mJson.getInt("room");
					name=mJson.getString("name");
					dev_id=mJson.getInt("dev_id");
				}
			}
			
			JSONArray jsonarr_sensors=device_table.getJSONArray("sensors");
			for(int i=0;i<jsonarr_sensors.length();i++){
				mJson=jsonarr_sensors.getJSONObject(i);
				if(mJson.getString("ieee").equals(d_ieee)){
					room_id=mJson.getInt("room");
					name=mJson.getString("name");
					dev_id=mJson.getInt("dev_id");
					variation=mJson.getJSONArray("variation");
				}
			}
			
			JSONArray jsonarr_appls=device_table.getJSONArray("appls");
			for(int i=0;i<jsonarr_appls.length();i++){
				mJson=jsonarr_appls.getJSONObject(i);
				if(mJson.getString("ieee").equals(d_ieee)){
					room_id=mJson.getInt("room");
					name=mJson.getString("name");
					dev_id=mJson.getInt("dev_id");
					variation=mJson.getJSONArray("variation");
				}
			}
			
			device_table.put("table_version",oldversion);
			
			JSONObject _47 = new JSONObject();
			_47.put("cmd", 47);
			_47.put("user_name", user_name);
			_47.put("user_pwd", user_pass);
			_47.put("did", did);
			_47.put("dev_id", dev_id);
			_47.put("name", name);
			_47.put("room", room_id);
			_47.put("variation", variation);
			
			JSONObject result_47 = SubmitRequest(_47);
			Log.i("wff", "修改名称返回结果==："+result_47);
			return result_47;
		}
	    
		/**
		 * Two-step add. cmd 45 registers every pending device from "add_array", and each entry
		 * needs dev_ieee, dev_name, room and dev_type, or getString/getInt throws. An empty array
		 * still sends an empty devices list. Only when cmd 45 returns result 0 is cmd 28 sent,
		 * with the dev_id and ieee pairs from its dev_detail. The caller then sees cmd 28's reply.
		 */
		private JSONObject get_net_add_result() throws JSONException 
	    {
			user_share = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
			String user_name = user_share.getString("user_able_name","");
			String user_pass =  user_share.getString("user_able_pass","");	
			int did=user_share.getInt("user_device_did", 0);
			
			tem_share = mcontext.getSharedPreferences("user_temp_add_device", Context.MODE_PRIVATE);
			FameDebug.ptlog("结果kith6 tem_share:"
					+tem_share.toString()+"/n"+"did:"+did);
			JSONArray tem_array=new JSONArray(tem_share.getString("add_array", "[]"));
			
			JSONObject tem_obj,single_obj;
			JSONArray parm_array_45=new JSONArray();
			for(int i=0;i<tem_array.length();i++){
				tem_obj=tem_array.optJSONObject(i);
				single_obj=new JSONObject();
				single_obj.put("ieee_addr", tem_obj.getString("dev_ieee"));
				single_obj.put("name", tem_obj.getString("dev_name"));
				single_obj.put("room", tem_obj.getInt("room"));
				single_obj.put("dev_type", tem_obj.getInt("dev_type"));
				parm_array_45.put(single_obj);
			}
			JSONObject _45 = new JSONObject();
			_45.put("cmd", 45);
			_45.put("user_name", user_name);
			_45.put("user_pwd", user_pass);
			_45.put("did", did);
			_45.put("devices", parm_array_45);
			
			JSONObject result_45 = SubmitRequest(_45);
			FameDebug.ptlog("结果kith6 result_45" + result_45+"post_45:"+_45.toString());
			// Returning the cmd 45 reply or null here lets the caller encode that failure code, or
			// 11 for null, without sending cmd 28.
			if(result_45==null||result_45.getInt("result")!=0)
				return result_45;
			JSONArray jsonarr=result_45.getJSONArray("dev_detail");
			JSONArray parm_array=new JSONArray();
			JSONObject json;
	    	for(int i=0;i<jsonarr.length();i++){
	    		json=jsonarr.getJSONObject(i);
	    	
	    		single_obj=new JSONObject();
	    		single_obj.put("dev_id", json.getInt("dev_id"));
	    		single_obj.put("ieee_addr", json.getString("ieee_addr"));
	    		parm_array.put(single_obj);
	    			// Overwritten on each pass, so the shared Util.dev_id ends as the last dev_id
	    			// in dev_detail.
	    			Util.dev_id=json.getInt("dev_id");
	    	}
			JSONObject _28 = new JSONObject();
			_28.put("cmd", 28);
			_28.put("user_name", user_name);
			_28.put("user_pwd", user_pass);
			_28.put("did", did);
			_28.put("param", parm_array);
			
			Log.i("device", "parm_array  ==  "+parm_array+"  did  ==  "+did);
			FameDebug.ptlog("结果kith6 post_job" + _28.toString());
			
			JSONObject result_28 = SubmitRequest(_28);
	 		FameDebug.ptlog("结果kith6"+result_28);
			return result_28;
		}
	    
	    /**
	     * Operation 3. With result 0, success, and 3001000, needs at least one detail entry whose
	     * flag is 3. Otherwise the code is 3000015, for example when detail is empty. Both cases,
	     * and any non-zero server result, pass the full reply text. A missing "detail" or "flag"
	     * key throws, is printed, and no message is sent.
	     */
	    public void equip_result_process(){
		  	new Thread(){
			  	public void run(){
			  		Log.i("wff", "到这一步来了查询入网结果");
			  		int result=NET_DEFAULT_RESULT*3;
			  		String dev_str="";
			  			try {
			  				JSONObject array_result=get_net_deal_result();
			  				if(array_result!=null){
				  				if(array_result.getInt("result")==0){
			  						JSONArray temp_array=new JSONArray();
			  						JSONArray detail=array_result.getJSONArray("detail");
			  						JSONObject json = null;
			  						String flag=null;
			  						Log.i("ceshi", "入网detail:"+detail);
			  						for(int i=0;i<detail.length();i++){
					    				json=(JSONObject) detail.get(i);
					    				// toString lets a numeric 3 and the string "3" compare the
					    				// same way.
					    				flag=json.get("flag").toString();
					    				if(flag.equals("3"))
					    					break;
					    				}
			  						// After the loop, flag holds the last flag examined. Because
			  						// of the break, it is "3" exactly when some entry matched.
			  						if("3".equals(flag))
			  						{
			  							result+=1000;
			  							dev_str=array_result.toString();
			  						}
			  						else
			  						{
			  							result+=15;
			  							dev_str=array_result.toString();
			  						}
				  				}else
				  				{
				  					result+=array_result.getInt("result");
				  					dev_str=array_result.toString();
				  				}
			  				}
			  				else
			  					result+=11;
			  				Log.i("wff", "查询入网结果的dev_result=="+dev_str);
			  				send_message(result,dev_str);
			  			}catch(Exception e) {
			  				e.printStackTrace();
			  			}	
			  		}	
			}.start();
		}
	    
	    /**
	     * cmd 29 carries only the credentials and did.
	     */
	    private JSONObject get_net_deal_result() throws JSONException 
		    {
				user_share = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
				String user_name = user_share.getString("user_able_name","");
				String user_pass =  user_share.getString("user_able_pass","");	
				int did=user_share.getInt("user_device_did", 0);
				
				JSONObject _29 = new JSONObject();
				_29.put("cmd", 29);
				_29.put("user_name", user_name);
				_29.put("user_pwd", user_pass);
				_29.put("did", did);
				
				FameDebug.ptlog(_29.toString());
				JSONObject result_29 = SubmitRequest(_29);
		 		FameDebug.ptlog("结果kith7"+result_29);
				return result_29;
		    }
	    
	    
	    
	  //equip_delresult_process
	    public void	equip_delresult_process(final int number){
		  	// Same encoding as equip_del_process, but the reply text is passed to the Handler on
		  	// both success and server error.
		  	new Thread(){
			  	public void run(){
			  		int result=number*NET_DEFAULT_RESULT;
			  		String dev_str="";
			  			try {
			  				JSONObject array_result=get_net_exit_result();
			  				if(array_result!=null){
				  				if(array_result.getInt("result")==0){
				  					result+=1000;
				  					dev_str=array_result.toString();
				  				}else{
				  					result+=array_result.getInt("result");
				  					dev_str=array_result.toString();
				  				}
			  				}else
			  					result+=11;
			  				send_message(result,dev_str);
			  			}catch(Exception e) {
			  			}	
			  		}	
			}.start();
		}
			/**
			 * cmd 35 carries only the credentials and did.
			 */
			private JSONObject get_net_exit_result() throws JSONException 
			{
				user_share = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
				String user_name = user_share.getString("user_able_name","");
				String user_pass =  user_share.getString("user_able_pass","");	
				int did=user_share.getInt("user_device_did", 0);
				
				JSONObject _35 = new JSONObject();
				_35.put("cmd",35);
				_35.put("user_name", user_name);
				_35.put("user_pwd", user_pass);
				_35.put("did", did);
				
				FameDebug.ptlog(_35.toString());
				JSONObject result_35 = SubmitRequest(_35);
		 		FameDebug.ptlog("结果kith8"+result_35);
				return result_35;
			}
			
	  //得到最新的设备列表
		public void net_join_process(final int number){
		  	// Success needs result 0 and a non-empty device_table. Empty text, or the text "null",
		  	// adds 8 instead. With number 1, success gives 1001000 and carries the table as text.
		  	// A reply without a device_table key throws and ends silently.
		  	new Thread(){
			  	public void run(){
			  		Log.i("ceshi", "result=="+"number:"+number);
			  		int result=NET_DEFAULT_RESULT*number;
			  		String dev_str="";
			  			try {
			  				JSONObject pro_array_result=get_new_device_table();
			  				Log.i("ceshi", "result=="+pro_array_result);
			  				if(pro_array_result!=null){
				  				if(pro_array_result.getInt("result")==0){
				  					// getString turns an object value into its JSON text and a
				  					// JSON null into "null". That is why the next check compares
				  					// against "null".
				  					dev_str=pro_array_result.getString("device_table");
				  					if(dev_str == null||dev_str.equals("")||dev_str.equals("null"))
				  						result+=8;
				  					else
				  						result+=1000;
				  				}
				  				else result +=pro_array_result.getInt("result");
			  				}else
			  					result+=7;
			  				Log.i("ceshi", "get_newtable_finalresult=="+result);
			  				send_message(result,dev_str);
			  			}catch(Exception e) {
			  			}	
			  	}	
			}.start();
		}
		
		/**
		 * Sends cmd 16 and returns the reply as is, or null when SubmitRequest fails.
		 */
		private JSONObject get_new_device_table() throws JSONException 
		{
			user_share = mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
			String user_name = user_share.getString("user_able_name","");
			String user_pass =  user_share.getString("user_able_pass","");
			int did=user_share.getInt("user_device_did", 0);
	
			JSONObject json = new JSONObject();		
			json.put("cmd", 16);
			json.put("user_name", user_name);
			json.put("user_pwd", user_pass);
			json.put("did", did);
			
			FameDebug.ptlog(json.toString());
			JSONObject server_json= SubmitRequest(json);
			FameDebug.ptlog("结果kith9"+server_json);
			if(server_json == null)
				return null;
			else
				return server_json;
			
		}
	
		/**
		 * Blocks until the reply arrives or the 8-second connect or read timeout runs out. Android
		 * forbids this on the main thread, which is why callers run it on workers. It returns null
		 * on any exception, and also when the status is not 200, because result is then never
		 * assigned. The body is the raw JSON text, whatever the Content-Type header says.
		 */
		public JSONObject SubmitRequest(JSONObject r) {
			JSONObject result = null;
			try {
	            if(Config.login==2){
	            	URL url = new URL("http://"+Config.LOCALURL+"/cgi-bin/sm_user_intf.cgi");
	            	 Log.i("ceshi", "URL==:"+url);
	    			localurlConnection = (HttpURLConnection) url.openConnection();
	    	   		localurlConnection.setRequestMethod("POST");
	    	   		localurlConnection.setConnectTimeout(8000);
	    			localurlConnection.setReadTimeout(8000);
	    			localurlConnection.setDoInput(true);
	    			localurlConnection.setDoOutput(true);
	    			localurlConnection.setInstanceFollowRedirects(false);
	    			// setFollowRedirects is static, so it turns off redirects for every later
	    			// HttpURLConnection in the process, not just this one.
	    			HttpURLConnection.setFollowRedirects(false);
	    			localurlConnection.setUseCaches(false);
	    			localurlConnection.setIfModifiedSince(0);
	    			// getBytes uses the platform default charset, which is UTF-8 on Android.
	    			// Content-Length is taken from this byte array, so it stays correct for
	    			// non-ASCII names.
	    			byte[] data = r.toString().getBytes();
	    			//设置连接参数
	    			localurlConnection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
	    			localurlConnection.setRequestProperty("Charset", "UTF-8");
	    			localurlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    			localurlConnection.setRequestProperty("Content-Length",String.valueOf(data.length));
	    			localurlConnection.setRequestProperty("Accept", "application/json");
	    			///发送请求参数
	    			OutputStream os = localurlConnection.getOutputStream();
	    			os.write(data);
	    			os.flush();
	    			os.close();
	    			if (localurlConnection.getResponseCode() == 200) {
						InputStream is = localurlConnection.getInputStream();
						BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						StringBuilder responseStrBuilder = new StringBuilder();
						String inputStr;
						// readLine strips line breaks. The joined text still parses, because JSON
						// does not depend on them.
						while ((inputStr = streamReader.readLine()) != null)
							responseStrBuilder.append(inputStr);
						is.close();
						result = new JSONObject(responseStrBuilder.toString());
					}
	    				localurlConnection.disconnect();
	            }else{
	            	URL url = new URL(strUrl);
	            	 Log.i("ceshi", "URL==:"+url);
					urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setConnectTimeout(8000);
					urlConnection.setReadTimeout(8000);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setInstanceFollowRedirects(false);
					HttpsURLConnection.setFollowRedirects(false);
					urlConnection.setUseCaches(false);
					urlConnection.setIfModifiedSince(0);
					byte[] data = r.toString().getBytes();
					
					//设置连接参数
					urlConnection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
					urlConnection.setRequestProperty("Charset", "UTF-8");
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlConnection.setRequestProperty("Content-Length",String.valueOf(data.length));
					urlConnection.setRequestProperty("Accept", "application/json");
					
					///发送请求参数
					OutputStream os = urlConnection.getOutputStream();
					os.write(data);
					os.flush();
					os.close();
					if (urlConnection.getResponseCode() == 200) {
						InputStream is = urlConnection.getInputStream();
	
						BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						StringBuilder responseStrBuilder = new StringBuilder();
	
						String inputStr;
						while ((inputStr = streamReader.readLine()) != null)
							responseStrBuilder.append(inputStr);
						is.close();
						result = new JSONObject(responseStrBuilder.toString());
					}
					urlConnection.disconnect();
	            }
		} catch (Exception e) {
				return null;
		}
		return result;			
	}
		
	/**
	 * Always uses HTTPS, with shorter 6-second timeouts. The connection is held in a local
	 * variable that shadows the field, so release_resource cannot disconnect it. A logging failure
	 * also makes it return null.
	 */
	private JSONObject SubmitRequest_for_new_Thread(JSONObject r) {
		JSONObject result = null;
		try {
			URL url = new URL(strUrl);
				
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(6000);
			urlConnection.setReadTimeout(6000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setInstanceFollowRedirects(false);
			HttpsURLConnection.setFollowRedirects(false);
			urlConnection.setUseCaches(false);
			urlConnection.setIfModifiedSince(0);
			byte[] data = r.toString().getBytes();
			
			//设置连接参数
			urlConnection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Content-Length",String.valueOf(data.length));
			urlConnection.setRequestProperty("Accept", "application/json");
			
			///发送请求参数
			OutputStream os = urlConnection.getOutputStream();
			os.write(data);
			os.flush();
			os.close();
			if (urlConnection.getResponseCode() == 200) {
				InputStream is = urlConnection.getInputStream();

				BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuilder responseStrBuilder = new StringBuilder();

				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr);
				is.close();
				result = new JSONObject(responseStrBuilder.toString());
			try{
				FameDebug.ptlog("反馈"+result.toString());
			}catch(Exception e){
				return null;
			}
				
			}
			urlConnection.disconnect();
		} catch (Exception e) {
				return null;
		}
		return result;			
	}
	
	/**
	 * Disconnects on a new thread, because disconnect may do network I/O. Only the HTTPS
	 * connection field is released, and the local-gateway connection is left untouched.
	 */
	public void release_resource(){
		new Thread() {
			public void run(){
				if(urlConnection!=null){
					urlConnection.disconnect();
					urlConnection=null;
				}
			}
		}.start();
	}
	
	/**
	 * Setting true suppresses later Handler messages and toasts from this instance until set back
	 * to false.
	 */
	public void set_user_interrupt(boolean bol){
		user_interrupt=bol;
	}
	
	/**
	 * Called from worker threads. Handler.sendMessage queues the Message for the Handler's own
	 * looper thread, so UI work happens there. what holds the encoded result and obj holds the
	 * reply text, which may be empty.
	 */
	private void send_message(int itr,String str){
		if(!user_interrupt){
			Message m = new Message();
			m.what = itr;
			m.obj = str;
			mhandler.sendMessage(m);
		}
	}
	
	/**
	 * Builds a spinner dialog titled with pro, with a "please wait" message, and stores it in
	 * pBar.
	 */
	private void pbar_progress(String pro){
		pBar = new ProgressDialog(mcontext);
		pBar.setTitle(pro);
		pBar.setMessage("请稍后……");
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelling tears down the HTTPS request and sets user_interrupt, so a reply that still
		// arrives is not delivered.
		pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog){
				release_resource();
				set_user_interrupt(true);
			}
		});
	}
	
	/**
	 * Toast needs a Looper thread, so this must run on the UI thread rather than on the request
	 * workers.
	 */
	private void Display_toast(String toast){
		if(!user_interrupt)
			Toast.makeText(mcontext,toast,Toast.LENGTH_SHORT).show();
	}
}
