/*
 * Holds one MC/DC record: the signature msg, the combination string mcdc, serialNum, a times
 * count, order, testcaseid, and a key that only the copy constructor sets. getMsg turns the record
 * into one NUL-terminated text line.
 */
package com.quasatec.writeToMQ;

public class MCDCMessageData {
	public String msg;
	public int times;
	public long order;
	public int testcaseid;
	public String mcdc;
	public String serialNum;
	public String key = "";
	
	public MCDCMessageData(MCDCMessageData other) {
		this.msg = other.msg;
		this.times = other.times;
		this.order = other.order;
		this.testcaseid = other.testcaseid;
		this.mcdc = other.mcdc;
		this.serialNum = other.serialNum;
		this.key = other.key;
	}
	/**
	 * order and testcaseid start at 0 and key stays empty. The fields are public, so callers can
	 * set them afterwards.
	 */
	public MCDCMessageData(String msg, int times, String mcdc, String serialNum) {
		this.msg = msg;
		this.times = times;
		this.order = 0;
		this.testcaseid = 0;
		this.mcdc = mcdc;
		this.serialNum = serialNum;
	}
	/**
	 * mcdc is appended straight after msg with no separator, and times follows order. With msg
	 * "s", mcdc "101", serialNum "7", order 99, times 1, testcaseid 0: "s101 7 0 99 1\0"; as a
	 * last record "s101 7 0 99 1 0\0". With testcaseid 5 the 0 becomes 5: "s101 7 5 99 1\0".
	 */
	public String getMsg(boolean last){
		String res;
		
		// Each branch sizes its StringBuilder from the field lengths first, so a null msg, mcdc or
		// serialNum throws NullPointerException before any text is built. In the last-record
		// branches times is not read, and the fixed " 1 0" takes its place after order.
		if(!last)
			if(testcaseid!= 0)
				res = (new StringBuilder(msg.length() + mcdc.length() + 1 + serialNum.length() + 1
									   + String.valueOf(order).length() + 1 + String.valueOf(times).length() + 1)).
									   	        append(msg).append(mcdc).append(" ").append(serialNum).append(" ").append(String.valueOf(testcaseid)).
									   	        append(" ").append(String.valueOf(order)).append(" ").append(String.valueOf(times)).append('\0').toString();
			else
				res = (new StringBuilder(msg.length() + mcdc.length() + 1 + serialNum.length() + 3
									   + String.valueOf(order).length() + 1 + String.valueOf(times).length() + 1)).
											append(msg).append(mcdc).append(" ").append(serialNum).
											append(" 0 ").append(String.valueOf(order)).append(" ").append(String.valueOf(times)).append('\0').toString();
		else
			if(testcaseid != 0)
				res = (new StringBuilder(msg.length() + mcdc.length() + 1 + serialNum.length() + 1
									   + String.valueOf(order).length() + 5)).
										    append(msg).append(mcdc).append(" ").append(serialNum).append(" ").append(String.valueOf(testcaseid)).
										    append(" ").append(String.valueOf(order)).append(" 1 0").append('\0').toString();
			else
				res = (new StringBuilder(msg.length() + mcdc.length() + 1 + serialNum.length() + 3
				   		               + String.valueOf(order).length() + 5)).
								        append(msg).append(mcdc).append(" ").append(serialNum).
								        append(" 0 ").append(String.valueOf(order)).append(" 1 0").append('\0').toString();
		return res;
	}
}
