/*
 * Shows the alarm history for the current device as a list grouped by date, and moves a red dot
 * over the layout when an alarm broadcast arrives. runable_mday posts a cmd 49 request from a
 * worker thread and hands the reply to handler_Event. handler_Event rebuilds ylist (date keys),
 * clist (per-date entries) and message_list, then installs a new Message_Adapter. init registers
 * MessageReceiver, and onDestroyView unregisters it. Each broadcast picks a dot position from the
 * "alarm_area" preference in "tempstatus", using the points in arrX/arrY, and starts another
 * fetch. A switch stores "openalarm" in the same preference file.
 */
package org.telsalio.weilan;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fame.msg.Message_Model;

import java.text.ParseException;
import java.util.ArrayList;

import org.telsalio.adapter.Message_Adapter;
import org.telsalio.debug.FameDebug;
import org.telsalio.mclass.SlipButton;
import org.telsalio.nettools.NetWork;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @classDescribe:  首页fragment
 * 
 */

public class FragmentMain extends Fragment implements AdapterView.OnItemClickListener {

	private ListView mListView;
	/**
	 * Date keys, each the part of alarm_time before the first space. A key is added whenever it
	 * differs from the previous alarm's key, so dates must arrive grouped for each to appear once.
	 */
	private ArrayList<String> ylist = new ArrayList<String>();
	/**
	 * Parallel to ylist: clist.get(i) holds the entries whose date equals ylist.get(i).
	 */
	private ArrayList<ArrayList<String>> clist = new ArrayList<ArrayList<String>>();
	View mainview;
	/**
	 * One Message_Model per alarm in the last reply, built from its id, its info and the first 10
	 * characters of its time.
	 */
	private ArrayList<Message_Model> message_list;
	private Button btn_clear;
	private MessageReceiver messagereceiver;
	/**
	 * Action string used both by the receiver's IntentFilter and by the equals check in onReceive.
	 */
	private static final String ACTION ="org.telsalio.weilan.Alarm";
	ImageView alarm_dot;//报警红点，动效
	int width;//屏幕宽度
	int height;//屏幕高度
	/**
	 * Eleven index-paired anchor points, each a fixed fraction of the layout's measured size.
	 * arrX[i] and arrY[i] together give the dot's top-left margin.
	 */
	private int[] arrX;
	private int[] arrY;
	private RelativeLayout relativeLayout;//界面layout
	TextView textview;//报警消息
	private String user_name;
	private String user_pass;
	private int user_did;
	private String dev_Ieee;

	private NotificationManager notificationManager;
	private PendingIntent pd;
	
	private long mExitTime;

	private String mPageName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated once and reused when the view is recreated, but init still
		// runs each time, so listeners, the receiver and a fetch are set up again.
		if(mainview ==null){
			mainview = inflater.inflate(R.layout.alarm_message, container, false);
		}
		
		try {
			init(mainview);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return mainview;
	}

	private void init(View view) throws ParseException {
		
		notificationManager = (NotificationManager) getActivity().getSystemService(
	                Context.NOTIFICATION_SERVICE);

		mListView = (ListView) view.findViewById(R.id.list_view1);
		relativeLayout = (RelativeLayout) view.findViewById(R.id.fralayout);
		
		// The layout is measured with UNSPECIFIED before it has been laid out, so the fractions
		// apply to its natural size. For example, a measured width of 1000 gives arrX[0] =
		// round(599.0) = 599.
		int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
		relativeLayout.measure(w, h);	
		// These locals shadow the height and width fields, which stay 0.
		int height =relativeLayout.getMeasuredHeight();
		int width =relativeLayout.getMeasuredWidth();
		arrX = new int[]{	Math.round(width*0.599f),Math.round(width*0.699f),Math.round(width*0.841f),
				Math.round(width*0.9f), Math.round(width*0.90f), Math.round(width*0.74f),
				Math.round(width*0.512f), Math.round(width*0.224f), Math.round(width*0.075f),
				Math.round(width*0.166f),Math.round(width*0.341f)};
		arrY = new int[]{Math.round(height*0.138f),Math.round(height*0.138f),
				Math.round(height*0.138f), Math.round(height*0.295f),Math.round(height*0.617f),
				Math.round(height*0.820f),Math.round(height*0.820f),Math.round(height*0.820f),
				Math.round(height*0.550f),Math.round(height*0.343f),Math.round(height*0.343f)};
		for(int i=0;i<arrY.length;i++){
			Log.i("ceshi", "aarX:"+arrX[i]+"|");
			Log.i("ceshi", "aarY:"+arrY[i]+"|");
		}
		alarm_dot=(ImageView)view.findViewById(R.id.alarm_dot);
		// The dot stays invisible until a broadcast sets alpha 255.
		alarm_dot.setAlpha(0);
		
		TextView title_bar_text = (TextView) view.findViewById(R.id.title_bar_text);
		title_bar_text.setText(getResources().getString(R.string.appliancecontrol_button7));
		SharedPreferences softmessage =getActivity().getSharedPreferences("tempstatus",Context.MODE_PRIVATE);

		message_list = new ArrayList<Message_Model>();

		// The network call runs off the main thread, and its result comes back through
		// handler_Event.
		new Thread(runable_mday).start(); 
		
		
		//注册广播接受者；
		messagereceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		// Runs on every onCreateView, including when mainview is reused; onDestroyView
		// unregisters it.
		getActivity().registerReceiver(messagereceiver, filter);

		
		btn_clear =(Button)view.findViewById(R.id.btn_clear);
		
		btn_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				//清空列表显示
				SharedPreferences softmes = getActivity().getSharedPreferences("tempstatus", Context.MODE_PRIVATE);
				// Only detaches the adapter. ylist, clist, message_list and the preferences keep
				// their contents until the next response replaces them.
				mListView.setAdapter(null);
				
			}
		});

		SlipButton splitbutton= (SlipButton)view.findViewById(R.id.splitbutton);		
		// When "openalarm" has never been stored, the switch starts on.
		splitbutton.setCheck(softmessage.getBoolean("openalarm", true));
		splitbutton.SetOnChangedListener(new SlipButton.OnChangedListener() {
			
			@Override
			public void OnChanged(boolean CheckState) {
				// Each toggle is written at once with commit, a synchronous write.
				SharedPreferences softmessage =getActivity().getSharedPreferences("tempstatus",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = softmessage.edit();
				editor.putBoolean("openalarm", CheckState);
				editor.commit();
				
			}
		});
		
	
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the registerReceiver call in init, which runs on every onCreateView.
		getActivity().unregisterReceiver(messagereceiver);
	}

	/**
	 * Handles only what == 100 by logging msg.obj; any other value falls through to the base
	 * class.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				FameDebug.ptlog("frgment_mainalrm:" + msg.obj.toString());
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	
	/**
	 * Inner class, so it can reach the fragment's views, arrX/arrY and getActivity.
	 */
	class MessageReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(ACTION)){
				//显示一些报警信息，动画，和消息；
				FameDebug.ptlog("收到广播");
				
				// Grows from 0 to 1.4 times the size around the view's own centre over 2000 ms.
				// Only case 0 attaches it.
				ScaleAnimation animation = new ScaleAnimation(0.0f, 1.4f, 0.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			    animation.setDuration(2000);
				SharedPreferences softmessage =getActivity().getSharedPreferences("tempstatus",Context.MODE_PRIVATE);
				// Reads 0 when "alarm_area" was never written.
				int alarmarea=softmessage.getInt("alarm_area", 0);

				switch(alarmarea){
				
				// alarmarea - 9 is 0 here, so the dot goes to point 0 with a fixed size of 45 by
				// 45 px.
				case 9:
					ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(alarm_dot.getLayoutParams());  
  
        			margins.setMargins(arrX[alarmarea-9], arrY[alarmarea-9], 0, 0); 

					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margins); 
	
					layoutParams.height=45;
					layoutParams.width=45;
					alarm_dot.setAlpha(255);
					alarm_dot.setLayoutParams(layoutParams); 
					break;
					
				// Area 0 does not move the dot. It shows the dot, sets the pivot to point 0 and
				// attaches the scale animation.
				case 0:	
					alarm_dot.setAlpha(255);
					alarm_dot.setPivotX(arrX[0]);
					alarm_dot.setPivotY(arrY[0]);
					alarm_dot.setAnimation(animation);
					
					break;
					
				// Every area other than 0 and 9 places the dot at point 10.
				default:
					Log.i("ceshi", "定位在1：X"+arrX[1]+"Y:"+arrY[1]);
					Log.i("ceshi", "定位在0：X"+arrX[0]+"Y:"+arrY[0]);
					ViewGroup.MarginLayoutParams margins1 = new ViewGroup.MarginLayoutParams(alarm_dot.getLayoutParams());  
					  
        			margins1.setMargins(arrX[10], arrY[10], 0, 0);  

					RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(margins1); 
	
					layoutParams1.height=45;
					layoutParams1.width=45;
					alarm_dot.setAlpha(255);
					alarm_dot.setLayoutParams(layoutParams1); 
					
					break;
					
				}

				
				// Each broadcast fetches again, and the response replaces the lists.
				new Thread(runable_mday).start(); 

				
			}
			
			
		}
		
		
		
	}
	
	
	
	 Runnable runable_mday = new Runnable(){
	        
	        public void run()
	        {  
			// The credentials and device come from "usermessage", where HistoryDataActivity stores
			// the chosen device's did, name and ieee.
			NetWork net = new NetWork();
			
			SharedPreferences usermessage = getActivity().getSharedPreferences("usermessage", Context.MODE_PRIVATE);
			user_name = usermessage.getString("user_able_name", "");
			user_pass = usermessage.getString("user_able_pass", "");
			user_did = usermessage.getInt("user_device_did", 0);
			dev_Ieee = usermessage.getString("user_device_ieee", "");
			
			
			JSONObject postobj = new JSONObject();

			try {
				// Asks for the first page only, so at most 20 alarms per reply under the page_size
				// given.
				postobj.put("cmd", 49); // 报警信息的请求
				postobj.put("user_name", user_name); // 用户名
				postobj.put("user_pwd", user_pass); // 密码
				postobj.put("did", user_did); // 设备ID
				postobj.put("ieee_addr", dev_Ieee); // 设备的序列号
				postobj.put("page", 1); // 第几页
				postobj.put("page_size", 20); // 一页的条目
				
				
			} catch (JSONException e) {
			}
			// Each fetch hands its own response to handler_Event in message 1; it is null when
			// the request failed.
			JSONObject jsonOut = net.SubmitRequest(postobj);
			
			Log.i("ceshi","mainmsg:"+jsonOut);
			// handler_Event was built on the thread that created the fragment, so handleMessage
			// runs there rather than on this worker thread.
			handler_Event.obtainMessage(1, jsonOut).sendToTarget();   
			
			
				
	        }
	    };
	    
	 /**
	  * Runs on the thread that created the fragment and is the only place the lists and the
	  * adapter change.
	  */
	 Handler handler_Event = new Handler()
  	    {
  	        @SuppressLint("NewApi")
  			@Override
  	        public void handleMessage(Message msg)
  	        {
  	        	switch(msg.what)
  	        	{
  	        	case 1: 
  	            try {
					JSONObject jsonOut = (JSONObject) msg.obj;
					// A null reply or a missing "result" throws here. The catch below then leaves
					// the shown list unchanged.
					int result = jsonOut.getInt("result");
					
						if (result == 0) {
							JSONArray alarmdetail =jsonOut.getJSONArray("alarm_detail"); 
							
							// 按日期分组
							if(alarmdetail.length() !=0){
								ylist.clear();
								clist.clear();
								message_list.clear();
								JSONObject json = alarmdetail.getJSONObject(0);
								String maintime = json.getString("alarm_time");
								// alarm_time is read as date, space, time. arr[0] is the date key
								// and arr[1] is the time part.
								String[] arr = maintime.split(" ");

								String time=arr[0];
								ylist.add(time);
								// Example: alarms with date keys A, A, B give ylist [A, B].
								for(int i=0;i<alarmdetail.length();i++){
									JSONObject json1 = alarmdetail.getJSONObject(i);
									String alarmtime = json1.getString("alarm_time");
									String[] arr2 = alarmtime.split(" ");
									if(!time.equals(arr2[0])){
										ylist.add(arr2[0]);
										time = arr2[0];
										
									}									
								}																

							}	
							
							// Scans every alarm for each date key, so the cost is dates times
							// alarms.
							for(int i=0;i<ylist.size();i++){
								ArrayList<String> temlist = new ArrayList<String>();
								String time = ylist.get(i);
								for(int j=0;j<alarmdetail.length();j++){
									
									JSONObject json1 = alarmdetail.getJSONObject(j);
									String alarmtime = json1.getString("alarm_time");
									String[] arr = alarmtime.split(" ");									
									if(time.equals(arr[0])){
										String alarminfo=json1.getString("alarm_info");
										// The time part and alarm_info are joined with no
										// separator.
										String alarmc=new StringBuilder().append(arr[1]).append(alarminfo).toString();
										temlist.add(alarmc);
									}							
								}
								clist.add(temlist);
							}
							
							
							String data_time[] = new String[alarmdetail.length()];
							String data_info[] = new String[alarmdetail.length()];
							int myId[] = new int[alarmdetail.length()];
							
							for(int i =0; i<alarmdetail.length(); i++){
								JSONObject json = alarmdetail.getJSONObject(i);
								myId[i]=json.getInt("id");
								// substring(0, 10) throws when alarm_time is shorter than 10
								// characters, and the catch then skips the adapter update.
								data_time[i] = json.getString("alarm_time").substring(0, 10);
								data_info[i] = json.getString("alarm_info");

								message_list.add(new Message_Model(myId[i], data_info[i], data_time[i]));
							}

							SharedPreferences usermessage = getActivity().getSharedPreferences("usermessage", Context.MODE_PRIVATE);
							SharedPreferences softmessage =getActivity().getSharedPreferences("tempstatus",Context.MODE_PRIVATE);
						
							SharedPreferences.Editor editor = softmessage.edit();
							// myId[0] is the id of the first alarm in the reply. It is stored as
							// "myalarmid" in "tempstatus".
							Integer wrapperi =Integer.valueOf(myId[0]);
							if(wrapperi.equals("")||wrapperi==null){
								editor.putInt("myalarmid", 891299);
														
							}
							editor.putInt("myalarmid", myId[0]);
							editor.commit();
							
							// The adapter gets ylist and clist as built from this response.
							Message_Adapter ma = new Message_Adapter(getActivity(),ylist, clist, getActivity());// 实例化Adapter
							mListView.setAdapter(ma);
							
						
						} else {
							Log.i("ceshi", "数据请求失败");

						}

					} catch (Exception e) {
						e.printStackTrace();
					
				}
  	            break;
  	        	}
  	        }
  	    };
  	    
  	  /**
  	   * A back key-down more than 2000 ms after the last one shows a toast and restarts the timer.
  	   * A second press within 2000 ms calls restartPackage. Back key-downs are always consumed,
  	   * and other keys are not.
  	   */
  	  private View.OnKeyListener backListener = new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
              if (keyCode == KeyEvent.KEYCODE_BACK
                      && event.getAction() == KeyEvent.ACTION_DOWN) {
                  if ((System.currentTimeMillis() - mExitTime) > 2000) {
                      Toast.makeText(getActivity(), "再按一次退出程序",
                              Toast.LENGTH_SHORT).show();
                      mExitTime = System.currentTimeMillis();
                  } else {
                	  ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE); 
     		         am.restartPackage(getActivity().getPackageName()); 


                  }
                  return true;
              }
              return false;
          }
      };
  	    
	
	
}
