/*
 * Runtime hooks that instrumented code calls to log coverage. E logs a condition and, when given,
 * an MC/DC combination, and N logs a decision. Each tags its record with System.nanoTime() and
 * hands it to one of three shared writer singletons. Loading the class builds one instance whose
 * constructor finds the application Context through reflection and, if it finds one, sends device
 * details once. sendLeaveMsg gives all three writers one shared leave time.
 */
package com.galmenix;

import android.content.Context;

import com.quasatec.writeToMQ.CrashHandler;
import com.quasatec.writeToMQ.GetHardwareInfomation;
import com.quasatec.writeToMQ.MCDCMessageData;
import com.quasatec.writeToMQ.WriteCond;
import com.quasatec.writeToMQ.WriteDD;
import com.quasatec.writeToMQ.WriteMCDC;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZoaExp {

	/**
	 * Static fields initialize in textual order, so this constructor runs before writeDD,
	 * writeCond and writeMCDC are assigned, and the constructor must not touch them.
	 */
	static ZoaExp instance = new ZoaExp();
	static WriteDD writeDD = WriteDD.getInstance();
	static WriteCond writeCond = WriteCond.getInstance();
	static WriteMCDC writeMCDC = WriteMCDC.getInstance();

	@SuppressWarnings("rawtypes")
	public static Context getGlobalApplicationContext() {
		// Reaches the running application through ActivityThread.currentActivityThread() and
		// getApplication() by reflection. Any reflective failure is printed and the method returns
		// null, as it also does when no thread or application object exists yet.
		try {
			Class threadClazz = Class.forName("android.app.ActivityThread");
			Method currentActivityThread = threadClazz
					.getMethod("currentActivityThread");
			Object currentActivityThreadObj = currentActivityThread.invoke(
					null, (Object[]) null);
			if (currentActivityThreadObj != null) {
				@SuppressWarnings("unchecked")
				Method getApplication = threadClazz.getMethod("getApplication");
				Object application = getApplication.invoke(
						currentActivityThreadObj, (Object[]) null);
				if (application != null
						&& application instanceof android.content.Context)
					return (Context) application;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	private ZoaExp() {
		Context context = getGlobalApplicationContext();
		HardWareInfo(context);
	}

	// Records a condition hit and, if present, its MC/DC combination
	public static final boolean E(String condSign, String mcdcSign,
			ZoaString mcdc, String serialNum, boolean TorF) {
		// The condition record is written before the MC/DC record and reads nanoTime first, so its
		// order value is not greater than the MC/DC one.
		long orderCond = System.nanoTime();
		writeCond.execute(condSign, orderCond);
		if (mcdc != null) {

			long orderMCDC = System.nanoTime();
			writeMCDC.execute(new MCDCMessageData(mcdcSign, 1, mcdc.toString(),
					serialNum), orderMCDC);
		}
		// Hands back TorF unchanged, so the call can wrap the original boolean expression without
		// changing its result.
		return TorF;
	}

	// Records a decision hit
	public static final boolean N(String sign) {
		long order = System.nanoTime();
		writeDD.execute(sign, order);
		// Returns true in every case, so joining the call to an expression with && leaves that
		// expression's value as it was.
		return true;
	}

	public static void sendLeaveMsg(String err, String cause) {
		Date date = new Date();
		// The timestamp is in local time as year-month-day hours:minutes:seconds, and all three
		// writers get the same one. err and cause go only to writeDD.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String leaveTime = sdf.format(date);
		writeDD.sendLeaveMag(leaveTime, err, cause);
		writeCond.sendLeaveMag(leaveTime);
		writeMCDC.sendLeaveMag(leaveTime);
	}

	public static void registExceptionHandler() {
		CrashHandler.init();
	}

	public static void HardWareInfo(Context context) {
		// A null Context, which getGlobalApplicationContext can return, skips the hardware report.
		// That report calls getSystemService on the context it is given.
		if (context != null)
			new GetHardwareInfomation(context);

	}

}
