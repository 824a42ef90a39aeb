/*
 * Fixed-size ring buffer of MCDCMessageData with max+1 slots, one of them kept free. That lets
 * isEmpty compare head with tail, and lets isFull check whether advancing tail would reach head.
 */
package com.quasatec.writeToMQ;

public class LastMCDCMessage{
	private int message_sum = 0;
	private int head = 0;
	private int tail = 0;
	private int message_count = 0;
	private MCDCMessageData[] mData = null;
	
	public LastMCDCMessage(int max) {
		mData = new MCDCMessageData[max+1];
		message_sum = max+1;
	}

	public MCDCMessageData put(MCDCMessageData data) {
		MCDCMessageData res = null;
		if(!isFull()){
			mData[tail] = data;
			tail = nextMessage(tail);
			message_count++;
			res = null;
		} else {
			// When full, the oldest record is returned, the new one goes into the free slot, and
			// the former head slot becomes the free one.
			res = mData[head];
			mData[tail] = data;
			tail = head;
			head = nextMessage(head);
		}
		return res;
	}

	public MCDCMessageData get(int i) {
		MCDCMessageData res;
		if (i >= message_count) {
			res = null;
		} else {
			int elem = (head + i) % (message_sum);
			res = mData[elem];
		}
		
		return res;
	}
	
	public long getFirstOrder(){
		long i = 0L;
		if(!isEmpty()){
			i = mData[head].order;
		}
		return i;
	}
	public long getLastOrder(){
		long i = 0L;
		if(!isEmpty()){
			// tail points one past the newest record, so when tail is 0 the newest record sits in
			// the last slot.
			if(tail>0){
				i = mData[tail-1].order;
			} else {
				i = mData[message_sum-1].order;
			}
		}
		return i;
	}

	public MCDCMessageData removeFirst() {
		MCDCMessageData res;
		if (1 > message_count) {
			res = null;
		} else {
			int save = head;
			head = nextMessage(head);
			message_count -= 1;
			res = mData[save];
		}
		return res;
	}

	public synchronized void clear() {
		head = tail = message_count = 0;
	}

	public int size() {
		return message_count;
	}
	
	public boolean isFull() {
		return nextMessage(tail) == head;
	}

	public boolean isEmpty() {
		return tail == head;
	}

	private int nextMessage(int i) {
		return (i + 1) % message_sum;
	}

}
