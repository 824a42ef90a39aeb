package com.fame.msg;

/**
 * One alarm message: its id on the server, its text and its time.
 */
public class Message_Model {
	private int id;
	private String alarm_info;
	private String alarm_time;

	public Message_Model(int id, String alarm_info, String alarm_time) {
		this.id = id;
		this.alarm_info = alarm_info;
		this.alarm_time = alarm_time;
	}

	public int getId() {
		return id;
	}

	/** The row text of a plain list: time and text. */
	@Override
	public String toString() {
		return alarm_time + " " + alarm_info;
	}
}
