package com.fame.msg;

/**
 * One alarm history record: when it happened and what it said.
 */
public class HistoryMessage_Model {
	private String alarm_time;
	private String alarm_info;

	public HistoryMessage_Model(String alarm_time, String alarm_info) {
		this.alarm_time = alarm_time;
		this.alarm_info = alarm_info;
	}

	public String getAlarm_time() {
		return alarm_time;
	}

	public String getAlarm_info() {
		return alarm_info;
	}
}
