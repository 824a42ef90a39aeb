/*
 * The same ring buffer for DDMessageData, except that put is synchronized and fullness is judged
 * from message_count rather than from index positions. getFirstOrder and getLastOrder return 0
 * when it is empty.
 */
package com.quasatec.writeToMQ;

public class LastDDMessage {
	private int message_sum = 0;
	private int head = 0;
	private int tail = 0;
	private int message_count = 0;
	private DDMessageData[] mData = null;
	
	public LastDDMessage(int max) {
		mData = new DDMessageData[max+1];
		message_sum = max+1;
	}

	/**
	 * Sized from the source's slot count, it takes over the source's indices and slots. arraycopy
	 * copies references, so both buffers share the same record objects.
	 */
	public LastDDMessage(LastDDMessage birthmate) {
		this(birthmate.message_sum-1);
		this.head = birthmate.head;
		this.tail = birthmate.tail;
		this.message_count = birthmate.message_count;
		System.arraycopy(birthmate.mData, 0, mData, 0, message_sum);
	}

	public synchronized DDMessageData put(DDMessageData data) {
		DDMessageData res = null;
		if(!isFull()){
			mData[tail] = data;
			tail = nextMessage(tail);
			message_count++;
			res = null;
		} else {
			// When full, the free slot at tail takes the new record and the old head slot becomes
			// the free one, so the count stays at max.
			res = mData[head];
			mData[tail] = data;
			tail = head;
			head = nextMessage(head);
		}
		return res;
	}

	public DDMessageData get(int i) {
		DDMessageData res;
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

	/**
	 * The removed record stays referenced in its slot until a later put overwrites it. clear
	 * likewise resets only the indices.
	 */
	public DDMessageData removeFirst() {
		DDMessageData res;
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

	public void clear() {
		head = tail = message_count = 0;
	}

	public int size() {
		return message_count;
	}
	
	public boolean isFull() {
		return message_count + 1 == message_sum;
	}

	public boolean isEmpty() {
		return tail == head;
	}

	private int nextMessage(int i) {
		return (i + 1) % message_sum;
	}

}
