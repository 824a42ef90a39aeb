/*
 * Registers a new device: the user types or scans a name, IEEE address and verify code, and picks
 * a room from a popup grid. Pressing finish sends IEEE and VERIFY through UserGetjson, whose
 * replies arrive at mHandler; message 100 carries the device type code as a decimal string. The
 * handler checks that code against dev_in_sql, picks a free dev_id from the pending device table,
 * and is_device_available writes the device and the updated table to the "user_temp_add_device"
 * preferences before closing. type_array, dev_array_name and dev_in_sql all share one numeric type
 * code as index or value.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import org.telsalio.adapter.RoomAdapter;
import org.telsalio.debug.FameDebug;
import org.telsalio.nettools.UserGetjson;
import org.telsalio.util.Config;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/************************************************************************
 *添加设备页面
 ************************************************************************
 */

public class User_Add_Device extends Activity implements View.OnClickListener{
	/**
	 * edittext1 holds the device name, edittext2 the IEEE address and edittext3 the verify code; a
	 * scan fills all three, and the finish button requires all three non-empty after trimming.
	 */
	private EditText edittext1;
	private EditText edittext2;
	private EditText edittext3;
	/**
	 * Set only from a scan, by parsing the scanned TYPE as hexadecimal.
	 */
	private int dev_type;  //不同终端类型
	private static final int SCANNING_REQUEST_CODE = 2;
	private Button room_name_spinner;
	private View pop_room;  							//按键弹出窗口遮罩
	private PopupWindow popupWindow_room;    			//弹窗
	private GridView mgridview;                              //展示文字
	private RoomAdapter  roomadapter;						//适配器
	/**
	 * Stored device table JSON read in onCreate, default "{}"; used as the base table when no
	 * pending table exists and as the source of appliance button names.
	 */
	private String ftp_device_table;
	/**
	 * Created in onCreate with mHandler so its replies come back to this activity; released and
	 * nulled in onDestroy.
	 */
	private UserGetjson usergetjson;
	
	/**
	 * Decimal string of the last scanned type code, passed to local_test when Config.login is 2.
	 */
	private String local_devtype;
	private boolean user_interrupt=false;
	/**
	 * Display names indexed by type code, 35 entries so codes 0 to 34; "null" marks a code with no
	 * name, which the scan handler shows as unknown.
	 */
	private String [] type_array={
			"null",
			"null",
			"路由器",
			"USB",
			"null",
			"null",
			"null",
	        "1键开关",    //#define   SWITCH1   			   7	 
	        "2键开关",		//#define	SWITCH2 			   8
	        "3键开关",        //#define	SWITCH3				   9
			"窗帘开关",         //#define 	CURTAIN_SWITCH				   		   10
	        "浴霸开关",		//#define	BATH_SWITCH			   11
	        "浴霸",          //#define	BATH					   12
	        "控制插座",        //#define     PLUG                                13
            "能耗插座",     //#define  	ENERGY_PLUG                         14	        
	        "幕布",     //#define	MU_BU				   	   15
	        "投影仪",  		//#define  		TOUYING                       16
	        "电视机",     //#define	TV					   		   17
	        "音响",				//#define               AUDIO                              18
	        "空调",      //#define     RC 				   19
	        "机顶盒",     //#define      STB				   		   20
	        "DVD",       //#define        DVD				   		   21 
	        "其它红外设备",    //#define   	 IRC				  22
            "门磁传感器",    //#define  	C_SWITCH                         23
            "运动感应",     //#define   	 PIR                              24
            "燃气传感器",     //#define  	 GAS                               25
            "烟雾传感器", 	//#define     SMOKE                            26
            "温湿度传感器",   //#define        COMBO_TEMP_HUMI                     27
            "漏水传感",         //#define      WATER                             28
            "摄像头",            //#define	CAMERA				   		   	   29
            "情景模式面板",    //#define	SCENE_PANEL					   	   30
            "智能门锁",    //#define	SMART_LOCK					   	   31
            "空气传感器",     //#define        PM25					   		   32
            "中央空调",   //#define   	     AIR_CONDITIONER			   	   33
            "双速新风机",  //#define       XIN_FENG_OAC                       34
        };
	
		
	/**
	 * Device-table category key for each type code, indexed like type_array; it decides which id
	 * range Get_Dis_Dev_Id searches and which entry shape get_single_obj builds.
	 */
	private	String[] dev_array_name={
				"lights",
				"lights",
				"lights",
				"lights",
				"lights",
				"lights",
				"lights",
				"lights",    //#define   SWITCH1   			   7	 
		        "lights",		//#define	SWITCH2 			   8
		        "lights",        //#define	SWITCH3				   9
				"curtains",         //#define 	CURTAIN_SWITCH										   10
		        "lights",		//#define	BATH_SWITCH			   11
		        "lights",          //#define	BATH					   12
		        "lights",        //#define     PLUG                                13
                "lights",     //#define  	ENERGY_PLUG                         14	        
		        "curtains",     //#define	MU_BU				   	   15
		        "appls",  		//#define  		TOUYING                       16
		        "appls",     //#define	TV					   		  17
		        "appls",				//#define               AUDIO                              18
		        "appls",      //#define     RC 				   19
		        "appls",     //#define      STB				   		   20
		        "appls",       //#define        DVD				   		   21 
		        "appls",    //#define   	 IRC				  22
                "sensors",    //#define  	C_SWITCH                         23
                "sensors",     //#define   	 PIR                              24
                "sensors",     //#define  	 GAS                               25
                "sensors", 	//#define     SMOKE                            26
                "sensors",   //#define   COMBO_TEMP_HUMI              27
                "sensors",         //#define      WATER                             28
                "sensors",            //#define	CAMERA				   		   		29
                "sensors",    //#define	SCENE_PANEL					   	   30
                "lights",    //#define	SMART_LOCK					   	   31
                "sensors",     //#define        PM25					   		   32
		        "lights",   //#define   	     AIR_CONDITIONER			   	   33
                "lights",  //#define       XIN_FENG_OAC                       34
		};
		
		
    // 当前版本支持添加的设备类型
    private int [] dev_in_sql={
    		7,8,9,10,11,12,13,14,15,16,17,18,19,23,24,25,26,30,31,32,33,34     
    };
		
        /**
         * Room names from the "rooms" preference; a grid position and select_position both index
         * into it.
         */
        private  JSONArray room_array=null;
        /**
         * Index of the chosen room; 0 matches the first room shown in onCreate and is saved as the
         * device's "room".
         */
        private  int select_position=0;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_add_device);	
        // mHandler must be passed here because every server reply is delivered to it.
        usergetjson=new UserGetjson(this,mHandler);

    	 //扫描二维码按钮
        Button button=(Button) findViewById(R.id.regist_device_scanbutton);
        button.setOnClickListener(this);
        
        //完成添加按钮
        Button button1=(Button) findViewById(R.id.regist_device_button1);
        button1.setOnClickListener(this);
       
		edittext1=(EditText) findViewById(R.id.user_add_device_edittext1);
		edittext2=(EditText) findViewById(R.id.user_add_device_edittext2);
		edittext3=(EditText) findViewById(R.id.user_add_device_edittext3);
		
		room_name_spinner = (Button)findViewById(R.id.room_name_spinner);
		room_name_spinner.setOnClickListener(this);
		
		SharedPreferences devshare = this.getSharedPreferences(
    			"user_devtable", Context.MODE_PRIVATE); 
		// Both values come from the "user_devtable" preferences; the JSON defaults keep the
		// parsers from failing on a first run.
		ftp_device_table = devshare.getString("user_device_table","{}");
		try{
		  room_array=new JSONArray(devshare.getString("rooms","[]"));
		}catch(JSONException e){
			
		}
		// Shows the first room so the label agrees with select_position's default of 0.
		room_name_spinner.setText(room_array.optString(0));
		
	    LayoutInflater inflater_room = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    pop_room=inflater_room.inflate(R.layout.pop_alert_dialog_room, null);
	    // The popup fills the screen; its semi-transparent background acts as an overlay behind
	    // the room grid.
	    popupWindow_room=new PopupWindow(pop_room,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,true);
	    popupWindow_room.setFocusable(true);
	    popupWindow_room.setTouchable(true);
	    ColorDrawable dw = new ColorDrawable(0x90000000);	
	    popupWindow_room.setBackgroundDrawable(dw);   //设置背景为黑  半透明
	    popupWindow_room.setAnimationStyle(android.R.style.Animation_Toast);
	    // Any touch on the overlay outside the grid dismisses the popup; returning true consumes
	    // the event.
	    pop_room.setOnTouchListener(new View.OnTouchListener() {
	          public boolean onTouch(View v, MotionEvent event) {	       	 
	            if (popupWindow_room != null && popupWindow_room.isShowing())
	            	popupWindow_room.dismiss();
	            return true;
	          }
	    });
	    
		// The item height from resources is handed to the adapter so each room cell matches the
		// popup button height.
		int single_item_height=(int) getResources().getDimension(R.dimen.pop_alert_button_heigh);
		mgridview=(GridView) pop_room.findViewById(R.id.mgridview);
     	 roomadapter=new RoomAdapter(this);
         // The adapter gets the count and the same room_array, so grid positions map one to one
         // onto room_array indexes.
         roomadapter.settextArray(room_array.length(),room_array,single_item_height);
     		
         mgridview.setAdapter(roomadapter);
         mgridview.setOnItemClickListener(new ItemClickListener());
    }
    
    
    /**
     * Stores the tapped position as the selected room and shows its name; the popup is dismissed
     * first so the label updates with the grid closed.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try{
				FameDebug.ptlog("选中"+position);
				if(popupWindow_room!=null&&popupWindow_room.isShowing())
					popupWindow_room.dismiss();
				select_position=position;
				 room_name_spinner.setText(room_array.optString(position));
			}catch(Exception e){
				
			}
		}
    }	
    
	@Override
	public void onClick(View v) {
		// Dispatches the three buttons: scan, room picker and finish.
		switch(v.getId()){
		case R.id.regist_device_scanbutton:
			Intent intent = new Intent();
            intent.setClass(this, CaptureActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The result comes back through onActivityResult.
            startActivityForResult(intent, SCANNING_REQUEST_CODE);
			break;
		case R.id.room_name_spinner:
			// Anchored to the activity's root layout at the bottom; the popup itself is full
			// screen.
			popupWindow_room.showAtLocation((View) findViewById(R.id.user_add_device_xml),Gravity.BOTTOM, 0, 0);
			break;
			
		case R.id.regist_device_button1:
			String device_name=edittext1.getText().toString().trim();
			String ieee=edittext2.getText().toString().trim();
			String verify=edittext3.getText().toString().trim();
			// Trimmed text is checked, so fields holding only spaces count as empty and show the
			// error dialog.
			if(device_name!=null&&!device_name.equals("")&&ieee!=null&&!ieee.equals("")&&verify!=null&&!verify.equals("")){
				JSONObject post_obj=new JSONObject();
				try {
					post_obj.put("IEEE", ieee);
					post_obj.put("VERIFY", verify);
				} catch (JSONException e) {
				}
				// With Config.login equal to 2 only the scanned type code is passed to local_test
				// and post_obj goes unused; otherwise the IEEE and VERIFY JSON is sent to
				// ver_equip_terminal.
				if(Config.login==2){
					usergetjson.local_test(local_devtype);
				}else{
					// Clears the interrupt flag before each request, since onDestroy sets it to
					// true.
					usergetjson.set_user_interrupt(false);
					usergetjson.ver_equip_terminal(post_obj.toString());
				}
			}else{
				Error_Dialog("设备的相关信息不能为空", "确定");
			}
			break;
			
		}
	}
	
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        // Only a result code equal to SCANNING_REQUEST_CODE (2) is handled; the extras IEEE,
        // VERIFY and TYPE are read from it.
        switch (resultCode) {
            case SCANNING_REQUEST_CODE:
                edittext2.setText(data.getExtras().getString("IEEE"));
                edittext3.setText(data.getExtras().getString("VERIFY"));
                FameDebug.ptlog(data.getExtras().getString("TYPE"));
                // TYPE is hexadecimal: for example "0C" gives 12, shown as "浴霸", and "22" gives
                // 34, the last entry of type_array.
                dev_type=Integer.parseInt(data.getExtras().getString("TYPE"),16);
                local_devtype=dev_type+"";
                FameDebug.ptlog("读到的设备类型"+dev_type);
                // Codes from 35 upward are past the end of type_array and show "未知设备", as do codes
                // whose entry is "null".
                if(dev_type>=type_array.length){
                	 edittext1.setText("未知设备");
                }else{
                      edittext1.setText((type_array[dev_type].equals("null"))?"未知设备":type_array[dev_type]);
                }
                break;
        }

    }
    
    /**
     * Receives UserGetjson replies on the main thread; msg.what chooses the branch and msg.obj is
     * read as a String in every case.
     */
    private Handler mHandler = new Handler() { 
    	
        public void handleMessage(Message msg) { 
        switch (msg.what) { 	      	  
        case 100:
        	// The decimal code in msg.obj is checked against dev_in_sql first; codes such as 20,
        	// 21, 22, 27, 28 and 29 have names but are rejected here.
        	if(is_dev_insql(Integer.parseInt((String)msg.obj))){
        		FameDebug.ptlog("通过验证");
        	    SharedPreferences sharedpreference = getSharedPreferences(
                		"user_temp_add_device", Context.MODE_PRIVATE); 
        	  try{
        		   // A pending table left by an earlier add is preferred over the stored one, so
        		   // ids and duplicates already pending are counted.
        		   JSONObject tem_devic_table=new JSONObject(sharedpreference.getString("tem_devic_table",ftp_device_table));
        		   FameDebug.ptlog("通过验证2");
        		   // The category comes from dev_array_name and the IEEE from the edit field, not
        		   // from the reply.
        		   int dev_id=Get_Dis_Dev_Id(tem_devic_table,dev_array_name[Integer.parseInt((String)msg.obj)],edittext2.getText().toString().trim(),Integer.parseInt((String)msg.obj));
        		   FameDebug.ptlog("通过验证dev_id："+dev_id);
        		   // Get_Dis_Dev_Id returns 0 when no id was found, -1 when the category is full,
        		   // -2 when the IEEE is already present, and otherwise the new id.
        		   switch(dev_id){
        		   case 0:
        			   Error_Dialog("添加发生未知错误", "确定");
        			   break;
        		   case -1:
        			   Error_Dialog("您的设备数量已经达到最大值", "确定");
        			   break;
        		   case -2:
        			   Error_Dialog("您已经添加过该设备", "确定");
        			   break;
        		   default:
        			   FameDebug.ptlog("dev_id"+dev_id);
        			 // Any positive id proceeds to saving; is_device_available finishes the
        			 // activity.
        			 is_device_available((String)msg.obj,dev_id);
        			 break;
        			
        		   }
        		}catch(Exception e){
        			// Any exception, including JSON errors from id selection or saving, ends here
        			// with the generic error dialog.
        			Error_Dialog("添加发生未知错误", "确定");
        		}
        	}else{
        		Log.d("ceshi",""+Integer.parseInt((String)msg.obj));
        		// Shown for type codes not listed in dev_in_sql.
        		Error_Dialog("该设备暂不支持，敬请期待后续最新版本", "确定");
        	}
        	break;
        	
        // Messages 10001 and 10002 carry their text in msg.obj, which is shown as is.
        case 10001:
        	Error_Dialog((String)msg.obj, "确定");
        	break;
        	
        case 10002:
        	Error_Dialog((String)msg.obj, "确定");
        	break;
        	
      	  }
        	
        	super.handleMessage(msg);
       } 
    }; 
    
    /**
     * Stores the pending add in "user_temp_add_device": a summary of the new device plus a full
     * copy of the device table with the device appended to its category. Any JSONException,
     * including a missing table_version, propagates to the handler's catch, which shows an error,
     * and nothing is written.
     */
    private void is_device_available(String dev_type,int dev_id) throws JSONException{
    	// Device name, IEEE and verify code are reread from the fields, so they reflect the values
    	// at reply time.
    	Display_toast("设备验证成功");
    	String device_name=edittext1.getText().toString().trim();
  		String ieee=edittext2.getText().toString().trim();
  		String verify=edittext3.getText().toString().trim();
  		SharedPreferences sharedpreference = getSharedPreferences(
                		"user_temp_add_device", Context.MODE_PRIVATE); 
  		SharedPreferences.Editor editor=sharedpreference.edit();
  		JSONObject tem_add_dev=new JSONObject();
  		// "room" is the grid index of the chosen room, while "room_name" is its label.
  		tem_add_dev.put("room", select_position);
  		tem_add_dev.put("room_name", room_name_spinner.getText().toString());
  		tem_add_dev.put("dev_name", device_name);
  		tem_add_dev.put("dev_ieee", ieee);
  		tem_add_dev.put("dev_ver", verify);
  		// dev_type arrives as the decimal string from the handler message and is parsed again for
  		// each use.
  		tem_add_dev.put("dev_type", Integer.parseInt(dev_type));
  		tem_add_dev.put("dev_type_name", dev_array_name[Integer.parseInt(dev_type)]);
  		tem_add_dev.put("dev_id", dev_id);
  		// The pending table is reread here rather than reused from the handler, so this copy is
  		// the one that gets written back.
  		JSONObject tem_devic_table=new JSONObject(sharedpreference.getString("tem_devic_table",ftp_device_table));
  		JSONArray tem_array;
  		JSONObject single_obj=get_single_obj(device_name, Integer.parseInt(dev_type), ieee, select_position,dev_id);
  		// An existing category array is extended in place; otherwise a new one-element array is
  		// started.
  		if(tem_devic_table.has(dev_array_name[Integer.parseInt(dev_type)])){
  			tem_array=tem_devic_table.getJSONArray(dev_array_name[Integer.parseInt(dev_type)]);
  	        tem_array.put(single_obj);
  	    }else{
             tem_array = new JSONArray();
             tem_array.put(single_obj);			
  		}
  		// Putting the array back is what adds a new category key; for an existing key it stores
  		// the same array again.
  		tem_devic_table.put(dev_array_name[Integer.parseInt(dev_type)], tem_array);
  		
  		// getInt throws if the table has no table_version, before anything is committed.
  		editor.putInt("old_table_version", tem_devic_table.getInt("table_version"));
  		editor.putString("tem_add_dev",tem_add_dev.toString());
  		editor.putString("tem_devic_table",tem_devic_table.toString());
  		// commit writes synchronously, so the pending data is stored before the refresh request
  		// and finish run.
  		editor.commit();
  		// Band_Service.mservice is called with 100 after the save; the activity then closes.
  		Band_Service.mservice.refresh_device_list(100);
  		finish();
  		
    }
    
    
    
    
    /**
     * Sums the lengths of the lights, appls, curtains and sensors arrays, counting an absent key
     * as zero; an empty object gives 0.
     */
    private int get_equip_totalnumber(JSONObject obj){
    	int number=0;
    	JSONArray single_array = new JSONArray();
		if(obj.has("lights")){
			single_array=obj.optJSONArray("lights");
		}else{
			single_array = new JSONArray();
		}
		number+=single_array.length();
		if(obj.has("appls")){
			single_array=obj.optJSONArray("appls");
		}else{
			single_array = new JSONArray();
		}
		number+=single_array.length();
		if(obj.has("curtains")){
			single_array=obj.optJSONArray("curtains");
		}else{
			single_array = new JSONArray();
		}
		number+=single_array.length();
		if(obj.has("sensors")){
			single_array=obj.optJSONArray("sensors");
		}else{
			single_array = new JSONArray();
		}
		number+=single_array.length();
		return number;
    }
    
    
    
	
	/**
	 * Builds the entry placed in the device table. For lights, variation, set and remote have one
	 * element per channel: one channel named after the device for 7, 13, 14 and 33; A/B for 8 and 31;
	 * A/B/C for 9; six named channels for 12; one empty label for 11; two for 34. Curtains,
	 * appliances and sensors carry scalar set and remote instead of arrays.
	 */
	private JSONObject get_single_obj(String name,int dev_type,String ieee,int room_id,int dev_id) throws JSONException{
		JSONObject single_object=new JSONObject();
		JSONArray single_array;
		JSONArray varia_array;
		// Lights use per-channel arrays; a light code without a branch below yields an object with
		// no fields.
		if(dev_array_name[dev_type].equals("lights")){
			if(dev_type==7){
				single_object.put("name",name);
				varia_array=new JSONArray();
				varia_array.put(name);
				single_object.put("variation",varia_array);
				single_object.put("dev_type", dev_type);
				single_object.put("dev_id", dev_id);
				single_object.put("ieee", ieee);
				single_array=new JSONArray();
				single_array.put(1);
				single_object.put("set", single_array);
				single_array=new JSONArray();
				single_array.put(1);
				single_object.put("remote", single_array);
				single_object.put("room", room_id);
				
			}else if(dev_type==13||dev_type==14){
				single_object.put("name",name);
				varia_array=new JSONArray();
				varia_array.put(name);
				single_object.put("variation",varia_array);
				single_object.put("dev_type", dev_type);
				single_object.put("dev_id", dev_id);
				single_object.put("ieee", ieee);
				single_array=new JSONArray();
				single_array.put(1);
				single_object.put("set", single_array);
				single_array=new JSONArray();
				single_array.put(1);
				single_object.put("remote", single_array);
				single_object.put("room", room_id);
			}else if(dev_type==8){
				single_object.put("name",name);
				varia_array=new JSONArray();
				varia_array.put("A");
				varia_array.put("B");
				single_object.put("variation",varia_array);
				single_object.put("dev_type", dev_type);
				single_object.put("dev_id", dev_id);
				single_object.put("ieee", ieee);
				single_array=new JSONArray();
				single_array.put(1);
				single_array.put(1);
				single_object.put("set", single_array);
				single_array=new JSONArray();
				single_array.put(1);
				single_array.put(1);
				single_object.put("remote", single_array);
				single_object.put("room", room_id);
				
			}else if(dev_type==9){
				single_object.put("name",name);
				varia_array=new JSONArray();
				varia_array.put("A");
				varia_array.put("B");
				varia_array.put("C");
				single_object.put("variation",varia_array);
				single_object.put("dev_type", dev_type);
				single_object.put("dev_id", dev_id);
				single_object.put("ieee", ieee);
				single_array=new JSONArray();
				single_array.put(1);
				single_array.put(1);
				single_array.put(1);
				single_object.put("set", single_array);
				single_array=new JSONArray();
				single_array.put(1);
				single_array.put(1);
				single_array.put(1);
				single_object.put("remote", single_array);
				single_object.put("room", room_id);
			}else if(dev_type==12){
				single_object.put("name",name);
				varia_array=new JSONArray();
				varia_array.put("照明");
				varia_array.put("换气");
				varia_array.put("灯暖");
				varia_array.put("吹风");
				varia_array.put("风暖I");
				varia_array.put("风暖II");
				single_object.put("variation",varia_array);
				single_object.put("dev_type", dev_type);
				single_object.put("dev_id", dev_id);
				single_object.put("ieee", ieee);
				single_array=new JSONArray();
				single_array.put(1);
				single_array.put(1);
				single_array.put(1);
				single_array.put(1);
				single_array.put(1);
				single_array.put(1);
				single_object.put("set", single_array);
				single_array=new JSONArray();
				single_array.put(1);
				single_array.put(1);
				single_array.put(1);
				single_array.put(1);
				single_array.put(1);
				single_array.put(1);
				single_object.put("remote", single_array);
				single_object.put("room", room_id);
			}else if(dev_type==11){
				single_object.put("name",name);
				varia_array=new JSONArray();
				varia_array.put("");
				single_object.put("variation",varia_array);
				single_object.put("dev_type", dev_type);
				single_object.put("dev_id", dev_id);
				single_object.put("ieee", ieee);
				single_array=new JSONArray();
				single_array.put(1);
				single_object.put("set", single_array);
				single_array=new JSONArray();
				single_array.put(1);
				single_object.put("remote", single_array);
				single_object.put("room", room_id);
			}else if(dev_type==31){
				single_object.put("name",name);
				varia_array=new JSONArray();
				varia_array.put("A");
				varia_array.put("B");
				single_object.put("variation",varia_array);
				single_object.put("dev_type", dev_type);
				single_object.put("dev_id", dev_id);
				single_object.put("ieee", ieee);
				single_array=new JSONArray();
				single_array.put(1);
				single_array.put(1);
				single_object.put("set", single_array);
				single_array=new JSONArray();
				single_array.put(1);
				single_array.put(1);
				single_object.put("remote", single_array);
				single_object.put("room", room_id);
			}else if(dev_type==33){
				single_object.put("name",name);
				varia_array=new JSONArray();
				varia_array.put(name);
				single_object.put("variation",varia_array);
				single_object.put("dev_type", dev_type);
				single_object.put("dev_id", dev_id);
				single_object.put("ieee", ieee);
				single_array=new JSONArray();
				single_array.put(1);
				single_object.put("set", single_array);
				single_array=new JSONArray();
				single_array.put(1);
				single_object.put("remote", single_array);
				single_object.put("room", room_id);
			}else if(dev_type==34){
				single_object.put("name",name);
				varia_array=new JSONArray();
				varia_array.put("总开关");
				varia_array.put("风速开关");
				single_object.put("variation",varia_array);
				single_object.put("dev_type", dev_type);
				single_object.put("dev_id", dev_id);
				single_object.put("ieee", ieee);
				single_array=new JSONArray();
				single_array.put(1);
				single_array.put(1);
				single_object.put("set", single_array);
				single_array=new JSONArray();
				single_array.put(1);
				single_array.put(1);
				single_object.put("remote", single_array);
				single_object.put("room", room_id);
			}
			
			
		}
		
		// Curtain, appliance and sensor entries share the scalar fields; only appliances add
		// button_name.
		if(dev_array_name[dev_type].equals("curtains")){
			single_object.put("name",name);
			single_object.put("dev_type", dev_type);
			single_object.put("dev_id", dev_id);
			single_object.put("ieee", ieee);
			single_object.put("set", 1);
			single_object.put("remote", 1);
			single_object.put("room", room_id);
		}
		
		if(dev_array_name[dev_type].equals("appls")){
			JSONObject dev_table=new JSONObject(ftp_device_table);
			single_object.put("name",name);
			single_object.put("dev_type", dev_type);
			single_object.put("dev_id", dev_id);
			single_object.put("ieee", ieee);
			single_object.put("set", 1);
			single_object.put("remote", 1);
			single_object.put("room", room_id);
			// button_name is looked up under appl_table, appl_type and the decimal type code in
			// the stored table, not the pending one; if any level is missing, getJSONObject or
			// getJSONArray throws and the add shows the error dialog.
			single_object.put("button_name",dev_table.getJSONObject("appl_table").getJSONObject("appl_type").getJSONArray(String.valueOf(dev_type)));
		}
		
		if(dev_array_name[dev_type].equals("sensors")){
			single_object.put("name",name);
			single_object.put("dev_type", dev_type);
			single_object.put("dev_id", dev_id);
			single_object.put("ieee", ieee);
			single_object.put("set", 1);
			single_object.put("remote", 1);
			single_object.put("room", room_id);
		}
		return single_object;	
	}
	
	/**
	 * Maps a category and type to an id search: type 11 lights use 20 to 28, type 12 lights 23 to
	 * 31, other lights 1 to 66, curtains of types 10 and 15 use 65 to 94, appliances 35 to 64, and
	 * sensors 85 to 132. A curtain of any other type keeps the starting 0.
	 */
	private int Get_Dis_Dev_Id (JSONObject dev_table,String category,String ieee,int dev_type) throws JSONException{
		int dev_id=0;
		if(category.equals("lights")){
			if(dev_type==11){
				// Lights of types 11 and 12 each have their own range, and only entries of the
				// same type are counted against it.
				dev_id=get_add_yuba_dev(dev_table, category, ieee,20,9,11);
			}else if(dev_type==12){
				FameDebug.ptlog("get dev_id");
				dev_id=get_add_yuba_dev(dev_table, category, ieee,23,9,12);
			}else{
			    // Type 0 tells get_add_yuba_dev to count all lights except types 11 and 12.
			    dev_id=get_add_yuba_dev(dev_table, category, ieee,1,66,0);
			}
		}
		
		if(category.equals("curtains")){
			if(dev_type==10||dev_type==15)
			   dev_id=get_add_dev(dev_table, category, ieee,65,30);
		}
		if(category.equals("appls")){
			   dev_id=get_add_dev(dev_table, category, ieee,35,30);
		}
		if(category.equals("sensors")){
			   dev_id=get_add_dev(dev_table, category, ieee,85,48);
		}
		return dev_id;
	}
	
	
	/**
	 * Picks the smallest id in [inital_id, inital_id+max_length) not used by any entry of the
	 * category's array. If the category key is absent, inital_id is returned without further checks.
	 */
	private int get_add_dev(JSONObject dev_table,String category,String ieee,int inital_id,int max_length) throws JSONException{
		JSONArray array;
	    int dev_id=0;
	    boolean has_ieee=false;
		if(dev_table.has(category)){
			array=dev_table.getJSONArray(category);
			int deviation;
			// Appliances allow every one of their slots to be filled before the capacity check
			// fails; other categories keep one slot in reserve.
			if(category.equals("appls")){//判断编号，家电从35开始
				deviation=0;
			}else{
				deviation=1;
			}
			// Example: sensors with 47 entries give 47+1 <= 48 and the search runs; with 48
			// entries 49 > 48 and the result is -1.
			if(array.length()+deviation<=max_length){
				for(int i=0;i<array.length();i++){
					 // A matching IEEE sets -2 and skips the id search; the loop scans every entry
					 // without breaking.
					 if(array.getJSONObject(i).getString("ieee").equals(ieee)){
						 has_ieee=true;
						 dev_id=-2;
					 }
			    }
				if(!has_ieee){
				   // The first id in range that no entry uses wins; if all are taken, dev_id stays
				   // 0, which the handler reports as an unknown error.
				   for(int i=inital_id;i<inital_id+max_length;i++){
					   boolean can_use=true;
					  // Id 37 is never handed out to an appliance.
					  if(category.equals("appls")&&i==37){
						  can_use=false;
					  }else{
						  for(int j=0;j<array.length();j++){
							  if(i==array.optJSONObject(j).getInt("dev_id"))
								  can_use=false;
						  }
					  }
					  if(can_use){
						    dev_id=i;
							break;
						  }
				   }
				}
			}else{
				dev_id=-1;//已经达到最大数量
			}	
		}else{
			dev_id=inital_id;
		}
		return dev_id;
        
	}
	
	
	/**
	 * Works like get_add_dev but first filters the lights array: type 0 keeps every light except
	 * types 11 and 12, any other type keeps only entries of that type. Capacity, duplicate IEEE
	 * and the free-id search then apply only to the filtered entries, so a duplicate IEEE under
	 * another light type is not detected here. If the category key is absent, inital_id is
	 * returned.
	 */
	private int get_add_yuba_dev(JSONObject dev_table,String category,String ieee,int inital_id,int max_length,int dev_type) throws JSONException{
		JSONArray tem_array;
	    JSONArray array;
	    int dev_id=0;
	    boolean has_ieee=false;
		if(dev_table.has(category)){
			array=new JSONArray();
			tem_array=dev_table.getJSONArray(category);
			for(int i=0;i<tem_array.length();i++){
				JSONObject single_obj=tem_array.optJSONObject(i);
				// Each entry must have an integer dev_type, otherwise getInt throws and the add
				// fails with the error dialog.
				if(dev_type==0){
				 	if(single_obj.getInt("dev_type")!=11&&single_obj.getInt("dev_type")!=12){
				 		array.put(single_obj);
				 	}
				}else{
				   if(single_obj.getInt("dev_type")==dev_type){
					   array.put(single_obj);
				    }
				}
			}
			FameDebug.ptlog("数组"+array.toString());
			int deviation;
		    deviation=1;
			// With a reserve of one slot, 9 slots allow at most 8 existing bath devices of one
			// type.
			if(array.length()+deviation<=max_length){
				for(int i=0;i<array.length();i++){
					 if(array.getJSONObject(i).getString("ieee").equals(ieee)){
						 has_ieee=true;
						 dev_id=-2;
					 }
			    }
				if(!has_ieee){
				   // Example: for type 12 with pending entries using ids 23 and 24, the search
				   // tries 23 and 24, finds them used, and returns 25.
				   for(int i=inital_id;i<inital_id+max_length;i++){
					   boolean can_use=true;
					  for(int j=0;j<array.length();j++){
						  if(i==array.optJSONObject(j).getInt("dev_id"))
							  can_use=false;
					  }
					  if(can_use){
						    dev_id=i;
							break;
						  }
				   }
				}

			}else{
				dev_id=-1;//已经达到最大数量
			}
			
		}else{
			dev_id=inital_id;
		}
		return dev_id;
        
	}
	
	/**
	 * Linear search of dev_in_sql; true when equ appears in it, false for any other code.
	 */
	private boolean is_dev_insql(int equ){
		boolean result=false;
		for(int i=0;i<dev_in_sql.length;i++){
			if(equ==dev_in_sql[i]){
				result=true;
			}
		}
		return result;
	}
	
    /**
     * Shows a modal message with one button that only closes the dialog; every failure in this
     * activity uses it.
     */
    private void Error_Dialog(String message,String button_text){
       	new AlertDialog.Builder(this)
       	.setTitle(R.string.fame_remind)
       	.setMessage(message)
       	.setPositiveButton(button_text,
       	new DialogInterface.OnClickListener() {
       	public void onClick(DialogInterface dialog, int whichButton) {
       	dialog.cancel();
       	    } 
      	    })
          	.show();

    }

    @Override 
    public void onDestroy(){
    	// Marks the helper interrupted and releases its resources before dropping the reference.
    	super.onDestroy();	
    	FameDebug.ptlog("User_Add_Device is destroy>>>");
    	usergetjson.set_user_interrupt(true);
		usergetjson.release_resource();	
		usergetjson=null;
    }
    
    /**
     * Short toast; used once verification succeeds, just before the activity finishes.
     */
    private void Display_toast(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();		
	}
    	
}
