/*
 * Flattens a device-table JSON object into the private "user_devtable" preferences file. Analyze
 * wipes that file, stores the raw table, rooms, modes and version numbers, then walks the lights,
 * curtains, sensors and appls arrays. Each device whose dev_type is handled is saved under a
 * per-category indexed key, and a count is kept for each category. For many devices it also writes
 * "action" plus a number as a text label, built from the room name, the device name and an
 * operation word. GetAction supplies those numbers for appliance buttons, and the Context given to
 * the constructor provides both the preferences and the string resources.
 */
package org.telsalio.mclass;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.telsalio.debug.FameDebug;
import org.telsalio.weilan.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dev_Table_Deal {
	/**
	 * Used only in Analyze, for getSharedPreferences and getResources, so it must be non-null
	 * before Analyze runs.
	 */
	private Context mcontext;
	public Dev_Table_Deal(Context context){
		mcontext = context;
	}
	private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    private HttpClient client = null;
    private HttpGet get = null;
	/**
	 * Throws JSONException when a required key is missing: rooms, table_version, modes, appl_table
	 * with appl_version, equip_type_numbers and appl_type, or a device's dev_type, room, dev_id,
	 * name, variation or button_name. Because the clear is committed before parsing starts, such a
	 * failure leaves the file empty, since the final commit is never reached.
	 */
	public void Analyze(JSONObject job) throws JSONException{
    	//打开配置文件
		SharedPreferences preference = mcontext.getSharedPreferences("user_devtable", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		// Clearing and committing first removes every key from an earlier table, so a new table
		// with 3 lights leaves no stale "light3" or "light4" behind.
		editor.clear();
		editor.commit();
		FameDebug.ptlog("开始解析");
		FameDebug.ptlog("开始解析"+job.toString());
		editor.putString("user_device_table", job.toString());
		// Devices give their room as an index into this array; optString returns an empty string
		// for an index out of range, so a bad room adds no prefix instead of throwing.
		editor.putString("rooms", job.getJSONArray("rooms").toString());
		editor.putInt("table_version", job.getInt("table_version"));
		editor.putString("modes", job.getJSONArray("modes").toString());
		
		JSONObject appl_table = job.getJSONObject("appl_table");
		editor.putInt("appl_version", appl_table.getInt("appl_version"));
		JSONArray room_array = job.getJSONArray("rooms");
		JSONArray equip_type_numbers = appl_table.getJSONArray("equip_type_numbers");
		JSONObject appl_type = appl_table.getJSONObject("appl_type");
		// For example, equip_type_numbers ["17","19"] produces keys "appl_type17" and
		// "appl_type19". A number with no entry in appl_type is skipped without error, and
		// optString turns numeric elements into their string form.
		for(int i=0;i<equip_type_numbers.length();i++){
			if(appl_type.has(equip_type_numbers.optString(i))){
				editor.putString("appl_type"+equip_type_numbers.optString(i), appl_type.getJSONArray(equip_type_numbers.optString(i)).toString());
				FameDebug.ptlog("appl_type"+equip_type_numbers.optString(i)+appl_type.getJSONArray(equip_type_numbers.optString(i)).toString());
			}
				
		}
		JSONArray vaarray;
		JSONArray button_obj;
		if(job.has("lights")){
			JSONArray lights_array = job.getJSONArray("lights");
			JSONObject lights_job;
			// Each category has its own counter, so keys such as "yuba0".."yuba(n-1)" stay dense
			// even when other dev_types are mixed into the same array.
			int yuba_number=0;
			int socket_number=0;
			int light_number=0;
			for(int i=0;i<lights_array.length();i++){
				lights_job = lights_array.getJSONObject(i);		
				// A dev_type not listed here is skipped, but it still counts toward
				// lights_array_length.
				switch(lights_job.getInt("dev_type")){
					case 11:
						editor.putString("yuba"+yuba_number, lights_job.toString());
						yuba_number++;
						break;
					case 12:
						editor.putString("yuba"+yuba_number, lights_job.toString());
						yuba_number++;
						// Each dev_id owns six action slots starting at 14+dev_id*6. Variation j
						// uses the pair offset j*2 (off) and j*2+1 (on), so variations 0 to 2 fill
						// offsets 0 to 5. For dev_id 2 and j=1 this gives action28 (off) and
						// action29 (on).
						vaarray = lights_job.getJSONArray("variation");						
						for(int j=0;j<vaarray.length();j++){
							// The label is room name + device name + variation text + the
							// localized off or on word.
							editor.putString("action"+(14+lights_job.getInt("dev_id")*6+j*2), room_array.optString(lights_job.getInt("room"))+lights_job.get("name")+vaarray.optString(j)+mcontext.getResources().getString(R.string.fame_options_off));
							editor.putString("action"+(15+lights_job.getInt("dev_id")*6+j*2), room_array.optString(lights_job.getInt("room"))+lights_job.get("name")+vaarray.optString(j)+mcontext.getResources().getString(R.string.fame_options_on));
						}
						break;
					case 13:
						editor.putString("socket"+socket_number, lights_job.toString());
						socket_number++;
						// Sockets have no variation array, so they take only the first off/on pair
						// of their dev_id block.
						editor.putString("action"+(14+lights_job.getInt("dev_id")*6), room_array.optString(lights_job.getInt("room"))+lights_job.get("name")+mcontext.getResources().getString(R.string.fame_options_off));
						editor.putString("action"+(15+lights_job.getInt("dev_id")*6), room_array.optString(lights_job.getInt("room"))+lights_job.get("name")+mcontext.getResources().getString(R.string.fame_options_on));
						break;
					case 7:					
					case 8:
					case 9:	
					case 31:
					case 33:
						editor.putString("light"+light_number, lights_job.toString());
						light_number++;
						vaarray = lights_job.getJSONArray("variation");	
						for(int j=0;j<vaarray.length();j++){
							editor.putString("action"+(14+lights_job.getInt("dev_id")*6+j*2), room_array.optString(lights_job.getInt("room"))+lights_job.get("name")+vaarray.optString(j)+mcontext.getResources().getString(R.string.fame_options_off));
							editor.putString("action"+(15+lights_job.getInt("dev_id")*6+j*2), room_array.optString(lights_job.getInt("room"))+lights_job.get("name")+vaarray.optString(j)+mcontext.getResources().getString(R.string.fame_options_on));
						}
						break;
				}
			}
			// The *_length values count the entries stored under each key prefix, while
			// lights_array_length counts every element, including skipped ones. Readers must loop
			// up to the *_length values.
			editor.putInt("yubas_length", yuba_number);
			editor.putInt("sockets_length", socket_number);
			editor.putInt("lights_length", light_number);
			editor.putInt("lights_array_length", lights_array.length());
		}else{
			// Only the array length is written here. The per-category counts stay absent after the
			// clear, so readers get whatever default they pass to getInt.
			editor.putInt("lights_array_length", 0);
		}
	
		if(job.has("curtains")){
			JSONArray curtains_array = job.getJSONArray("curtains");
			JSONObject curtains_job;
			int curtains_number=0;
			for(int i=0;i<curtains_array.length();i++){
				curtains_job = curtains_array.getJSONObject(i);
				// Curtains of dev_type 10 and 15 are stored with no action labels; other types are
				// ignored.
				switch(curtains_job.getInt("dev_type")){
					case 10:
						editor.putString("curtains"+curtains_number, curtains_job.toString());
						curtains_number++;
						break;
					case 15:
						editor.putString("curtains"+curtains_number, curtains_job.toString());
						curtains_number++;
						break;
				}
			}
			editor.putInt("curtains_length", curtains_number);
			editor.putInt("curtains_array_length", curtains_array.length());
		}else{
			editor.putInt("curtains_array_length", 0);
		}
		
		if(job.has("sensors")){
			JSONArray sensors_array = job.getJSONArray("sensors");
			JSONObject sensors_job;
			int sensors_number=0;
			for(int i=0;i<sensors_array.length();i++){
				sensors_job = sensors_array.getJSONObject(i);
				// The six sensor dev_types handled below are treated the same way. Each gets
				// arming at 197+dev_id*3 and disarm at 198+dev_id*3, so dev_id 4 gives action209
				// and action210, and the third slot of each block is not written here.
				switch(sensors_job.getInt("dev_type")){
					case 23:	
						editor.putString("sensors"+sensors_number, sensors_job.toString());
						editor.putString("action"+(197+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_arming));
						editor.putString("action"+(198+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_disarm));
						sensors_number++;
						break;
					case 32:
						editor.putString("sensors"+sensors_number, sensors_job.toString());
						editor.putString("action"+(197+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_arming));
						editor.putString("action"+(198+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_disarm));
						sensors_number++;
						break;
					case 25:
						editor.putString("sensors"+sensors_number, sensors_job.toString());
						editor.putString("action"+(197+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_arming));
						editor.putString("action"+(198+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_disarm));
						sensors_number++;
						break;
					case 26:
						editor.putString("sensors"+sensors_number, sensors_job.toString());
						editor.putString("action"+(197+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_arming));
						editor.putString("action"+(198+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_disarm));
						sensors_number++;
						break;
					case 24:
						editor.putString("sensors"+sensors_number, sensors_job.toString());
						editor.putString("action"+(197+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_arming));
						editor.putString("action"+(198+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_disarm));
						sensors_number++;
						break;
					case 30:
						editor.putString("sensors"+sensors_number, sensors_job.toString());
						editor.putString("action"+(197+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_arming));
						editor.putString("action"+(198+sensors_job.getInt("dev_id")*3), room_array.optString(sensors_job.getInt("room"))+sensors_job.get("name")+mcontext.getResources().getString(R.string.fame_options_disarm));
						sensors_number++;
						break;
				}
			}
			editor.putInt("sensors_length", sensors_number);
			editor.putInt("sensors_array_length", sensors_array.length());
		}else{
			editor.putInt("sensors_array_length", 0);
		}
		
		if(job.has("appls")){
			JSONArray appls_array = job.getJSONArray("appls");
			JSONObject appls_job;
			int appls_number=0;
			for(int i=0;i<appls_array.length();i++){
				appls_job = appls_array.getJSONObject(i);	
				// Types 16, 20, 21 and 22 are only stored. Types 17, 18 and 19 also get button
				// labels, numbered by GetAction from dev_id and a button index.
				switch(appls_job.getInt("dev_type")){
					case 16:
						editor.putString("appls"+appls_number, appls_job.toString());
						appls_number++;
						break;
					case 17:					
						editor.putString("appls"+appls_number, appls_job.toString());
						// Buttons 0 to 8 get fixed labels, listed out of index order. The order
						// does not matter because each label goes to its own computed key.
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),7), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"开/关");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),6), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"静音");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),0), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"节目减");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),3), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"节目加");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),4), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"音量减");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),1), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"音量加");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),2), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"OK");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),5), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"HOME");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),8), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"返回");
						// optString with a default returns the fallback label when button_name has
						// no element at that index, so a short array is accepted. If the array
						// itself is absent, getJSONArray throws.
						button_obj = appls_job.getJSONArray("button_name");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),9), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(9, "自定义"));
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),10), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(10, "自定义"));
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),11), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(11, "自定义"));
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),12), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(12, "自定义"));
						appls_number++;
						break;
					case 18:
						editor.putString("appls"+appls_number, appls_job.toString());
						editor.putString("appls"+appls_number, appls_job.toString());
						// Same button layout as type 17, but with playback labels at indices 0, 2,
						// 3, 5 and 8.
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),7), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"开/关");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),6), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"静音");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),0), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"上一曲");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),3), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"下一曲");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),4), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"音量减");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),1), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"音量加");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),2), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"播放/暂停");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),5), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"随机播放");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),8), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"循环播放");
						button_obj = appls_job.getJSONArray("button_name");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),9), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(9, "自定义"));
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),10), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(10, "自定义"));
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),11), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(11, "自定义"));
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),12), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(12, "自定义"));
						appls_number++;
						break;
					case 19:
						editor.putString("appls"+appls_number, appls_job.toString());
						// Type 19 has only six fixed buttons, 0 to 5.
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),0), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"开");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),1), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"关");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),2), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"除湿");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),3), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"送风");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),4), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"制冷");
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),5), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+"制热");
						button_obj = appls_job.getJSONArray("button_name");
						// The custom names are read from button_name positions 9 to 12 but written
						// to button slots 6 to 9 of this device.
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),6), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(9, "自定义"));
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),7), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(10, "自定义"));
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),8), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(11, "自定义"));
						editor.putString("action"+GetAction(appls_job.getInt("dev_id"),9), room_array.optString(appls_job.getInt("room"))+appls_job.get("name")+button_obj.optString(12, "自定义"));
						appls_number++;
						break;
					case 20:
						editor.putString("appls"+appls_number, appls_job.toString());
						appls_number++;
						break;
					case 21:
						editor.putString("appls"+appls_number, appls_job.toString());
						appls_number++;
						break;
					case 22:
						editor.putString("appls"+appls_number, appls_job.toString());
						appls_number++;
						break;
				}
			}
			editor.putInt("appls_length", appls_number);
			editor.putInt("appls_array_length", appls_array.length());
		}else{
			editor.putInt("appls_array_length", 0);
		}
		// Together with the commit below, this writes every queued key in one step. The file
		// therefore holds either the complete new table or, after an earlier exception, nothing.
		editor.putBoolean("user_hasnot_login", false);
		editor.commit();

	}
	/**
	 * Maps an appliance dev_id and button index 0 to 12 to an action number. Each dev_id spans 26
	 * values, two per button, and the result is always odd.
	 */
	private int GetAction(int dev_id,int number){
		int action=0;
		// For dev_id 35, button 0 gives 189 and button 12 gives 213. For dev_id 36, button 0 gives
		// 188+26+1 = 215.
		action = 188 + (dev_id-35)*26 + number*2+1;
		// For dev_id above 37 the block is moved down by 26, so dev_id 38 with button 0 gives
		// 188+78+1-26 = 241.
		if(dev_id > 37)
		action -= 26;
		return action;
	}
}
