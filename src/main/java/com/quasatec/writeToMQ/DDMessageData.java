/*
 * Holds one decision record with the same four fields and the same NUL-terminated, space-separated
 * text layout as the condition record.
 */
package com.quasatec.writeToMQ;

public class DDMessageData {
	public String msg;
	public int times;
	public long order;
	public int testcaseid;
	
	public DDMessageData(String msg, int times, long order, int testcaseid) {
		this.msg = msg;
		this.times = times;
		this.order = order;
		this.testcaseid = testcaseid;
	}
	public DDMessageData(DDMessageData other) {
		this.msg = other.msg;
		this.times = other.times;
		this.order = other.order;
		this.testcaseid = other.testcaseid;
	}
	public String getMsg(boolean last){
		String res;
		
		// With msg "d", times 2, order 7: testcaseid 0 gives "d 0 2 7\0" and a nonzero id gives "d
		// 2 7\0", so the id value itself never appears. When last is set, times is dropped and the
		// results are "d 0 1 7 0\0" and "d 1 7 0\0".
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
