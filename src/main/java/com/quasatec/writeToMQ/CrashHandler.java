package com.quasatec.writeToMQ;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.galmenix.ZoaExp;

/**
 * 崩溃处理：未捕获异常时发送离开报告，再交给原来的处理器
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Records stamped (System.nanoTime) before this enter the crash rings. It stays at the maximum
	 * while the program runs and is set to the crash moment, so records made while reporting are
	 * left out.
	 */
	public static volatile long crash_time = Long.MAX_VALUE;
	
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	private CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}
	
	public static void init() {
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		crash_time = System.nanoTime();
		StringWriter cause = new StringWriter();
		ex.printStackTrace(new PrintWriter(cause));
		ZoaExp.sendLeaveMsg(ex.toString(), cause.toString());
		try {
			// WriteProperty sends from its own thread; give it time before the process may end.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
		else
			ex.printStackTrace();
	}
}
