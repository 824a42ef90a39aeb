/*
 * Runs a background poll that, every 20 seconds, reads the saved user name, password and device id
 * from the "usermessage" preferences. It posts a command-39 JSON request through NetWork and turns
 * the reply's message list into a status-bar notification. onStartCommand starts the poll once
 * through MyMethod, which also prepares the PendingIntent that opens Alarm_Message when the
 * notification is tapped, and onDestroy stops it. The poll thread writes the user and reply fields
 * and reads the notification manager and PendingIntent that MyMethod set before starting it.
 * MyBinder lets bound clients get this service instance.
 */
package org.telsalio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;

import org.telsalio.nettools.NetWork;
import org.telsalio.weilan.Alarm_Message;
import org.telsalio.weilan.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message_Service extends Service
{

	private MessageThread messageThread = null;
	private Intent messageIntent = null;
	
	private PendingIntent messagePendingIntent = null;

	private int messageNotificationID = 1000;
	private Notification messageNotification = null;
	private NotificationManager messageNotificatioManager = null;


	private Notification baseNF;

	/**
	 * Fixed id used for every posted notification, so each new message replaces the previous one
	 * instead of stacking.
	 */
	private int Notification_ID_BASE = 110;


	private static final String TAG = "BindService";


	/**
	 * Rewritten by the poll thread on every pass; a missing preference key gives an empty string,
	 * or 0 for the device id.
	 */
	private String user_name;
	private int    user_did;
	private String user_pass;

	private JSONObject reply;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i("ceshi","测试服务来了没？");

		// The first start command starts the poll's thread; later ones find it running.
		if (messageThread == null)
			MyMethod();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Stops the poll, waking its thread from the pause between requests.
		if (messageThread != null) {
			messageThread.isRunning = false;
			messageThread.interrupt();
		}
		super.onDestroy();
	}


	/**
	 * Must finish before the thread starts, because the thread uses messageNotificatioManager and
	 * messagePendingIntent without checking them.
	 */
	public void  MyMethod(){
		messageNotification = new Notification();
		messageNotification.icon = R.drawable.icon;
		messageNotification.tickerText = "新消息";
		messageNotification.defaults = Notification.DEFAULT_SOUND;

		messageNotificatioManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		messageIntent = new Intent(this, Alarm_Message.class);
		Bundle bundle=new Bundle();
		// Alarm_Message is opened with the extra "Num" set to "1".
		bundle.putString("Num","1");
		messageIntent.putExtras(bundle);
		messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent, 0);

		messageThread = new MessageThread();
		messageThread.start();

		Log.i(TAG, "BindService-->MyMethod()");
	}

	public class MyBinder extends Binder{

		public Message_Service getService(){
			return Message_Service.this;
		}

	}

	private MyBinder myBinder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	/**
	 * isRunning is cleared from the main thread in onDestroy and is checked only between 20-second
	 * sleeps, which is why the interrupt is also needed to end the wait.
	 */
	class MessageThread extends Thread {
		public boolean isRunning = true;		

		@Override
		public void run() {

			while( isRunning == true) {
				try {
					// 与报警轮询一样每20秒查询一次
					Thread.sleep(20 * 1000);
					Log.i("ceshi","启动了服务"+" "+" 轮训"+" "+"消息111");
					SharedPreferences softmessage = Message_Service.this.getSharedPreferences("usermessage", MODE_PRIVATE);
					user_name = softmessage.getString( "user_tem_name", "");
					user_pass = softmessage.getString( "user_tem_pass", "" );
					user_did = softmessage.getInt( "user_device_did", 0 );

					JSONObject postobj = new JSONObject();

					try {
						postobj.put("cmd", 39);
						postobj.put("user_name", user_name);
						postobj.put("user_pwd", user_pass);
						postobj.put("did", user_did);
					} catch (JSONException j) {

					}

					// A new NetWork is built for each request.
					NetWork net = new NetWork() ;

					reply = net.SubmitRequest(postobj) ;


					Log.i("ceshi","启动了服务"+" "+" 轮训"+" "+"消息");
					if(reply!=null&&!"".equals(reply)){

						String title_content = null;
						String message_content = null;

						Log.i("ceshi","有新的短信息");
						try {
				        	JSONArray detail = reply.getJSONArray("detail");
				            // Each entry overwrites title_content and message_content, so only the
				            // last entry of detail reaches the notification; with three entries,
				            // index 2 is shown.
				            for (int i = 0; i < detail.length(); i++) {

				            	JSONObject new_detail = detail.getJSONObject(i);
				            	JSONObject Message_content_json = new_detail.getJSONObject("Message_content");
				            	title_content = Message_content_json.getString("title");
				            	message_content = Message_content_json.getString("content");
				            	// Markup is parsed once here, and the notification text is parsed
				            	// as HTML a second time below.
				            	message_content = Html.fromHtml(message_content).toString();
				            	Message_content_json.getString("create_time");
				            }

				        } catch (Exception e) {


				        	// A missing key or malformed entry ends the loop here, but the
				        	// notification below is still built from the values read so far, which
				        	// are null if none were read.
				        	e.printStackTrace();
				        }

						baseNF = new Notification();
						baseNF.icon = R.drawable.icon;
						baseNF.tickerText ="你有一条新消息";
						baseNF.defaults |= Notification.DEFAULT_SOUND;
						baseNF.defaults |= Notification.DEFAULT_VIBRATE;
						baseNF.defaults |= Notification.DEFAULT_LIGHTS;
						// Auto-cancel removes the notification when it is tapped; no-clear keeps
						// it through a clear-all.
						baseNF.flags |= Notification.FLAG_AUTO_CANCEL;
						baseNF.flags |= Notification.FLAG_NO_CLEAR;

						baseNF.setLatestEventInfo(Message_Service.this,
								title_content, Html.fromHtml(message_content), messagePendingIntent);

						messageNotificatioManager.notify(Notification_ID_BASE, baseNF);

					}else{
						Log.i("ceshi","没数据");
					}

				} catch (Exception e) {
					// A failure in one pass, such as a network error, is only logged, and the loop
					// goes on to the next sleep.
					e.printStackTrace();
				}


			}
			
		}

	}

}
