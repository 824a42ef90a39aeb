/*
 * Holds one condition record and renders it as a space-separated text line ending in a NUL
 * character. The copy constructor takes over all four fields.
 */
package com.quasatec.writeToMQ;

public class CondMessageData {
	public String msg;
	public int times;
	public long order;
	public int testcaseid;
	
	public CondMessageData(String msg, int times, long order, int testcaseid) {
		this.msg = msg;
		this.times = times;
		this.order = order;
		this.testcaseid = testcaseid;
	}
	public CondMessageData(CondMessageData other) {
		this.msg = other.msg;
		this.times = other.times;
		this.order = other.order;
		this.testcaseid = other.testcaseid;
	}
	public String getMsg(boolean last){
		String res;
		
		// The layout depends on last and on whether testcaseid is 0, and testcaseid's own value is
		// never written. With msg "c", times 3, order 42: testcaseid 0 gives "c 0 3 42\0" and a
		// nonzero id gives "c 3 42\0". As a last record they give "c 0 1 42 0\0" and "c 1 42 0\0",
		// and times is not used.
		if(!last)
			if(testcaseid!= 0)
				res = (new StringBuilder(msg.length() + 1 + String.valueOf(times).length() + 1 + String.valueOf(order).length() + 1)).append(msg).append(" ").append(String.valueOf(times)).append(" ").append(String.valueOf(order)).append('\0').toString();
			else
				res = (new StringBuilder(msg.length() + 3 + String.valueOf(times).length() + 1 + String.valueOf(order).length() + 1)).append(msg).append(" 0 ").append(String.valueOf(times)).append(" ").append(String.valueOf(order)).append('\0').toString();
		else
			if(testcaseid != 0)
				res = (new StringBuilder(msg.length() + 3 + String.valueOf(order).length() + 3)).append(msg).append(" 1 ").append(String.valueOf(order)).append(" 0").append('\0').toString();
			else
				res = (new StringBuilder(msg.length() + 5 + String.valueOf(order).length() + 3)).append(msg).append(" 0 1 ").append(String.valueOf(order)).append(" 0").append('\0').toString();
		return res;
	}
}
