/*
 * Ring buffer of CondMessageData holding up to max records, with one of its max+1 slots kept free
 * so that head == tail means empty. put adds at tail and, when full, drops the oldest record and
 * returns it; get(i) counts from the oldest. With max 2 (three slots): put a, then b, fills it.
 * put c then returns a, stores c in slot 2, sets tail to 0 and head to 1, and getLastOrder reads
 * slot 2 because tail is 0.
 */
package com.quasatec.writeToMQ;

public class LastCondMessage {
	private int message_sum = 0;
	private int head = 0;
	private int tail = 0;
	private int message_count = 0;
	private CondMessageData[] mData = null;
	
	public LastCondMessage(int max) {
		mData = new CondMessageData[max+1];
		message_sum = max+1;
	}

	public CondMessageData put(CondMessageData data) {
		CondMessageData res = null;
		if(!isFull()){
			mData[tail] = data;
			tail = nextMessage(tail);
			message_count++;
			res = null;
		} else {
			res = mData[head];
			mData[tail] = data;
			tail = head;
			head = nextMessage(head);
		}
		return res;
	}

	public CondMessageData get(int i) {
		CondMessageData res;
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
			if(tail>0){
				i = mData[tail-1].order;
			} else {
				i = mData[message_sum-1].order;
			}
		}
		return i;
	}

	public CondMessageData removeFirst() {
		CondMessageData res;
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
