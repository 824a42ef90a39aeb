/*
 * Gathers condition coverage records passed to execute and pushes them over a ZeroMQ PUSH socket
 * bound on port 15556, from a sender thread started as soon as the class initializes. Each call
 * stamps the record with a running order number and the current test case id, puts it into the
 * active recent-records buffer, and merges any record that buffer hands back into the active write
 * map. The run loop first sends and clears the read map, then drains the send-side buffer, and
 * otherwise swaps the roles of each pair under the instance lock. sendLeaveMag flushes the
 * crash-time buffer and reports its order range through WriteProperty.
 */
package com.quasatec.writeToMQ;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.zeromq.ZMQ;

/**
 * Conditon覆盖率数据存储器，服务器端
 *
 */
public class WriteCond extends Thread {
	
	/**
	 * Built before the static block below starts it, so loading the class is enough to launch the
	 * sender thread.
	 */
	private static WriteCond instance = new WriteCond();
	
	/**
	 * Bumped under the instance lock on every execute call, so records carry their arrival order;
	 * sendLeaveMag reads the first and last of these back as min and max.
	 */
	private long order = 0;
	
	private int sigleMsgSize = 50;
	
	/**
	 * The two maps trade roles: execute fills the write map while run drains the read map, so
	 * sending never walks the map being filled.
	 */
	private Map<String, CondMessageData> msgTemp = new HashMap<String, CondMessageData>(255);
	private Map<String, CondMessageData> msgTemp2 = new HashMap<String, CondMessageData>(255);
	
	private Map<String, CondMessageData> msgwriteTemp = null;
	private Map<String, CondMessageData> msgreadTemp = null;
	
	/**
	 * execute puts into sigleMsg while run drains sigleMsgSend; the two point at sigleMsg1 and
	 * sigleMsg2 in turn.
	 */
	private LastCondMessage sigleMsg = null;
	private LastCondMessage sigleMsgSend = null;
	private LastCondMessage sigleMsg1 = new LastCondMessage(sigleMsgSize);
	private LastCondMessage sigleMsg2 = new LastCondMessage(sigleMsgSize);
	
	private LastCondMessage sigleCrashMsg = new LastCondMessage(sigleMsgSize);//崩溃前最后测试到的路径
	
	/**
	 * Zero leaves keys unchanged; any other value is appended to each key and stored in each
	 * record.
	 */
	private int testcase_id = 0;
	
	public static WriteCond getInstance() {
		return instance;
	}
	
	private WriteCond() {
		msgwriteTemp = msgTemp;
		msgreadTemp = msgTemp2;
		sigleMsg = sigleMsg1;
		sigleMsgSend = sigleMsg2;
	}
	
	private static boolean flagSigle = true;
	private static ZMQ.Context context = null;
	private static ZMQ.Socket sendSocket = null;
	/**
	 * Number of keys newly added to the write map since the last map swap; run uses it to decide
	 * when to swap, execute to throttle callers.
	 */
	private static int writeCount = 0;
	private static boolean flagBase = true;
	
	static {
		instance.start();
	}

	static boolean canreading = false;
	
	/**
	 * Called on the sender thread before its loop; the high water marks allow up to 1048576 queued
	 * messages, and the one-second pause delays the first send.
	 */
	private void initial() {
		context = ZMQ.context(1);
		sendSocket = context.socket(ZMQ.PUSH);
		sendSocket.bind("tcp://*:15556");
		sendSocket.setHWM(1024*1024);
		sendSocket.setSndHWM(1024*1024);
        sendSocket.setSendBufferSize(1024*1024);
        
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public final void execute(String msg, long ntime) {
		synchronized (this) {
			String key = msg;
			// Example: msg "a" with testcase_id 3 gives key "a 3", so the same message from two
			// test cases stays in separate records.
			if(testcase_id != 0) {
				key = msg.concat(" ").concat(String.valueOf(testcase_id));
			}
			order ++;
			CondMessageData m = new CondMessageData(key,1,order, testcase_id);
			
			CondMessageData first = sigleMsg.put(m);
			
			// Only records whose ntime is earlier than CrashHandler.crash_time are also kept for
			// sendLeaveMag.
			if(ntime < CrashHandler.crash_time) {
				sigleCrashMsg.put(m);
			}
			
			if(first != null) {
				CondMessageData m1 = msgwriteTemp.get(first.msg);
				if(m1 == null) {
					msgwriteTemp.put(first.msg, first);
					writeCount ++;
				}
				else {
					// A repeated key is merged rather than stored again: its count rises by one
					// and its order moves to the newer record's order.
					m1.times += 1;
					m1.order = first.order;
				}//else
			}
		}
		
		// Once more than 100000 new keys await a swap, the caller waits on the instance lock for
		// up to one second; the notifyAll after a map swap in run wakes it sooner.
		if(writeCount > 100 * 1000) {
			synchronized (this) {
				try {
					this.wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}//if(writeCount > 100 * 1000)
	}
	
	public void setTestcaseId(int tid) {
		testcase_id = tid;
	}
	
	/**
	 * Each send branch ends in continue, so a swap is only considered once both the read map and
	 * the send-side buffer are empty.
	 */
	public void run() {
		initial();
		
		long preTime = System.currentTimeMillis();
		
		while (true) {
			if(msgreadTemp.size() > 0) {
				Set<Entry<String, CondMessageData>> set = msgreadTemp.entrySet();
				Iterator<Entry<String, CondMessageData>> it = set.iterator();
				while(it.hasNext()) {
					Entry<String, CondMessageData> e = it.next();
					CondMessageData value = e.getValue();
					synchronized (sendSocket) {
						sendSocket.send(value.getMsg(false));
					}
				}
				msgreadTemp.clear();
				continue;
			}
			
			if(sigleMsgSend.size() > 0) {
				while(!sigleMsgSend.isEmpty()) {
					CondMessageData value = sigleMsgSend.removeFirst();
					synchronized (sendSocket) {
						sendSocket.send(value.getMsg(true));
					}
				}
				continue;
			}
			
			try {
				// Swaps happen at most every 100 ms unless 10000 or more new keys are waiting; for
				// example, 40 ms after the last swap with 500 new keys the thread sleeps, but with
				// 12000 it goes on.
				if((System.currentTimeMillis() - preTime < 100) && writeCount < 10000) {
					sleep(100);
					continue;
				}
				
				if((writeCount == 0) && sigleMsg.size() <= 0) {
					sleep(100);
					continue;
				}
				
				preTime = System.currentTimeMillis();
				
				synchronized (this) {
					// With no new map keys the recent buffers swap, and only once the send-side
					// one is empty, so run never drains the buffer execute is filling; otherwise
					// the maps swap and writeCount restarts at zero.
					if(writeCount == 0) {
						if(sigleMsgSend.size() == 0) {
							//缓冲区切换
							if(flagSigle) {
								sigleMsg = sigleMsg2;
								sigleMsgSend = sigleMsg1;
							}
							else {
								sigleMsg = sigleMsg1;
								sigleMsgSend = sigleMsg2;
							}
							flagSigle = !flagSigle;
						}
					}
					else {
						//双缓冲区切换
						if(flagBase) {
							msgwriteTemp = msgTemp2;
							msgreadTemp = msgTemp;
						}
						else {
							msgwriteTemp = msgTemp;
							msgreadTemp = msgTemp2;
						}
						flagBase = !flagBase;
						
						writeCount = 0;
						notifyAll();
					}//else
				}//synchronized (this)
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}//while (true)
	}
	
	
	/**
	 * Holds the instance lock while reading the order range, sending every crash record and
	 * clearing the buffer, so execute cannot add to it meanwhile.
	 */
	public void sendLeaveMag(String programe_name) {
		long last_min,last_max;
		String model_name = "CrashLastCond";
		synchronized (this) {
			last_min = sigleCrashMsg.getFirstOrder();
			last_max = sigleCrashMsg.getLastOrder();
			for(int i = 0; i < sigleCrashMsg.size(); i++) {
				CondMessageData value = sigleCrashMsg.get(i);
				// the writer thread sends on this socket too, and a socket takes one sender at a time
				synchronized (sendSocket) {
					sendSocket.send(value.getMsg(true));
				}
			}
			sigleCrashMsg.clear();
		}
		// Report is sent only when the range spans more than one order; for example, orders 10 to
		// 60 give the lines name, min 10, max 60 and testcase, each after ":///".
		if(last_max > last_min) {
			String write_property_str = "name:///" + programe_name + "\n";
			write_property_str += "min:///" + last_min + "\n";
			write_property_str += "max:///" + last_max + "\n";
			write_property_str += "testcase:///" + testcase_id;
			WriteProperty.sendData(model_name, write_property_str);
		}
	}
	
}
