/*
 * Reads a device's system time over the network and lets the user set a new date or time with
 * wheel pickers shown in full-screen popups. onCreate builds the views and both popups, then posts
 * code 55; the handler answers that with a cmd 1 request through config_timmer and, on code 103,
 * parses a JSON time string into the two text views and all five wheels. The popup buttons build a
 * cmd 2 request with a "time" parameter for config_system_time, and code 101 closes the dialogs
 * and reads the time again. Every view update goes through mHandler, which is handed to the
 * network tool and nulled in onDestroy.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.telsalio.debug.FameDebug;
import org.telsalio.mclass.PullToReFreshGridView;
import org.telsalio.nettools.User_NetAction_Tool;
import org.telsalio.wheelview.NumericWheelAdapter;
import org.telsalio.wheelview.OnWheelChangedListener;
import org.telsalio.wheelview.OnWheelScrollListener;
import org.telsalio.wheelview.WheelView;
import org.json.JSONObject;

/**
 * The Mobify_System is a  page class  to Modify the information of system
 * 
 * 
 * **/

public class Mobify_System extends Activity implements OnClickListener
{
	/**
	 * Its view is added into head. Pulling it posts code 55, and cases 103 and 1003 end its
	 * refresh state.
	 */
	private PullToReFreshGridView gridView;
	
	public LinearLayout head;
	
	private PopupWindow popupWindow_date,popupWindow_time;
	
	/**
	 * Year, month and day wheels; the value is the index plus an offset: year = index + 1970,
	 * month = index + 1, day = index + 1.
	 */
	private WheelView wheelview1,wheelview2,wheelview3;
	
	/**
	 * Hour and minute wheels, whose index equals the value (0-23 and 0-59).
	 */
	private WheelView wheelview1_time,wheelview2_time;
	
	/**
	 * Date as yyyy-MM-dd and time as HH:mm from the last read; each popup's request joins its own
	 * wheels with the other popup's text view.
	 */
	private TextView textview1,textview2;
	
	/**
	 * Shown while a set request runs; cases 101 and 1001 and onDestroy dismiss it.
	 */
	private ProgressDialog progressDialog;
	
	private User_NetAction_Tool  usertool;
	
	private View pop_date,pop_time;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobify_systemtime);
		
		// mHandler is a field initializer, so it is already built when the tool receives it here.
		usertool=new User_NetAction_Tool(this, mHandler);
		
		Button button=(Button)findViewById(R.id.button1);
		button.setOnClickListener(this);
		Button button1=(Button)findViewById(R.id.button2);
		button1.setOnClickListener(this);
		textview1=(TextView)findViewById(R.id.textview1);
		textview2=(TextView)findViewById(R.id.textview2);
		// Placeholders until the first read fills them in.
		textview1.setText("0000-00-00");
		textview2.setText("00:00");
		
		gridView=(PullToReFreshGridView)findViewById(R.id.pull_gridview);
		
		head=(LinearLayout)findViewById(R.id.head);
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,17);
		head.addView(gridView.getView(),p);
		
		gridView.setonRefreshListener(new PullToReFreshGridView.OnRefreshListener() 
		{
			public void onRefresh() 
			{
				FameDebug.ptlog("puul_to_refresh");
				// Goes through the handler so a pull runs the same read as the initial load.
				sendmessage(55,"");
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pop_date = inflater.inflate(R.layout.pop_alert_time, null);
		popupWindow_date = new PopupWindow(pop_date,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,true);
		popupWindow_date.setFocusable(true);
		popupWindow_date.setTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x90000000);
		popupWindow_date.setBackgroundDrawable(dw);
		popupWindow_date.setAnimationStyle(android.R.style.Animation_Toast);
		// A touch that reaches the popup's root view and is not taken by a child closes the popup;
		// returning true consumes it.
		pop_date.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (popupWindow_date!=null&&popupWindow_date.isShowing())
				{
					popupWindow_date.dismiss();
				}
				return true;
			}
		});
		Button button2=(Button) pop_date.findViewById(R.id.date_button);
		button2.setOnClickListener(this);
		wheelview1=(WheelView)pop_date.findViewById(R.id.wheelview1);
		wheelview2=(WheelView)pop_date.findViewById(R.id.wheelview2);
		wheelview3=(WheelView)pop_date.findViewById(R.id.wheelview3);
		// Index 0 is 1970, so index n means year 1970 + n, padded to four digits.
		wheelview1.setAdapter(new NumericWheelAdapter(1970,2037,"%04d"));
		wheelview1.setLabel("\b");
		// Cyclic wheels wrap from the last value back to the first.
		wheelview1.setCyclic(true);
		wheelview2.setAdapter(new NumericWheelAdapter(1,12,"%02d"));
		wheelview2.setLabel("\b");
		wheelview2.setCyclic(true);
		// Starts with 31 days; the change listener narrows it to the chosen month.
		wheelview3.setAdapter(new NumericWheelAdapter(1,31,"%02d"));
		wheelview3.setLabel("\b");
		wheelview3.setCyclic(true);
		// Rebuilds the day adapter when the year or month changes, e.g. year index 30 (2000) with
		// month index 1 (February) gives getDaysOfMonth(2000, 2) = 29, so days 1..29.
		OnWheelChangedListener wheelListener=new OnWheelChangedListener()
		{
			public void onChanged(WheelView wheel, int oldValue, int newValue) 
			{
				switch (wheel.getId())
				{
				case R.id.wheelview1:
					FameDebug.ptlog((wheelview2.getCurrentItem()+1)+"@"+(newValue+1970));
					wheelview3.setAdapter(new NumericWheelAdapter(1,getDaysOfMonth((newValue+1970), (wheelview2.getCurrentItem()+1)),"%02d"));
					// Re-applies the current day index to the new adapter so the wheel shows the
					// same position.
					wheelview3.setCurrentItem(wheelview3.getCurrentItem());
					break;
				case R.id.wheelview2:
					FameDebug.ptlog((wheelview1.getCurrentItem()+1970)+"@"+(newValue+1));
					wheelview3.setAdapter(new NumericWheelAdapter(1,getDaysOfMonth((wheelview1.getCurrentItem()+1970),(newValue+1)),"%02d"));
					wheelview3.setCurrentItem(wheelview3.getCurrentItem());
					break;
				case R.id.wheelview3:
					break;
				}
			}
		};
		wheelview1.addChangingListener(wheelListener);
		wheelview2.addChangingListener(wheelListener);
		wheelview3.addChangingListener(wheelListener);
		
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() 
		{
			public void onScrollingStarted(WheelView wheel) 
			{
				
			}
			public void onScrollingFinished(WheelView wheel) 
			{
				
			}
		};
		wheelview1.addScrollingListener(scrollListener);
		wheelview2.addScrollingListener(scrollListener);
		wheelview3.addScrollingListener(scrollListener);
		
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pop_time = inflater.inflate(R.layout.pop_alert_timer, null);
		popupWindow_time = new PopupWindow(pop_time,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,true);
		popupWindow_time.setFocusable(true);
		popupWindow_time.setTouchable(true);
		// Reuses the date popup's drawable dw.
		popupWindow_time.setBackgroundDrawable(dw);
		popupWindow_time.setAnimationStyle(android.R.style.Animation_Toast);
		pop_time.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (popupWindow_time!=null&&popupWindow_time.isShowing())
				{
					popupWindow_time.dismiss();
				}
				return true;
			}
		});
		Button button3=(Button) pop_time.findViewById(R.id.time_button);
		button3.setOnClickListener(this);
		wheelview1_time=(WheelView)pop_time.findViewById(R.id.wheelview1);
		wheelview2_time=(WheelView)pop_time.findViewById(R.id.wheelview2);
		// Hour index equals the hour, so no offset is needed when reading it back.
		wheelview1_time.setAdapter(new NumericWheelAdapter(0,23,"%02d"));
		wheelview1_time.setLabel("\b");
		wheelview1_time.setCyclic(true);
		wheelview2_time.setAdapter(new NumericWheelAdapter(0,59,"%02d"));
		wheelview2_time.setLabel("\b");
		wheelview2_time.setCyclic(true);
		OnWheelChangedListener wheelListener2=new OnWheelChangedListener()
		{
			public void onChanged(WheelView wheel, int oldValue, int newValue) 
			{
				switch (wheel.getId())
				{
				case R.id.wheelview1:
					break;
				case R.id.wheelview2:
					break;
				}
			}
		};
		wheelview1_time.addChangingListener(wheelListener2);
		wheelview2_time.addChangingListener(wheelListener2);
		
		scrollListener = new OnWheelScrollListener() 
		{
			public void onScrollingStarted(WheelView wheel) 
			{
				
			}
			public void onScrollingFinished(WheelView wheel) 
			{
				
			}
		};
		wheelview1_time.addScrollingListener(scrollListener);
		wheelview2_time.addScrollingListener(scrollListener);
		// The first read is posted only after every view it updates has been found.
		sendmessage(55, ""); 
	}
	
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.button1:
			// Both popups are anchored to the bottom of the root layout.
			popupWindow_date.showAtLocation((View) findViewById(R.id.mobify_systemtime_xml), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.button2:
			popupWindow_time.showAtLocation((View) findViewById(R.id.mobify_systemtime_xml), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.date_button:
			// Indeterminate and cancelable; cancelling runs cancelListener, which interrupts the
			// tool.
			progressDialog=ProgressDialog.show(this, "正在修改系统时间", "请稍后...",true, true, cancelListener); 
			try 
			{
				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
				FameDebug.ptlog((wheelview1.getCurrentItem()+1970)+"-"+(wheelview2.getCurrentItem()+1)+"-"+(wheelview3.getCurrentItem()+1)+" "+textview2.getText().toString());
				JSONObject param_obj=new JSONObject();
				// Example: wheel indexes 54, 2, 6 and textview2 "08:30" give "2024-3-7 08:30:00";
				// month and day are not zero-padded.
				param_obj.put("time", (wheelview1.getCurrentItem()+1970)+"-"+(wheelview2.getCurrentItem()+1)+"-"+(wheelview3.getCurrentItem()+1)+" "+textview2.getText().toString()+":00");
				JSONObject post_obj=new JSONObject();
				// cmd 2 is sent for setting the time, while the read in case 55 sends cmd 1.
				post_obj.put("cmd", 2);
				post_obj.put("param", param_obj);
				// Cleared before each request because cancelListener and onDestroy set it to true.
				usertool.set_user_interrupt(false);
				usertool.config_system_time(post_obj,"设置系统时间");
			}
			catch (Exception e)
			{
				
			}
			break;
		case R.id.time_button:
			progressDialog=ProgressDialog.show(this, "正在修改系统时间", "请稍后...",true, true, cancelListener); 
			try 
			{
				JSONObject param_obj=new JSONObject();
				// Example: textview1 "2024-03-07", hour index 8, minute index 5 give "2024-03-07
				// 8:5:00".
				param_obj.put("time", textview1.getText().toString()+" "+wheelview1_time.getCurrentItem()+":"+wheelview2_time.getCurrentItem()+":00");
				FameDebug.ptlog(textview1.getText().toString()+" "+wheelview1_time.getCurrentItem()+":"+wheelview2_time.getCurrentItem()+":00");
				JSONObject post_obj=new JSONObject();
				post_obj.put("cmd", 2);
				post_obj.put("param", param_obj);
				usertool.set_user_interrupt(false);
				usertool.config_system_time(post_obj, "设置系统时间");
			}
			catch (Exception e) 
			{
				
			}
			break;
		}
	}
	
	/**
	 * Gregorian month length. 2000 is divisible by 400, so February has 29 days; 1900 is divisible
	 * by 100 but not 400, so 28; 2024 gives 29. Any month outside 1-12 falls to the February
	 * branch.
	 */
	private int getDaysOfMonth(int year, int month) 
	{
	    int days=0;
	    if (month == 1 || month == 3 || month == 5 || month == 7
	            || month == 8 || month == 10 || month == 12)
	    {
	        days = 31;
	    }
	    else if (month == 4 || month == 6 || month == 9
	            || month == 11) 
	    {
	        days = 30;
	    } 
	    else 
	    {
	        if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0))
	        {
	            days = 29;
	        } 
	        else 
	        {
	            days = 28;
	        }
	    }
	    return days;
	}
	
	/**
	 * Runs when the user backs out of the progress dialog: stops the tool, frees its resources and
	 * shows a toast.
	 */
	private OnCancelListener cancelListener=new OnCancelListener()
	{
		public void onCancel(DialogInterface dialog) 
		{
			usertool.set_user_interrupt(true);
			usertool.release_resource();
			DisplayToast("用户取消");
		}
	};
	
	/**
	 * Built on the activity's thread without a looper argument, so it binds to that thread's
	 * looper and its cases can touch views. obj carries a string: a JSON reply for 103 and a
	 * message for 1001 and 1003.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{	
			switch (msg.what)
			{
			case 55:
				// Shows the grid's refresh header with a status text while the read runs.
				gridView.isrefreshing("正在获取系统时间");
				try 
				{
					JSONObject post_obj=new JSONObject();
					post_obj.put("cmd", 1);
					usertool.set_user_interrupt(false);
					usertool.config_timmer(post_obj,"读取系统时间");
				} 
				catch (Exception e) 
				{
				}
				break;
			case 101:
				DisplayToast("修改系统时间成功");
				progressDialog.dismiss();
				if(popupWindow_date!=null&&popupWindow_date.isShowing())
				{
					popupWindow_date.dismiss();
				}
				if(popupWindow_time!=null&&popupWindow_time.isShowing())
				{
					popupWindow_time.dismiss();
				}
				// Reads the time back so the views show what the device now holds.
				sendmessage(55, "");
				break;
			case 103:
				gridView.onRefreshComplete();
				DisplayToast("获取系统时间成功");
				try 
				{
					// DateFormat.parse(String) stops after the pattern, so trailing seconds in
					// "time" are ignored. If parsing fails, the catch leaves the views as they
					// were.
					JSONObject tob=new JSONObject((String)msg.obj);
					DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm");
					DateFormat date_df=new SimpleDateFormat("yyyy-MM-dd");
					DateFormat time_df=new SimpleDateFormat("HH:mm");
					Date dt1 = df.parse(tob.getString("time"));
					df.format(dt1);
					textview1.setText(date_df.format(dt1));
					textview2.setText(time_df.format(dt1));
					FameDebug.ptlog(dt1.getYear()+"@"+dt1.getMonth()+"@"+dt1.getDate());
					// Date.getYear returns year minus 1900, so minus 70 gives the wheel index:
					// 2024 → 124 → 54. getMonth is already 0-based, and getDate minus 1 gives the
					// day index.
					wheelview1.setCurrentItem(dt1.getYear()-70);
					wheelview2.setCurrentItem(dt1.getMonth());
					wheelview3.setCurrentItem(dt1.getDate()-1);
					// Hours and minutes map to indexes directly.
					wheelview1_time.setCurrentItem(dt1.getHours());
					wheelview2_time.setCurrentItem(dt1.getMinutes());
				}
				catch (Exception e) 
				{
				}
				break;		
			case 1001:
				// Error reply for a set request: shows the message and closes the progress dialog.
				DisplayToast((String)msg.obj);
				progressDialog.dismiss();
				break;	
			case 1003:
				// Error reply for a read: ends the pull state and shows the message.
				gridView.onRefreshComplete();
				DisplayToast((String)msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void DisplayToast(String str) 
	{
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Interrupts and frees the tool, then nulls mHandler so sendmessage posts nothing more.
	 * Finally it closes the dialog and both popups.
	 */
	public void onDestroy()
	{
		super.onDestroy();
    	FameDebug.ptlog("Mobify_System is destroy>>>");
    	usertool.set_user_interrupt(true);
		usertool.release_resource();
    	usertool=null;
		mHandler=null;
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
		}
		popupWindow_date.dismiss();
		popupWindow_time.dismiss();
    }
	
	private void sendmessage(int itr,String str)
	{
		Message msg=new Message();
		msg.what=itr;
		msg.obj=str;
		// After onDestroy mHandler is null, and a reply still queued sends nothing.
		if(mHandler!=null)
		{
			mHandler.sendMessage(msg);
		}
	}
}
