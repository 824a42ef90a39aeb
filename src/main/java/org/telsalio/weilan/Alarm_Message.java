/*
 * Screen that shows the alarm text stored under "alarmmessage" in the "tempstatus" preferences. It
 * has a button that clears that text and a slip switch that saves the "openalarm" setting. Opening
 * it cancels all of this app's notifications. While the activity exists, a receiver for the
 * org.telsalio.weilan.Alarm broadcast cancels them again and reloads the text.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.telsalio.debug.FameDebug;
import org.telsalio.mclass.SlipButton;

public class Alarm_Message extends Activity {
	
	TextView textview;
	private Button btn_clear;
	private NotificationManager notificationManager;
	private static final String ACTION = "org.telsalio.weilan.Alarm";
	private MessageReceiver messagereceiver;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_message);
        
        notificationManager=(NotificationManager) getSystemService(
        		Activity.NOTIFICATION_SERVICE);
        // Opening the screen dismisses every notification this app has posted.
        notificationManager.cancelAll();
        
        TextView title_bar_text = (TextView) findViewById(R.id.title_bar_text);
		title_bar_text.setText(getResources().getString(R.string.appliancecontrol_button7));
		
        textview = (TextView)findViewById(R.id.textview);
        
        btn_clear = (Button)findViewById(R.id.btn_clear);
        
        btn_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				SharedPreferences softmessage = Alarm_Message.this.getSharedPreferences(
						"tempstatus", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = softmessage.edit();
				// Stores an empty string instead of removing the key, so later reads return "" and
				// not the placeholder, which applies only when the key is absent.
				editor.putString("alarmmessage", "");
				editor.commit();
				textview.setText("无报警信息");
			}
		});
        
        SharedPreferences softmessage = Alarm_Message.this.getSharedPreferences(
				"tempstatus", Activity.MODE_PRIVATE);
		// The sentence parts from this split are only logged; the view below shows the whole
		// unsplit text.
		String[] mymsg = softmessage.getString("alarmmessage", "无报警信息").split("。");
		for(int i=0;i<mymsg.length;i++)
		{
			Log.i("ceshi", "mymsg:"+mymsg[i]);
		}
        textview.setText(softmessage.getString("alarmmessage", "无报警信息"));
        
        SlipButton splitbutton = (SlipButton)findViewById(R.id.splitbutton);
        // The switch shows on when the setting has never been saved.
        splitbutton.setCheck(softmessage.getBoolean("openalarm", true));
        splitbutton.SetOnChangedListener(new SlipButton.OnChangedListener(){
			 @Override
			 public void OnChanged(boolean CheckState) {
				SharedPreferences softmessage = Alarm_Message.this.getSharedPreferences(
						"tempstatus", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = softmessage.edit();
				editor.putBoolean("openalarm", CheckState);
				editor.commit();
			}
		});
        messagereceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		// Registered in onCreate and removed in onDestroy, so broadcasts are handled only while
		// this activity exists.
		registerReceiver(messagereceiver, filter);
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(messagereceiver);
	}
	
	//接受广播
    class MessageReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(ACTION)){
				
				// Alarms that arrive while the screen is open are dismissed at once, and their
				// text is shown here instead.
				notificationManager.cancelAll();
				
				FameDebug.ptlog("收到广播");
				
				SharedPreferences softmessage = Alarm_Message.this.getSharedPreferences(
						"tempstatus", Activity.MODE_PRIVATE);
				textview.setText(softmessage.getString("alarmmessage", "无报警信息"));
			}
		}
	}
}
