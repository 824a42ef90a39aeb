/*
 * Launch screen that starts and binds FameNetDel_Service, then waits on a background task until
 * the service appears among running services. After that it opens MainActivity or UserLogin,
 * depending on the saved login flag. When the service connects, this screen gives it mHandler and
 * resets two flags; on destroy it raises the exit flag and unbinds. The screen finishes if it is
 * brought to the front by an existing task or resumed after its first pause, so it is passed
 * through only once per launch.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;

import org.telsalio.debug.FameDebug;
import org.telsalio.service.FameNetDel_Service;

public class Band_Service extends Activity {

	/**
	 * Static so other classes can reach the bound service; it is null until onServiceConnected and
	 * again after a disconnect or destroy.
	 */
	public static FameNetDel_Service mservice;

	private Intent serviceIntent;

	private boolean user_first_inti  = false;

	private boolean user_first_login  = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When an existing task is brought to the front, the activity finishes at once and
		// user_first_inti stays false, so onDestroy skips unbinding a service it never bound.
		if((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!= 0){

			Log.i("wff","bandservice 被销毁111");

			finish();
		} else
		{
		
		setContentView(R.layout.band_service);

		user_first_inti = true;

			FameDebug.ptlog("bandoncreate");

		Start_Service_Task sst = new Start_Service_Task();	
		sst.execute("");

		}
	}

	public void start_myservice() {
		serviceIntent=new Intent(Band_Service.this, FameNetDel_Service.class);
		startService(serviceIntent);
		bindService(serviceIntent, _connection , Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i("wff","bandservice onResume");
		// Becomes false after any onPause, so coming back to this screen from the activity it
		// opened closes it.
		if(user_first_login == false)
		{
			Log.i("wff","bandservice onResume111");
			finish();
		}	
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("wff","bandservice onPause");
		user_first_login = false;		
	}


	public ServiceConnection _connection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the service's binder to be FameNetDel_Service.MyBinder.
			mservice = ((FameNetDel_Service.MyBinder)service).getService();

			mservice.inti_band_service_handler(mHandler);

			mservice.set_exit_flag(false);

			mservice.set_server_status(false);

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i("wff","bandservice 被销3333");

			mservice = null;
		}
	};

	/**
	 * Has no cases of its own, so every message falls through to the default Handler handling.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {

			default:
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onDestroy() {

		super.onDestroy();

		FameDebug.ptlog("Band_Service is destroying >>>>");

		// Set only on the normal onCreate path, which is the path that starts and binds the
		// service.
		if(user_first_inti == true){

			// mservice is null before the connection arrives and after a disconnect.
			if(mservice != null){
				mservice.set_exit_flag(true);

				mservice.do_nothing();
			}

			mHandler = null;

			unbindService(_connection);
			Log.i("wff","bandservice 被销毁");
			mservice = null;
			finish();
			
			Log.i("wff","bandservice 被销毁00");

		}

	}

	private boolean isServiceRunning(Context mContext,String className) {  
	    boolean isRunning = false;  
	    ActivityManager activityManager = (ActivityManager)  
	            mContext.getSystemService(Context.ACTIVITY_SERVICE);  
	    List<ActivityManager.RunningServiceInfo> serviceList  
	            = activityManager.getRunningServices(600);  
	    if (!(serviceList.size()>0)) {  
	        return false;  
	    }  
	    for (int i=0; i<serviceList.size(); i++) {  
	        if (serviceList.get(i).service.getClassName().equals(className)) {  
	            isRunning = true;  
	            break;  
	        }  
	    }  
	    return isRunning;  
	}  

	private class Start_Service_Task extends AsyncTask<String, Void, String>{

	        @Override
	        protected String doInBackground(String... params) {
	        		String result = null;
	        		start_myservice();              
	                // Checks every 600 ms with no limit until the service is listed; an interrupt
	                // only shortens one wait.
	                while(!isServiceRunning(Band_Service.this,"org.telsalio.service.FameNetDel_Service")){
	                	try {     
	                        Thread.sleep(600);     
	                        FameDebug.ptlog("sleeping");
	                	} catch (InterruptedException e) {     
	                    }
	               	}
	                
	                return result;
	        }

	        @Override
	        protected void onPostExecute(String result) {	        	

			// Runs after the next screen is chosen and hides the band_real layout about three
			// seconds later.
			TransTask tt = new TransTask();
			tt.execute("");
	              	
              	SharedPreferences softmessage = getSharedPreferences("softmessage", Activity.MODE_PRIVATE);
				// Reads the "softmessage" preferences; a missing flag counts as not logged in and
				// leads to UserLogin.
				if(softmessage.getBoolean("user_has_login", false) == true){

					Intent intent = new Intent(Band_Service.this,MainActivity.class);
					Band_Service.this.startActivity(intent);
				}
				else{
					Intent intent = new Intent( Band_Service.this, UserLogin.class);
					Band_Service.this.startActivity(intent);
				}
	        }
	}

	private class TransTask extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... params) {

            String result = null;
            
            try { 
                Thread.sleep(3000);      

		    } catch (InterruptedException e) {             
		            e.printStackTrace();     
		    } 
            
            return result;
        }

        @Override
        protected void onPostExecute(String result) {


			RelativeLayout band_real = (RelativeLayout) findViewById(R.id.band_real);
			band_real.setVisibility(View.INVISIBLE);
          }
        }
}
