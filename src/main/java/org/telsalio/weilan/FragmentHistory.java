/*
 * Loads the selected gateway's alarm history for the last 30 days and shows it as four groups in
 * an expandable list. init starts runable_mday on a new thread, which reads the user and gateway
 * from the usermessage preferences, sends command 49 through NetWork, stores the reply in jsonOut3
 * and posts message 1 to handler_Event. On the main thread, handler_Event sorts each alarm by time
 * into the last-24-hours, three-day, seven-day and all-records arrays. It fills empty arrays with
 * a placeholder and sets a new adapter with the first group expanded. getdate and compareDate
 * supply the day offsets and the inclusive range test.
 */
package org.telsalio.weilan;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.fame.msg.HistoryMessage_Model;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.telsalio.adapter.ExpandableListViewAdapter;
import org.telsalio.nettools.NetWork;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHistory extends Fragment {
	View historyview;
	private PullToRefreshListView lv_main;

	private String user_name;
	private String user_pass;
	private int user_did;
	private String dev_Ieee;
	private HashMap<String, ArrayList> datas;
	private ArrayList<String> keys;
	private JSONObject jsonOut,jsonOut1,jsonOut2,jsonOut3;
	/**
	 * Each alarm array holds strings made of alarm_time followed directly by alarm_info, rebuilt
	 * on every reply.
	 */
	String[] yDaystr;
	String[] tbyDaystr;
	String[] wDaystr;
	String[] mDaystr;
	private String mPageName;
	ExpandableListView mExpandableListView;  
    ExpandableListViewAdapter mExpandableListViewAdapter;
	ArrayList<HistoryMessage_Model> history_list;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept and reused across calls, but init runs every time, so each
		// onCreateView starts another history request.
		if (historyview == null) {
			historyview = inflater.inflate(R.layout.activity_myhistory,
					container, false);
		}
		init(historyview);
		return historyview;
	}

	private void init(View view) {
        mExpandableListView = (ExpandableListView) view .findViewById(R.id.expandableListView);
		 mPageName = "HistoryFragment";
		// 加载历史记录
		(new Thread(runable_mday)).start();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/*
	 * 下拉刷新完成处理
	 */
	Handler handler = new Handler() {
		// Message 1 ends the pull-to-refresh animation of lv_main; run only posts that message.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				lv_main.onRefreshComplete();
				break;
			}
		}
	};
	Runnable run = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}
	};
	// 2秒内连按两次返回键退出程序并结束进程
	private long mExitTime;
	/**
	 * mExitTime starts at 0, so the first back press always shows the toast. Presses 1500 ms apart
	 * exit; presses 2500 ms apart show the toast again and restart the timer.
	 */
	private View.OnKeyListener backListener = new View.OnKeyListener() { // 返回键时间监听
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(getActivity(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					getActivity().finish();
					System.exit(0);
				}
				return true;
			}
			return false;
		}
	};

	/*
	 * 获取最近30日的记录
	 */
	Runnable runable_mday = new Runnable() {
		@Override
		public void run() {
			NetWork net = new NetWork();
			JSONObject postobj = new JSONObject();
			// Preferences are read on this worker thread. Missing values become empty strings and
			// did 0, and they are sent as they are.
			SharedPreferences shared=getActivity().getSharedPreferences("usermessage",Context.MODE_PRIVATE);
			user_name=shared.getString("user_tem_name", "");
			user_pass=shared.getString("user_tem_pass", "");
			user_did=shared.getInt("user_device_did", 0);
			dev_Ieee=shared.getString("user_device_ieee", "");
			try {
				Date fday= getdate(0);
				Date mday= getdate(-30);
				// Timestamp.toString gives "yyyy-MM-dd HH:mm:ss.0" because getdate drops the
				// fraction; cutting two characters leaves "yyyy-MM-dd HH:mm:ss". Both strings have
				// the same fixed length, so fday's length also fits mday.
				String myFday=  fday.toString().substring(0,fday.toString().length()-2); 
				String myMday=mday.toString().substring(0,fday.toString().length()-2); 

				postobj.put("cmd", 49);
				postobj.put("user_name", user_name);
				postobj.put("user_pwd", user_pass);
				postobj.put("did", user_did);
				postobj.put("ieee_addr", dev_Ieee);
				//最近30天的数据
				postobj.put("sdate",myMday);
				postobj.put("edate",myFday );
			} catch (JSONException e) {
			}
			// SubmitRequest blocks this worker thread, and jsonOut3 is read on the main thread
			// once message 1 arrives. A JSONException while building the request is ignored, and
			// whatever was put so far is still sent.
			jsonOut3 = net.SubmitRequest(postobj);
			handler_Event.sendEmptyMessage(1);
		}
	};
	
	@SuppressLint("NewApi")
	Handler handler_Event = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) { // 更新
			case 1: // 处理报警记录
				try {
					// Any failure below is only logged and leaves the shown list as it was. This
					// includes a missing result or alarm_detail, or an alarm_time not in
					// yyyy-MM-dd HH:mm:ss.
					int result = jsonOut3.getInt("result");
					if (result == 0) {
						JSONArray jArray = jsonOut3.getJSONArray("alarm_detail");
						Log.i("ceshi",
								"历史记录" + jArray.toString());
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						// The windows are relative to now: the last 24 hours (yday to fday), two
						// days ago to one day ahead (tbyday to tbyfday), and the last seven days
						// (wday to wfday). Every record also goes to mDaystr, so one record can
						// land in several arrays.
						Date fday= getdate(0);
						Date yday= getdate(-1);
						Date tbyfday= getdate(1);
						Date tbyday= getdate(-2);
						Date wfday= getdate(0);
						Date wday= getdate(-7);
						// The three filtered arrays are sized to the record count and filled only
						// at matching indexes, leaving nulls that the loops below drop. For
						// example, 5 records with 2 in the last day give a yDaystr of length 2
						// after compaction.
						mDaystr = new String[jArray.length()];
						 yDaystr = new String[jArray.length()];
						 tbyDaystr = new String[jArray.length()];
						 wDaystr = new String[jArray.length()];
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject obj = jArray.getJSONObject(i);
							Date date = sdf.parse(obj.getString("alarm_time"));
							if(compareDate(yday, fday, date)) {
								yDaystr[i]=obj.getString("alarm_time")+obj.getString("alarm_info");
							}
							if(compareDate(tbyday, tbyfday, date)) {
								tbyDaystr[i]=obj.getString("alarm_time")+obj.getString("alarm_info");
							}
							if(compareDate(wday, wfday, date)) {
								wDaystr[i]=obj.getString("alarm_time")+obj.getString("alarm_info");
							}
							mDaystr[i]=obj.getString("alarm_time")+obj.getString("alarm_info");
					
						}
						List<String> listTmp = new ArrayList<String>();
						for (String elem : yDaystr) {
						    if (elem != null && elem.length() != 0) {
						        listTmp.add(elem);
						    }
						}
						yDaystr = listTmp.toArray(new String[0]);
						List<String> listTmp1 = new ArrayList<String>();
						for (String elem : tbyDaystr) {
						    if (elem != null && elem.length() != 0) {
						        listTmp1.add(elem);
						    }
						}
						tbyDaystr = listTmp1.toArray(new String[0]);
						List<String> listTmp2 = new ArrayList<String>();
						for (String elem : wDaystr) {
						    if (elem != null && elem.length() != 0) {
						        listTmp2.add(elem);
						    }
						}
						wDaystr = listTmp2.toArray(new String[0]);
						// Empty groups get one placeholder line so the adapter never receives an
						// empty array; mDaystr is empty only when alarm_detail is.
						if(yDaystr.length==0){
							yDaystr=new String[1];
							yDaystr[0]="最近24小时无报警记录";
						}
						if(tbyDaystr.length==0){
							tbyDaystr=new String[1];
							tbyDaystr[0]="无报警记录";
						}
						if(wDaystr.length==0){
							wDaystr=new String[1];
							wDaystr[0]="无报警记录";
						}
						if(mDaystr.length==0){
							mDaystr=new String[1];
							mDaystr[0]="无报警记录";
						}
						
						 mExpandableListViewAdapter = new ExpandableListViewAdapter(getActivity(),yDaystr,tbyDaystr,wDaystr,mDaystr);  
				        mExpandableListView.setAdapter(mExpandableListViewAdapter);  
				        // Group 0 is opened by default; yDaystr is the first array passed to the
				        // adapter.
				        mExpandableListView.expandGroup(0);  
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
	 * Returns now shifted by num calendar days, formatted to whole seconds and parsed back as a
	 * Timestamp, so milliseconds are dropped. getdate(-30) is the same clock time 30 days earlier.
	 */
	public  Date getdate(int num) {
		Date myDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Calendar cd = Calendar.getInstance();
		cd.add(Calendar.DATE, num);
		myDate = cd.getTime();
		return Timestamp.valueOf(sdf.format(myDate));
	}

	/**
	 * 比较在start和end时间之内是否包含某个时间
	 * @param start 开始时间
	 * @param end 结束时间
	 * @param date 需要判断的时间
	 * @return
	 */
	public static boolean compareDate(Date start, Date end, Date date)
	{
		// Both ends are inclusive, so a date equal to start or end counts. A start later than end
		// always gives false.
		if (date.getTime() >= start.getTime()
				&& date.getTime() <= end.getTime())
			return true;
		else
			return false;
	}

}
