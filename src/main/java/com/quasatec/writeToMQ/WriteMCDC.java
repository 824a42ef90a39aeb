/*
 * Gathers MC/DC records passed to execute and pushes them over a ZeroMQ PUSH socket bound on port
 * 15557, from a sender thread started when the class initializes. execute stamps the caller's own
 * record object with order, test case id and key, puts it in the active recent-records buffer, and
 * merges whatever that buffer returns into the active write map. The run loop drains the read map
 * and then the send-side buffer, and otherwise swaps the roles of each pair under the instance
 * lock. sendLeaveMag flushes the crash-time buffer and reports its order range through
 * WriteProperty.
 */
package com.quasatec.writeToMQ;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.zeromq.ZMQ;

/**
 * MCDC数据存储器，服务器端
 *
 */
public class WriteMCDC extends Thread {
	
	/**
	 * Created before the static block starts it, so the sender thread runs once the class is first
	 * used.
	 */
	private static WriteMCDC 	instance = new WriteMCDC();
	
	private long order = 0;
	
	private int sigleMsgSize = 50;
	
	/**
	 * Two maps swapped by run: one is filled through execute, the other sent and cleared.
	 */
	private Map<String, MCDCMessageData> msgTemp = new HashMap<String, MCDCMessageData>(255);
	private Map<String, MCDCMessageData> msgTemp2 = new HashMap<String, MCDCMessageData>(255);
	
	private Map<String, MCDCMessageData> msgwriteTemp = null;
	private Map<String, MCDCMessageData> msgreadTemp = null;
	
	/**
	 * execute puts into sigleMsg and run drains sigleMsgSend; each points at sigleMsg1 or
	 * sigleMsg2 in turn.
	 */
	private LastMCDCMessage sigleMsg = null;
	private LastMCDCMessage sigleMsgSend = null;
	private LastMCDCMessage sigleMsg1 = new LastMCDCMessage(sigleMsgSize);
	private LastMCDCMessage sigleMsg2 = new LastMCDCMessage(sigleMsgSize);
	/**
	 * Holds only records whose ntime is earlier than CrashHandler.crash_time, for sendLeaveMag.
	 */
	private LastMCDCMessage sigleCrashMsg = new LastMCDCMessage(sigleMsgSize);
	
	private int testcase_id = 0;
	
	public static WriteMCDC getInstance() {
		return instance;
	}
	
	private WriteMCDC() {
		msgwriteTemp = msgTemp;
		msgreadTemp = msgTemp2;
		sigleMsg = sigleMsg1;
		sigleMsgSend = sigleMsg2;
	}
	
	private static boolean flagSigle = true;
	private static ZMQ.Context context = null;
	private static ZMQ.Socket sendSocket = null;
	private static int writeCount = 0;
	private static boolean flagBase = true;
	
	static {
		instance.start();
	}

	static boolean canreading = false;
	
	/**
	 * Sets up the socket on the sender thread before its loop, with high water marks of 1048576
	 * messages, then pauses one second.
	 */
	private void initial() {
		context = ZMQ.context(1);
		sendSocket = context.socket(ZMQ.PUSH);
		sendSocket.bind("tcp://*:15557");
		sendSocket.setHWM(1024*1024);
		sendSocket.setSndHWM(1024*1024);
        sendSocket.setSendBufferSize(1024*1024);
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public final void execute(MCDCMessageData msg_data, long ntime) {
		synchronized (this) {
			// Key is msg directly followed by mcdc, then a space and the test case id if nonzero;
			// for example msg "c1", mcdc "TF" and test case 4 give "c1TF 4".
			String key = msg_data.msg.concat(msg_data.mcdc);
			if(testcase_id != 0) {
				key = key.concat(" ").concat(String.valueOf(testcase_id));
			}
			order ++;
			// The caller's object is stored and altered here, so the same object can sit in both
			// buffers and a map.
			MCDCMessageData m = msg_data;
			m.order = order;
			m.testcaseid = testcase_id;
			m.key = key;
			
			// m now holds whatever put returns, so the merge below acts on that record, not on
			// msg_data.
			m = sigleMsg.put(m);
			if(ntime < CrashHandler.crash_time) {
				sigleCrashMsg.put(msg_data);
			}
			
			if(m != null) {
				// The map is keyed by msg, vector and testcase id, so only the same record merges.
				MCDCMessageData m1 = msgwriteTemp.get(m.key);
				if(m1 == null) {
					msgwriteTemp.put(m.key, m);
					writeCount ++;
				}
				else {
					m1.times += 1;
					m1.order = m.order;
				}//else				
			}
		}//synchronized (this)
		
		// The throttle limit here is 1000000 new keys, ten times that of the other writers;
		// callers then wait up to one second or until run's notifyAll.
		if(writeCount > 1000 * 1000) {
			synchronized (this) {
				try {
					this.wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}//if(writeCount > 1000 * 1000)
	}
	
	public void setTestcaseId(int tid) {
		testcase_id = tid;
	}
	
	/**
	 * Map records go out with getMsg(false), single buffered records with getMsg(true); no swap is
	 * tried while either still holds data.
	 */
	public void run() {
		initial();
		
		long preTime = System.currentTimeMillis();
		
		while (true) {
			if(msgreadTemp.size() > 0) {
				Set<Entry<String, MCDCMessageData>> set = msgreadTemp.entrySet();
				Iterator<Entry<String, MCDCMessageData>> it = set.iterator();
				while(it.hasNext()) {
					Entry<String, MCDCMessageData> e = it.next();
					MCDCMessageData value = e.getValue();
					synchronized (sendSocket) {
						sendSocket.send(value.getMsg(false));
					}
				}
				msgreadTemp.clear();
				continue;
			}
			
			if(sigleMsgSend.size() > 0) {
				while(!sigleMsgSend.isEmpty()) {
					MCDCMessageData value = sigleMsgSend.removeFirst();
					synchronized (sendSocket) {
						sendSocket.send(value.getMsg(true));
					}
				}
				continue;
			}
			
			try {
				// Swaps are spaced at least 100 ms apart unless 10000 or more new keys pile up.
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
					// Buffer roles flip only when no keys are pending and the send-side buffer is
					// empty; otherwise the maps flip, writeCount resets and waiting callers are
					// woken.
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
	 * Sends and clears the crash records under the instance lock so execute cannot add to them
	 * mid-flush.
	 */
	public void sendLeaveMag(String programe_name) {
		long last_min,last_max;
		String model_name = "CrashLastMCDC";
		synchronized (this) {
			last_min = sigleCrashMsg.getFirstOrder();
			last_max = sigleCrashMsg.getLastOrder();
			for(int i = 0; i < sigleCrashMsg.size(); i++) {
				MCDCMessageData value = sigleCrashMsg.get(i);
				// the writer thread sends on this socket too, and a socket takes one sender at a time
				synchronized (sendSocket) {
					sendSocket.send(value.getMsg(true));
				}
			}
			sigleCrashMsg.clear();
		}
		// Report only when the last order exceeds the first; its content ends with a newline and
		// NUL.
		if(last_max > last_min) {
			String write_property_str = "name:///" + programe_name + "\n";
			write_property_str += "min:///" + last_min + "\n";
			write_property_str += "max:///" + last_max + "\n";
			write_property_str += "testcase:///" + testcase_id + "\n\0";
			WriteProperty.sendData(model_name, write_property_str);
		}
	}
	
}
