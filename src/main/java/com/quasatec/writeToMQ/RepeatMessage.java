/*
 * Remembers recent keys in a fixed array used round-robin. contains returns true for a key it
 * already holds; otherwise it stores the key in the slot at replace, overwriting the oldest one,
 * and returns false.
 */
package com.quasatec.writeToMQ;

public class RepeatMessage {
	String[] messages = null;
	int replace = 0;

	public RepeatMessage(int initalSize) {
		this.messages = new String[initalSize];
		for (int i = 0; i < initalSize; i++)
			messages[i] = "";
	}

	public boolean contains(String key) {
		int index = -1;
		for (int i = 0; i < this.messages.length; i++) {
			if (this.messages[i].equals(key)) {
				index = i;
				break;
			}
		}
		if (index > -1)
			return true;
		else {
			// remember the key, overwriting the oldest slot
			this.messages[replace] = key;
			replace = nextReplace();
			return false;
		}
	}

	private int nextReplace() {
		return (replace + 1) % (this.messages.length);
	}
}
