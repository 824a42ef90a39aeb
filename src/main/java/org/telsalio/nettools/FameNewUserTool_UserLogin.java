/*
 * Logs a user in and prepares the app's device data, either through a cloud HTTPS endpoint or,
 * when Config.login is 2, through a local gateway over plain HTTP. Each step posts a JSON command
 * to SubmitRequest on a worker thread and chains to the next on success: credential check (cmd
 * 10), first gateway's info (cmd 12), device table fetch (cmd 16), then merchant logo and config
 * download. When the table is empty or incomplete, it is built or patched from the factory config
 * (cmd 24), uploaded (cmd 17) and fetched again. Results reach the UI only through send_message
 * and mHandler, which cancel the progress dialog, show toasts and forward success to the caller's
 * handler. A shared user_interrupt flag, set when the dialog is cancelled, stops the chain at its
 * checks and silences further messages.
 */
package org.telsalio.nettools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.telsalio.debug.FameDebug;
import org.telsalio.inte.FameParam;
import org.telsalio.mclass.Dev_Table_Deal;
import org.telsalio.util.Config;
import org.telsalio.util.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FameNewUserTool_UserLogin implements FameParam
{
	/**
	 * Only the two-argument constructor sets this and dev_class, so the login methods need that
	 * constructor.
	 */
	private Context mcontext;
	/**
	 * Caller's handler: it receives what 100 when the whole chain succeeds and what 101 when the
	 * account has no gateway; if null, nothing is forwarded.
	 */
	private Handler userloginhandler;
	String dev_ieee;
	
	private Dev_Table_Deal dev_class;
	private ProgressDialog pBar;
	/**
	 * Holds the most recent cloud connection so release_resource can disconnect it from another
	 * thread while a request is in flight.
	 */
	private HttpsURLConnection urlConnection = null;
	private HttpURLConnection localurlConnection = null;
	/**
	 * Set when the progress dialog is cancelled; worker threads check it between steps, and
	 * send_message and mHandler drop output while it is true.
	 */
	private boolean user_interrupt=false;

	/**
	 * Index 0 prefixes input or JSON failures, index 1 prefixes network or server failures, and
	 * index 4 is the no-gateway notice sent with code 60.
	 */
	private String alert_message[]=new String[]{"用户输入数据异常,请再次尝试，如果多次尝试失败"+
			",请清除应用程序数据后尝试"+",错误原因",
		"发生网络错误,错误原因","账户名已经停用","用户名密码错误",
		"您还没有关联中控，请先关联一台中控"};
	private int NET_DEFAULT_RESULT=1000000;
	/**
	 * user_name and user_pass are set by user_login and resent with every later cmd 12, 16 and 17
	 * request.
	 */
	private String user_name;
	private String user_pass;
	/**
	 * The did of the first gateway in the login reply; every later request targets only this
	 * gateway.
	 */
	private int user_did;
	/**
	 * Taken from the cmd 12 reply and used to build the merchant logo and config paths, e.g. 7
	 * gives the folder Merchant7.
	 */
	private int enterprise_id;
	
	public FameNewUserTool_UserLogin()
	{
		
	}
	
	//构造近旁登入类
	public FameNewUserTool_UserLogin(Context context,Handler handler)
	{
		mcontext=context;
		userloginhandler=handler;
		dev_class=new Dev_Table_Deal(context);
	}
	
	//初始化近旁登入
	public void local_login()
	{
		// Clears a flag left set by a cancelled earlier attempt; otherwise every message from this
		// attempt would be dropped.
		set_user_interrupt(false);
		// The dialog is built and shown on the calling thread, so this method, like user_login, is
		// meant to be called from the UI thread.
		pbar_progress("登录中");
		pBar.show();
		new Thread()//每一次请求建立一个线程
		{
			@Override
			public void run()
			{
				//近旁登入采用的数据段
				try
				{
					JSONObject poblocal = new JSONObject();
					// A bare cmd 0 probe; only a reply with result 0 lets the local path continue.
					poblocal.put("cmd",0);
					
					JSONObject result_obj=SubmitRequest(poblocal);
					if(result_obj==null)
					{
						send_message(0,"中控版本太低，服务器无信息返回");
					}
					else
					{
						if(result_obj.getInt("result")==0)
						{
							JSONObject poblocal1 = new JSONObject();
							poblocal1.put("cmd",16);
							// Skips the credential and gateway-info steps, so this cmd 16 request
							// carries no user name, password or did, and enterprise_id keeps
							// whatever value it already has.
							get_device_table(poblocal1,3);
						}else
							send_message(0,"中控版本太低，服务器返回失败");	
					}
				}
				catch(JSONException e)
				{
					// Also covers a reply that lacks a result field, since getInt throws for a
					// missing key.
					send_message(0,alert_message[0]+"Json数据异常，登陆验证失败");
				}
			}
		}.start();
		
	}
	
	
	//用户登录  json_text:包含用户名和密码的json数据
	public void user_login(String json_text)
	{
		
		// Resets the interrupt flag for the same reason as in local_login.
		set_user_interrupt(false);
		pbar_progress("登录中");
		pBar.show();
		try
		{
			// Example: {"user_name":"a","user_pwd":"b"} becomes the cmd 10 request
			// {"user_name":"a","user_pwd":"b","cmd":10}; a missing key throws and reports code 0.
			JSONObject postobj=new JSONObject(json_text);
			user_name=postobj.getString("user_name");
			user_pass=postobj.getString("user_pwd");
			postobj.put("cmd",10);
			//用户登入验证
			login_authentication(postobj);
		}
		catch(JSONException e)
		{
			send_message(0,alert_message[0]+"Json数据异常，登陆验证失败");
			return;
		}
	}
	
	//进行用户名密码的验证 obj:输入的json格式
	private void login_authentication(final JSONObject obj)
	{
		// Runs the credential check off the UI thread; each later step starts its own thread in
		// turn.
		new Thread()//每一次请求建立一个线程
		{
			@Override
			public void run()
			{
				try
				{
					//提交请求
					JSONObject result_obj=SubmitRequest(obj);
					if(result_obj!=null)
					{
						FameDebug.ptlog(result_obj.toString());
						if(result_obj.getInt("result")==0)//登录验证成功
						{	 
							// The credentials are saved as soon as the check passes, so they
							// persist even if no gateway is bound.
							SharedPreferences sharedpreference=mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor=sharedpreference.edit();
							editor.putString("user_able_name",user_name);
							editor.putString("user_able_pass",user_pass);
							editor.commit();
							//验证成功后，获取第一台中控的设备信息
							if(result_obj.getInt("device_count")>0&&user_interrupt==false)
							{
								// Only the first gateway in the devices array is used; if that
								// element is not an object, optJSONObject gives null and the catch
								// reports code 0.
								JSONObject job =result_obj.getJSONArray("devices").optJSONObject(0);
								user_did=job.getInt("did");
								editor.putInt("user_device_did",job.getInt("did"));
								editor.putString("user_device_name",job.getString("dname"));		
								editor.putString("user_device_ieee",job.getString("ieee_addr"));
								editor.commit();
										
								// The cmd 12 request repeats the credentials and adds the chosen
								// did.
								JSONObject pobj = new JSONObject();
								pobj.put("cmd",12);
								pobj.put("user_name", user_name);
								pobj.put("user_pwd", user_pass);
								pobj.put("did", user_did);
								get_device_information(pobj,2);	
							}
							else//说明，用户没有关联中控，则及时返回，并告诉用户
							{
								// Code 60 makes mHandler show the notice and signal the caller
								// with 101.
								send_message(60,alert_message[4]);
							}
						}
						else
						{//登录验证失败的界面显示
							// Maps the server result to a message code: 2 gives 102, 3 and 4 give
							// 103, any other nonzero value gives 101; all of them cancel the
							// dialog and show a toast.
							switch(result_obj.getInt("result"))
							{
								case 2:
									send_message(102,"账号已停用");
									break;
								case 3:
									send_message(103,"登录失败。 用户名或密码错误");
									break;
								case 4:
									send_message(103,"参数输入错误");
									break;
								default:
									send_message(101,"登录失败");
									break;
							}
						}
					}else
						send_message(1,alert_message[1]+"获取不到服务器返回值,请检查网络");		
				}
				catch(Exception e)
				{
					// Any exception, including a missing key in the reply, ends the chain with
					// code 0.
					send_message(0,alert_message[0]+"登录验证时,Json数据异常！");
				}
			}
		}.start();
	}
	
	//获取中控信息  obj:传递过来的命令数据表
	private void get_device_information(final JSONObject obj,final int number)
	{
		// Fetches details of the chosen gateway and, on success, moves on to the device table.
		new Thread()//每一次请求建立一个线程
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject result_obj=SubmitRequest(obj);
					if(result_obj!=null)
					{
						FameDebug.ptlog(result_obj.toString());//返回信息
						// If the user cancelled, a result of 0 falls into the switch default; that
						// send_message call is dropped because the flag is set, so the chain ends
						// silently.
						if(result_obj.getInt("result")==0&&user_interrupt==false)
						{
							//就企业id赋给变量
							enterprise_id=result_obj.getInt("enterprise_id");
							// The cmd 16 request carries the same credentials and did as cmd 12.
							JSONObject pobj = new JSONObject();
							pobj.put("cmd", 16);
							pobj.put("user_name", user_name);
							pobj.put("user_pwd", user_pass);
							pobj.put("did", user_did);
							//获取中控设备表
							get_device_table(pobj,3);	
						}
						else
						{
							// Same code mapping as the login step, plus results 5 and 6, which
							// concern the did and the gateway's registration.
							switch(result_obj.getInt("result"))
							{
								case 2:
									send_message(102,alert_message[1]+"账号已停用");
									break;
								case 3:
									send_message(103,alert_message[1]+"登录失败或账号不存在");
									break;
								case 4:
									send_message(103,alert_message[1]+"输入参数错误");
									break;
								case 5:
									send_message(103,alert_message[1]+"did错误，中控未关联");
									break;
								case 6:
									send_message(103,alert_message[1]+"中控设备未联网注册");
									break;
								default:
									send_message(101,alert_message[1]+"服务器内部错误,错误result："+"1,SQL execute failed");
									break;
							}
						}
					}else
						send_message(1,alert_message[1]+"获取不到服务器返回值,请检查网络");		
				}
				catch(Exception e)
				{
					send_message(0,alert_message[0]+"Json数据异常,请求中控信息失败");
				}
			}
		}.start();
	}
	
	//同步设备表
	private void get_device_table(final JSONObject obj,final int number)
	{
		// Each pass runs on a new thread; after a table is uploaded with cmd 17 it calls itself
		// again with cmd 16, and the loop ends once the fetched table is complete.
		new Thread()//每一次请求建立一个线程
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject result_obj=SubmitRequest(obj);
					if(result_obj!=null)
					{
						FameDebug.ptlog(result_obj.toString());
						// device_table arrives as a JSON string inside the reply, not as a nested
						// object.
						if(result_obj.getInt("result")==0)//获取设备表成功
						{
							// The "null" test covers a JSON null, which getString returns as the
							// text null; the gateway then has no table and one is built from the
							// factory config.
							if(result_obj.getString("device_table")==null||result_obj.getString("device_table").equals("")||
									result_obj.getString("device_table").equals("null"))
							{
								//获取初始值的协议
								JSONObject pobj = new JSONObject();
								pobj.put("cmd", 24);
								// get_inti_table runs synchronously on this worker thread and has
								// already sent any failure message when it returns null.
								JSONObject intiobj=get_inti_table(pobj,4);
								if(intiobj!=null&&user_interrupt==false)
								{
									JSONObject pobj2 = new JSONObject();
									pobj2.put("cmd",17);
									pobj2.put("user_name", user_name);
									pobj2.put("user_pwd", user_pass);
									pobj2.put("did", user_did);
									// Initial_devicetable parses the app_tpye_cfg text (key
									// spelled as the server sends it) into a new table.
									pobj2.put("device_table", Initial_devicetable(intiobj.getString("app_tpye_cfg")));
									// Uploads the new table with cmd 17; on success the table is
									// fetched again to confirm it.
									JSONObject result_ok=inti_table(pobj2,5);
										if(result_ok!=null&&user_interrupt==false)
										{
											JSONObject pobj3 = new JSONObject();
											pobj3.put("cmd", 16);
											pobj3.put("user_name", user_name);
											pobj3.put("user_pwd", user_pass);
											pobj3.put("did", user_did);
											get_device_table(pobj3,3);		
										}	
								}
							}
							else
							{
								// Second parse turns the embedded string into the table object.
								JSONObject dev_table=new JSONObject(result_obj.getString("device_table"));
								if(dev_table.has("appl_table"))
								{
									// is_devtable_enable fills gaps in dev_table in place, so a
									// non-null check_obj is dev_table itself with the missing
									// fields added.
									JSONObject check_obj=is_devtable_enable(dev_table,dev_table.getJSONObject("appl_table"));
									if(check_obj==null)//说明设备表是不需要更新
									{
									 	//设备表刷新
								        dev_class.Analyze(dev_table);
									 	// A complete table is handed to dev_class first, then the
									 	// merchant assets are loaded.
									 	get_merchent_information(6);
									}
									else//说明设备表是需要更新,再次下次设备表
									{
										JSONObject pobj2 = new JSONObject();
										pobj2.put("cmd",17);
										pobj2.put("user_name", user_name);
										pobj2.put("user_pwd", user_pass);
										pobj2.put("did", user_did);
										// The existing appl_table is attached to the patched table
										// before the upload.
										check_obj.put("appl_table", (dev_table.getJSONObject("appl_table")));
										pobj2.put("device_table",check_obj);
										JSONObject result_ok=inti_table(pobj2,5);
										if(result_ok!=null&&user_interrupt==false)
										{
											JSONObject pobj3 = new JSONObject();
											pobj3.put("cmd", 16);
											pobj3.put("user_name", user_name);
											pobj3.put("user_pwd", user_pass);
											pobj3.put("did", user_did);
											get_device_table(pobj3,3);		
										}	
									}
								}
								else//如果没有这个数据项目，那么直接刷新到新的数据
								{
									JSONObject pobj = new JSONObject();
									pobj.put("cmd", 24);
									// Without appl_table, the whole cmd 24 reply object, not the
									// parsed config text, becomes the appl_table, and its rooms
									// array fills a missing rooms field.
									JSONObject intiobj=get_inti_table(pobj,4);
									JSONObject check_obj=is_devtable_enable(dev_table,intiobj);
									if(check_obj==null)//说明设备表是不需要更新
									{
									 	//设备表刷新
								        dev_class.Analyze(dev_table);
									 	get_merchent_information(6);
									}
									else//说明设备表是需要更新,再次下次设备表
									{
										JSONObject pobj2 = new JSONObject();
										pobj2.put("cmd",17);
										pobj2.put("user_name", user_name);
										pobj2.put("user_pwd", user_pass);
										pobj2.put("did", user_did);
										// Here appl_table is the full cmd 24 reply, including its
										// result and app_tpye_cfg fields.
										check_obj.put("appl_table", intiobj);
										pobj2.put("device_table",check_obj);
										JSONObject result_ok=inti_table(pobj2,5);
										if(result_ok!=null&&user_interrupt==false)
										{
											JSONObject pobj3 = new JSONObject();
											pobj3.put("cmd", 16);
											pobj3.put("user_name", user_name);
											pobj3.put("user_pwd", user_pass);
											pobj3.put("did", user_did);
											get_device_table(pobj3,3);		
										}	
									}
								}	
							}				
						}else
						{
							// Same code mapping as the gateway-info step; for result 6 the number
							// is appended to the text.
							switch(result_obj.getInt("result"))
							{
								case 2:
									send_message(102,alert_message[1]+"账号已停用");
									break;
								case 3:
									send_message(103,alert_message[1]+"登录失败或账号不存在");
									break;
								case 4:
									send_message(103,alert_message[1]+"参数输入错误");
									break;
								case 5:
									send_message(103,alert_message[1]+"did错误，中控未关联");
									break;
								case 6:
									send_message(103,alert_message[1]+"中控设备未关联该账号,错误result："+result_obj.getInt("result"));
									break;
								default:
									send_message(101,alert_message[1]+"服务器内部错误,错误result："+"1,SQL execute failed");
									break;
							}
							
						}
						
					}else
						send_message(1,alert_message[1]+"获取不到服务器返回值,请检查网络");		
					
				}
				catch(Exception e)
				{
					// A device_table string that is not valid JSON also ends here with code 0.
					send_message(0,alert_message[0]+"Json数据异常,请求设备表信息失败");
				}
				
			}
		}.start();
	}
	
	//获取初始表格
	private JSONObject get_inti_table(JSONObject obj,int number)
	{
		// Synchronous cmd 24 request: returns the reply only when result is 0 and app_tpye_cfg
		// holds text; otherwise it sends a message and returns null.
		try
		{
			JSONObject result_obj=SubmitRequest(obj);
			if(result_obj!=null)
			{
				FameDebug.ptlog(result_obj.toString());
				if(result_obj.getInt("result")==0)
				{
					String cfg=result_obj.getString("app_tpye_cfg");
					// The "null" test treats a JSON null config the same as an empty one.
					if(cfg==null||cfg.equals("")||cfg.equals("null"))
					{
						send_message(0,alert_message[0]+"获取初始表为空");
					}
					else
					{
						return (result_obj);
					}		
				}
				else
					send_message(101,alert_message[1]+"服务器内部错误,错误result："+"1,SQL execute failed");
			}else
			{
				send_message(1,alert_message[1]+"获取不到服务器返回值,请检查网络");	
			}
		}catch(Exception e)
		{
			send_message(0,alert_message[0]+"Json数据异常,请求初始表失败");	
		}
		return null;
	}
	
	//初始化同步表格
	private JSONObject inti_table(JSONObject obj,int number)
	{
		// Synchronous cmd 17 upload; a nonzero result is sent as code 101 with the number
		// appended, and null tells the caller to stop.
		try
		{
			JSONObject result_obj=SubmitRequest(obj);
			if(result_obj!=null)
			{
				FameDebug.ptlog(result_obj.toString());
				if(result_obj.getInt("result")==0)
				{
					return (result_obj);
				}
				else
					send_message(101,alert_message[1]+"设置表错误,错误result"+result_obj.getInt("result"));
			}
			else
			{
				send_message(1,alert_message[1]+"获取不到服务器返回值,请检查网络");	
			}	
		}catch(Exception e)
		{
			send_message(0,alert_message[0]+"Json数据异常,设置表失败");
		}
		return null;
	}
	
	//获取商户的LOGO
	private void get_merchent_information(final int number)
	{
		// Downloads the merchant logo on its own thread, then continues to the merchant config.
		new Thread()//每一次请求建立一个线程
		{
			@Override
			public void run()
			{
				try
				{
					 // In local mode no logo is fetched and the chain moves straight on.
					 if(Config.login==2)
					 {
						 get_merchent_url(7);
					 }
					 else
					 {
						 //从服务器下载厂商LOGO
					     URL url = new URL("http://www.vendor.example/update_json/app/Zigbee/TradeMark/Merchant"+enterprise_id+"/icon1.png");
			         	 HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			        	 conn.setDoInput(true);
			         	 conn.connect();
			         	 // A non-200 reply makes getInputStream throw, so the catch reports code 0
			         	 // and no success message is sent.
			         	 InputStream inputStream = conn.getInputStream();
			         	 Bitmap bitmap  = BitmapFactory.decodeStream(inputStream);
			         	 inputStream.close();
			         	 conn.disconnect();
			         	 if(bitmap!=null)// an undecodable logo is not saved: the home screen shows its default image
			         		 savaBitmap(bitmap,"merchent1");
			         	 // Recorded even when the logo could not be decoded.
			         	 Util.icon1_ip="http://www.vendor.example/update_json/app/Zigbee/TradeMark/Merchant"+enterprise_id+"/icon1.png";
				         get_merchent_url(7);
					 }
				}
				catch(Exception e)
				{
					send_message(0,alert_message[0]+"请求获取相关商户的初始配置失败");
				}
				
			}
		}.start();
	}
	
	//请求获得相关商户的URL
	private void get_merchent_url(final int number)
	{
		new Thread()//每一次请求建立一个线程
		{
			@Override
			public void run()
			{
				// In local mode there is no merchant config, so success is reported at once.
				if(Config.login==2)
				{
					send_message(100,"");
				}
				else
				{
					// getMessage blocks this thread for up to its six-second timeouts.
					JSONArray array=getMessage();
					if(array!=null)
					{
						SharedPreferences sharedpreference=mcontext.getSharedPreferences("usermessage", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor=sharedpreference.edit();
						// Stored as JSON text under merchent_url, in the same usermessage
						// preferences as the credentials.
						editor.putString("merchent_url",array.toString());
						editor.commit();
						// Code 100 is the chain's only success exit; mHandler forwards it to the
						// caller's handler.
						send_message(100,"");
					}else
						send_message(0,alert_message[0]+"请求获取相关商户的初始配置失败");	
				}
				
			}
		}.start();
	}
	
	//获取相关商户的URL
	private JSONArray getMessage()
	{
		// Returns the merchant config as a JSON array, or null on any failure.
		JSONArray array=null;
		StringBuilder builder = new StringBuilder();
		HttpParams httpParams = new BasicHttpParams();
		// Six-second connect and read timeouts, shorter than the eight seconds used by
		// SubmitRequest.
		HttpConnectionParams.setConnectionTimeout(httpParams,6000);
		HttpConnectionParams.setSoTimeout(httpParams,6000);
		HttpClient client = new DefaultHttpClient(httpParams);
		try
		{
			HttpGet get = new HttpGet("http://www.vendor.example/update_json/app/Zigbee/TradeMark/"+"/Merchant"+enterprise_id+"/merchentconfig.json");
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				// 通过BufferedReader和StringBuilder类来读取URL的响应
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					// The added newlines do not affect JSON parsing.
					builder.append(line + "\n");
				}
				reader.close();
			}
			// If there is no entity, the text is empty and the JSONArray constructor throws, so
			// the method returns null.
			String chartResult = builder.toString();
			FameDebug.ptlog(chartResult);
			// A reply that is a JSON object rather than an array also throws here and yields null.
			JSONArray jsonArray =new JSONArray(chartResult);
			return(jsonArray);
		}
		catch (Exception e)
		{
			return (array);
		}
	}
	
	/**
	 * Writes the bitmap as PNG under the given name, e.g. merchent1 gives merchent1.png, in a
	 * fixed directory; if external storage is not mounted it does nothing.
	 */
	public void savaBitmap(Bitmap bitmap, String string) throws Exception 
	{  
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String dir = "/sdcard/org.telsalio/image/";
			File tempfile = new File(dir);
			if (!tempfile.exists())
			{
				// Creates the whole directory path on first use.
				tempfile.mkdirs();
			}
			FileOutputStream fOut = null;
			String filepath = dir + "/" +string+ ".png"; 
			File file = new File(filepath);
			file.createNewFile();
			fOut = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		}
	}
	
	//检查设备表字段是否完整，缺少的字段补齐后返回该表，完整时返回null
	private JSONObject is_devtable_enable(JSONObject obj,JSONObject product) throws JSONException
	{
		// Example: a table with table_version, lights and rooms but no appls, curtains or sensors
		// gets empty arrays for those three and is returned; a table with all six fields returns
		// null.
		boolean is_able=true;JSONObject result=null;JSONArray tem_array=new JSONArray();
		if(obj.has("table_version")==false){is_able=false;obj.put("table_version", 0);}
		if(obj.has("lights")==false){is_able=false;obj.put("lights", tem_array);}
		if(obj.has("appls")==false){is_able=false;obj.put("appls", tem_array);}
		if(obj.has("curtains")==false){is_able=false;obj.put("curtains", tem_array);}
		if(obj.has("sensors")==false){is_able=false;obj.put("sensors", tem_array);}
		if(obj.has("rooms")==false)
		{
			is_able=false;
			// The product object must hold a rooms array, or the JSONException reaches the
			// caller's catch.
			JSONArray room_array=product.getJSONArray("rooms");
			obj.put("rooms", room_array);
		}
		if(is_able==false){result=obj;}
		return(result );
	}
	
	//获取单个厂商初始设置表格
	private JSONObject Initial_devicetable(String cfg) throws JSONException
	{
		// Builds a first-time table from the factory config text: version 0, the config's rooms,
		// the whole config as appl_table, six preset scene names and four empty device lists.
		FameDebug.ptlog(cfg+"参数");
		JSONObject pobli=new JSONObject();
		JSONObject djob=new JSONObject();
		// The config text must be a JSON object containing a rooms array, otherwise JSONException
		// reaches the caller.
		JSONObject job =new JSONObject(cfg);
		JSONArray room_array=job.getJSONArray("rooms");
		djob.put("table_version", 0);
		djob.put("rooms", room_array);
		djob.put("appl_table", job);
		JSONArray mode=new JSONArray();
		mode.put("影音娱乐");
		mode.put("迎宾会客");
		mode.put("休闲模式");
		mode.put("家庭办公");
		mode.put("睡眠模式");
		mode.put("我的模式");
		djob.put("modes",mode);
		JSONArray tem_array=new JSONArray();
		djob.put("lights", tem_array);
		djob.put("appls", tem_array);
		djob.put("curtains", tem_array);
		djob.put("sensors", tem_array);
		return(djob);
	}
	
	//获取json数据
	private JSONObject SubmitRequest(JSONObject requestdata)
	{
		// Posts requestdata as the raw request body and returns the parsed reply, or null for a
		// non-200 status or any exception.
		JSONObject responseEntity=null;
		try
		{ 
		    // Config.login 2 selects the local gateway CGI over plain HTTP; any other value
		    // selects the cloud HTTPS endpoint.
		    if(Config.login==2)
		    {
		    	// Kept in a field, but release_resource only disconnects the cloud connection.
		    	localurlConnection=(HttpURLConnection)new URL("http://"+Config.LOCALURL+"/cgi-bin/sm_user_intf.cgi").openConnection();
		    	localurlConnection.setRequestMethod("POST");
		    	localurlConnection.setConnectTimeout(8000);
		    	localurlConnection.setReadTimeout(8000);
		    	localurlConnection.setDoInput(true);
		    	localurlConnection.setDoOutput(true);
		    	
		    	localurlConnection.setInstanceFollowRedirects(false);
		        // setFollowRedirects is static, so it changes the default for every
		        // HttpURLConnection the process opens later.
		        HttpURLConnection.setFollowRedirects(false); 
		        localurlConnection.setUseCaches(false);  
		        localurlConnection.setIfModifiedSince(0);
		        
		        // Content-Length below is taken from this same byte array, so it matches the bytes
		        // written.
		        byte[] requestStringBytes=requestdata.toString().getBytes();  
		        localurlConnection.setRequestProperty("Connection", "Keep-Alive");
		        localurlConnection.setRequestProperty("Charset", "UTF-8");
		        localurlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        localurlConnection.setRequestProperty("Content-Length", String.valueOf(requestStringBytes.length));
		        localurlConnection.setRequestProperty("Accept","application/json");  
		        
		        OutputStream os=localurlConnection.getOutputStream();
				os.write(requestStringBytes);
				os.flush();
				os.close();
				// The response code is read once from the server; the second call below reuses
				// that value.
				Log.i("ceshi","getResponseCode:"+localurlConnection.getResponseCode());
				if (localurlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) 
				{
		        	InputStream inputStream=localurlConnection.getInputStream();
		        	BufferedReader streamReader=new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
					StringBuilder responseStrBuilder=new StringBuilder();
					String inputStr;
					while((inputStr=streamReader.readLine())!=null)
					{
						// Lines are joined without separators, which is harmless for JSON.
						responseStrBuilder.append(inputStr);
					}
					inputStream.close();
					responseEntity=new JSONObject(responseStrBuilder.toString());
		        }
				localurlConnection.disconnect();
		    }
		    else
		    {	
		    	// Same request shape as the local branch, sent over HTTPS to the cloud endpoint.
		    	urlConnection =(HttpsURLConnection)new URL("https://www.vendor.example/cloud/user_intf.php").openConnection();
		    	urlConnection.setRequestMethod("POST");
		    	urlConnection.setConnectTimeout(8000);
		    	urlConnection.setReadTimeout(8000);
		    	urlConnection.setDoInput(true);
		    	urlConnection.setDoOutput(true);
		    	
		    	urlConnection.setInstanceFollowRedirects(false);
		        HttpURLConnection.setFollowRedirects(false); 
		        urlConnection.setUseCaches(false);  
		        urlConnection.setIfModifiedSince(0);
		        
		        byte[] requestStringBytes=requestdata.toString().getBytes();  
		        urlConnection.setRequestProperty("Connection", "Keep-Alive");
		        urlConnection.setRequestProperty("Charset", "UTF-8");
		        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        urlConnection.setRequestProperty("Content-Length", String.valueOf(requestStringBytes.length));
		        urlConnection.setRequestProperty("Accept","application/json");  
		                       
		        OutputStream os=null;
		        InputStream inputStream=null;
		        BufferedReader streamReader=null;
		        StringBuilder responseStrBuilder=null;
		       
		        os=urlConnection.getOutputStream();
				os.write(requestStringBytes);
				os.flush();
				os.close();
				// On any status other than 200, responseEntity stays null.
				if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) 
				{
		        	inputStream=urlConnection.getInputStream();
		        	streamReader=new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
		        	String inputStr;
					responseStrBuilder=new StringBuilder();
					while((inputStr=streamReader.readLine())!=null)
					{
						responseStrBuilder.append(inputStr);
					}
					
					inputStream.close();
					responseEntity=new JSONObject(responseStrBuilder.toString());
		        }
				urlConnection.disconnect();
		    }
		}catch(Exception  e)
		{
			e.printStackTrace();
			// Failures of every kind collapse to null, which most callers report as no server
			// reply (code 1).
			responseEntity=null;
		}
		return(responseEntity);
	}
	
	
	//显现出相关的错误代码
	private void Display_toast(String message)
	{
		// Toasts are skipped once the user has cancelled.
		if(user_interrupt==false)
		{
			Toast.makeText(mcontext, message, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	//释放网络连接
    public void release_resource()
    {
    	// Disconnects on a separate thread so the dialog's cancel callback, which runs on the UI
    	// thread, does no network work.
    	new Thread()//每一次请求建立一个线程
		{
			@Override
			public void run()
			{
				if(urlConnection!=null)
				{
					urlConnection.disconnect();
					urlConnection=null;
				}
			}
		}.start();
    }
    
    //设置终止的标量
    public void set_user_interrupt(boolean is_interrupt)
    {
    	// Setting true also disconnects any in-flight cloud request, which makes its worker thread
    	// fail and stop.
    	user_interrupt=is_interrupt;
    	if(user_interrupt)
    	{
    		release_resource();
    	}
    }
    
    
    //消息传送
    private Handler mHandler = new Handler() 
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		// Messages that arrive after a cancel are ignored; the dialog is already gone.
    		if(user_interrupt==false)
    		{
    			switch (msg.what) 
	    		{
	    			// Codes 0, 1, 101, 102 and 103 all end the attempt the same way: the dialog
	    			// closes and the text is shown.
	    			case 0://显示原因和错误
	    				pBar.cancel();
	    				Display_toast((String)msg.obj);
	    				break;
	    			case 1:
	    				pBar.cancel();
	    				Display_toast((String)msg.obj);
	    				break;
	    			case 100://请求获取相关厂商信息成功
	    				// The dialog is not cancelled here; the caller's handler receives what 100
	    				// with no payload.
	    				if(userloginhandler!=null)
	    				{
	    					 Message postmsg = new Message();
	    					 postmsg.what = 100;
	    					 userloginhandler.sendMessage(postmsg);
	    				}
	    				break;
	    			case 101:
	    				pBar.cancel();
	    				Display_toast((String)msg.obj);
	    				break;
	    			case 102://关闭窗口
	    				pBar.cancel();
	    				Display_toast((String)msg.obj);
	    				break;
	    			case 103://关闭窗口
	    				pBar.cancel();
	    				Display_toast((String)msg.obj);
	    				break;
	    			case 60:
	    				pBar.cancel();
	    				Display_toast((String)msg.obj);
	    				// No gateway is bound yet: UserLogin opens Login_Band on 101.
	    				if(userloginhandler!=null)
	    					userloginhandler.sendEmptyMessage(101);
	    				break;	
	    			default:
	    				break;
	    		}
	    		super.handleMessage(msg);
    		}		 
    	}
    };
    
    private void send_message(int what,String obj)
    {
    	// Dropping messages here, before they are queued, stops late worker results from reaching
    	// the UI after a cancel.
    	if(user_interrupt==false&&mHandler!=null)
    	{
    		Message msg=new Message();
    		msg.what=what;
    		msg.obj=obj;
    		mHandler.sendMessage(msg);
    	}
    }

	private void pbar_progress(String title)
	{
		// A new dialog is built for each attempt; it must exist before show is called and before
		// any message that cancels it.
		pBar = new android.app.ProgressDialog(mcontext);
		pBar.setTitle(title);
		pBar.setMessage("请稍后……");
		pBar.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		// Cancelling the dialog sets user_interrupt, which halts the chain at its next check and
		// silences later messages.
		pBar.setOnCancelListener(
			new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					release_resource();
					set_user_interrupt(true);
				}
		});
	}
}
