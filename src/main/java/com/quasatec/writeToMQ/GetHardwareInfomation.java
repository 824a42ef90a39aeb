package com.quasatec.writeToMQ;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GetHardwareInfomation {
	Map<String,Object> BuildMap = new HashMap<String,Object>();
	Map<String,Object> BuildVersionMap = new HashMap<String,Object>();
	
	@SuppressWarnings("deprecation")
	public GetHardwareInfomation(Context context) {
		try {
			// getFields returns public fields only. Names outside the filter are skipped, and a
			// listed name that Build lacks on the device never enters the map.
			Field[] BuildFields = Build.class.getFields();
			for(int i=0; i<BuildFields.length; i++){
				String key = BuildFields[i].getName();
				if(!(key.equals("BOARD") || key.equals("BRAND") || key.equals("MODEL") || key.equals("SERIAL") || key.equals("DISPLAY")))
					continue;
				BuildFields[i].setAccessible(true);
				// get(null) reads the static field's value.
				Object value = BuildFields[i].get(null);
				BuildMap.put(key, value);
			}
			
			Field[] BuildVERSIONFields = Build.VERSION.class.getFields();
			for(int i=0; i<BuildVERSIONFields.length; i++){
				String key = BuildVERSIONFields[i].getName();
				if(!(key.equals("SDK_INT") || key.equals("SDK") || key.equals("RELEASE")))
					continue;
				BuildVERSIONFields[i].setAccessible(true);
				Object value = BuildVERSIONFields[i].get(null);
				BuildVersionMap.put(key, value);
			}
			
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId needs the READ_PHONE_STATE permission (from API 29 a privileged one);
			// without it the IMEI stays null and the rest is still sent.
			String IMEI = null;
			try {
				IMEI = tm.getDeviceId();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Width and height are joined by '*', so 1080 and 1920 give "1080*1920".
			String Resolution = size.x+"*"+size.y;
			
			String property = "DeviceInfo";
			String content = "";
			
			// HashMap iteration order is unspecified, so the order of lines within each group can
			// vary. All Build lines still come before all Build.VERSION lines.
			Set<Map.Entry<String,Object>> BuildSet = BuildMap.entrySet();
			Iterator<Map.Entry<String,Object>> it = BuildSet.iterator();
			while(it.hasNext()){
				Map.Entry<String,Object> entry = it.next();
				content = content + entry.getKey() + ":///" + entry.getValue()+ "\n";
			}
			
			Set<Map.Entry<String,Object>> BuildVERSIONSet = BuildVersionMap.entrySet();
			it = BuildVERSIONSet.iterator();
			while(it.hasNext()){
				Map.Entry<String,Object> entry = it.next();
				content = content + entry.getKey() + ":///" + entry.getValue()+ "\n";
			}
			// A null IMEI is written as the text "null".
			content = content + "IMEI:///" + IMEI +"\n";
			content = content + "Resolution:///" + Resolution +"\n";
			WriteProperty.sendData(property, content);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
