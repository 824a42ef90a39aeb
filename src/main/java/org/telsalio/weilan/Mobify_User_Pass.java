/*
 * Changes the user's password: the three fields must be non-empty, then a cancelable progress
 * dialog opens and mobify_user_pass is called with old, new and confirm values. Handler case 101
 * saves the new password under two keys in the "usermessage" preferences and starts the app's
 * launch activity with CLEAR_TOP; case 1001 only shows the message. Cancelling the dialog and
 * onDestroy both interrupt the tool and release it.
 */
package org.telsalio.weilan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.telsalio.debug.FameDebug;
import org.telsalio.nettools.User_NetAction_Tool;
import org.json.JSONException;

/**
*The Mobify_User_Pass is a  page class  to Modify the password of user 
* 
**/

public class Mobify_User_Pass extends Activity implements OnClickListener
{	

	/**
	 * Old, new and confirm password fields, in that order.
	 */
	private EditText edittext1,edittext2,edittext3;
	
	private ProgressDialog progressDialog;
	
	private User_NetAction_Tool  usertool;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobify_user_pass);
		// mHandler comes from a field initializer, so it exists before this call.
		usertool=new User_NetAction_Tool(this,mHandler);
		Button button=(Button)this.findViewById(R.id.button);
		button.setOnClickListener(this);
		edittext1=(EditText) findViewById(R.id.edittext1);
		edittext2=(EditText) findViewById(R.id.edittext2);
		edittext3=(EditText) findViewById(R.id.edittext3);
	}
	
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.button:
			String old_pass=edittext1.getText().toString().trim();
			String new_pass=edittext2.getText().toString().trim();
			String confirm_pass=edittext3.getText().toString().trim();
			// Values are trimmed, so whitespace-only input counts as empty. Only emptiness is
			// checked here; all three values go to mobify_user_pass as they are.
			if(old_pass==null||new_pass==null||confirm_pass==null||old_pass.equals("")||new_pass.equals("")||confirm_pass.equals(""))
			{
				error_dialog("输入信息不能为空", "确定");
			}
			else
			{
				progressDialog=ProgressDialog.show(this,"修改密码中...","请稍后...", true, true, cancelListener); 
				// Reset before each request because cancelling or destroying sets it to true.
				usertool.set_user_interrupt(false);
				try
				{
					usertool.mobify_user_pass(old_pass, new_pass, confirm_pass);
				}
				catch (JSONException e)
				{
					
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs when the progress dialog is cancelled: interrupts and releases the tool, then shows a
	 * toast.
	 */
	private OnCancelListener cancelListener=new OnCancelListener()
	{
		public void onCancel(DialogInterface dialog) 
		{
			usertool.set_user_interrupt(true);
			usertool.release_resource();
			Display_toast("用户取消");
		}
	};
	
	private Handler mHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// Reads the new password from edittext2 again at reply time and stores it under both
			// keys; commit writes synchronously.
			case 101:
				progressDialog.dismiss();
				Display_toast((String)msg.obj);
				getSharedPreferences("usermessage", MODE_PRIVATE).edit().putString("user_able_pass", edittext2.getText().toString().trim()).putString("user_tem_pass", edittext2.getText().toString().trim()).commit();
				// The launch intent opens the app's launcher activity; FLAG_ACTIVITY_CLEAR_TOP
				// removes activities above it if it is already in the task.
				Intent i = getBaseContext().getPackageManager()
			    .getLaunchIntentForPackage(getBaseContext().getPackageName());
			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(i);
				break;
			// Error reply: closes the dialog and shows the returned message.
			case 1001:
				progressDialog.dismiss();
				Display_toast((String)msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void Display_toast(String str)
	{
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows a one-button alert titled R.string.fame_remind.
	 */
	private void error_dialog(String message,String button_text)
	{
		Dialog alertDialog=new AlertDialog.Builder(this).
				setTitle(R.string.fame_remind).  
				setMessage(message).  
				setPositiveButton(button_text, new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int which) 
					{ 
						dialog.dismiss();
					} 
				}).
				create();
		alertDialog.show(); 
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			public void onCancel(DialogInterface arg0) 
			{
			
			}
		});
	}
	
	/**
	 * Stops the tool and frees it; mHandler stays set here.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		FameDebug.ptlog("Mobify_User_Pass is destroy>>>");
		usertool.set_user_interrupt(true);
		usertool.release_resource();
		usertool=null;
	}
}
