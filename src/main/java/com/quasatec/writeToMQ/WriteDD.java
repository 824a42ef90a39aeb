/*
 * Gathers decision coverage records passed to execute and pushes them over a ZeroMQ PUSH socket
 * bound on port 15555, from a sender thread started when the class initializes. execute numbers
 * each record, keys it by message and test case id, and puts it in the active recent-records
 * buffer; any record that buffer returns is merged into the active write map. The run loop sends
 * the read map, then the send-side buffer, and otherwise swaps the write and read roles under the
 * instance lock. sendLeaveMag flushes the crash-time records, reports their order range, and
 * always sends a crash report with the error text.
 */
package com.quasatec.writeToMQ;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.zeromq.ZMQ;

/**
 * 
 * DD覆盖率数据存储器，服务器端
 *
 */
public class WriteDD extends Thread {
	
	/**
	 * Static initializers run in declaration order, so this instance exists before the static
	 * block below calls start.
	 */
	private static WriteDD 	instance = new WriteDD();
	
	private long order = 0;

	private int sigleMsgSize = 50;
	
	/**
	 * Paired maps: one receives merged records from execute while run sends and clears the other,
	 * and run swaps them.
	 */
	private Map<String, DDMessageData> msgTemp = new HashMap<String, DDMessageData>(255);
	private Map<String, DDMessageData> msgTemp2 = new HashMap<String, DDMessageData>(255);
	
	private Map<String, DDMessageData> msgwriteTemp = null;
	private Map<String, DDMessageData> msgreadTemp = null;
	
	/**
	 * sigleMsg is filled by execute and sigleMsgSend emptied by run; they alternate between
	 * sigleMsg1 and sigleMsg2.
	 */
	private LastDDMessage sigleMsg = null;
	private LastDDMessage sigleMsgSend = null;
	private LastDDMessage sigleMsg1 = new LastDDMessage(sigleMsgSize);
	private LastDDMessage sigleMsg2 = new LastDDMessage(sigleMsgSize);
	private LastDDMessage sigleCrashMsg = new LastDDMessage(sigleMsgSize);//程序结束或挂掉后，发送该队列
	
	private int testcase_id = 0;
	
	public static WriteDD getInstance() {
		return instance;
	}
	
	private WriteDD() {
		msgwriteTemp = msgTemp;
		msgreadTemp = msgTemp2;
		sigleMsg = sigleMsg1;
		sigleMsgSend = sigleMsg2;
	}
	
	private static boolean flagSigle = true;
	private static ZMQ.Context context = null;
	private static ZMQ.Socket sendSocket = null;
	/**
	 * Count of new keys in the write map since the last swap, driving both run's swap timing and
	 * execute's throttle.
	 */
	private static int writeCount = 0;
	private static boolean flagBase = true;
	
	static {
		instance.start();
	}

	static boolean canreading = false;
	
	/**
	 * Runs once on the sender thread before its loop; binds on every interface and waits one
	 * second before any send.
	 */
	private void initial() {
		context = ZMQ.context(1);
		sendSocket = context.socket(ZMQ.PUSH);
		sendSocket.bind("tcp://*:15555");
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
			// A nonzero test case id is appended after a space, so "x" in test case 7 is keyed "x
			// 7".
			if(testcase_id != 0) {
				key = msg.concat(" ").concat(String.valueOf(testcase_id));
			}
			order ++;
			DDMessageData m = new DDMessageData(key,1,order,testcase_id);
			
			DDMessageData first = sigleMsg.put(m);
			if(ntime < CrashHandler.crash_time) {
				sigleCrashMsg.put(m);
			}
			// Records returned by put are folded into the write map: a known key gains one in
			// times and takes the newer order, a new key is added and counted.
			if(first != null) {
				DDMessageData m1 = msgwriteTemp.get(first.msg);
				if(m1 == null) {
					msgwriteTemp.put(first.msg, first);
					writeCount ++;
				}
				else {
					m1.times += 1;
					m1.order = first.order;
				}//else
				
			}
		}
		
		// Callers block for up to a second once more than 100000 new keys are pending; run's
		// notifyAll after a map swap releases them.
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
	 * Sends the read map with getMsg(false) and the send-side buffer with getMsg(true), and swaps
	 * roles only when both are empty.
	 */
	public void run() {
		initial();
		
		long preTime = System.currentTimeMillis();
		
		while (true) {
			if(msgreadTemp.size() > 0) {
				Set<Entry<String, DDMessageData>> set = msgreadTemp.entrySet();
				Iterator<Entry<String, DDMessageData>> it = set.iterator();
				while(it.hasNext()) {
					Entry<String, DDMessageData> e = it.next();
					DDMessageData value = e.getValue();
					synchronized (sendSocket) {
						sendSocket.send(value.getMsg(false));
					}
				}
				msgreadTemp.clear();
				continue;
			}
			
			if(sigleMsgSend.size() > 0) {
				while(!sigleMsgSend.isEmpty()) {
					DDMessageData value = sigleMsgSend.removeFirst();
					synchronized (sendSocket) {
						sendSocket.send(value.getMsg(true));
					}
				}
				continue;
			}
			
			try {
				// Example: 30 ms after the last swap with 20000 new keys, the second test fails
				// and a swap follows at once.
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
					// Map swap wins whenever new keys are pending; buffer swap waits until the
					// send-side buffer is drained.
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
	 * Sends every crash record and clears the buffer under the instance lock, then reports the
	 * order range, but only when the last order exceeds the first.
	 */
	public void sendLeaveMag(String programe_name, String error_msg, String error_cause_msg) {
		long last_min,last_max;
		String model_name = "CrashLastDD";
		synchronized (this) {
			last_min = sigleCrashMsg.getFirstOrder();
			last_max = sigleCrashMsg.getLastOrder();
			for(int i = 0; i < sigleCrashMsg.size(); i++) {
				DDMessageData value = sigleCrashMsg.get(i);
				// the writer thread sends on this socket too, and a socket takes one sender at a time
				synchronized (sendSocket) {
					sendSocket.send(value.getMsg(true));
				}
			}
			sigleCrashMsg.clear();
		}
		if(last_max > last_min) {
			String write_property_str = "name:///" + programe_name + "\n";
			write_property_str += "min:///" + last_min + "\n";
			write_property_str += "max:///" + last_max + "\n";
			write_property_str += "testcase:///" + testcase_id;
			WriteProperty.sendData(model_name, write_property_str);
		}
		
		// The crash report is sent on every call, whether or not the range report was.
		model_name = "Crash";
		String write_property_str = "name:///" + programe_name + "\n";
		write_property_str += "testcase:///" + testcase_id + "\n";
		String type_msg = error_msg.replace("\n", "\\n");//将换行替换掉
		write_property_str += "type:///" + type_msg + "\n";
		String cause_msg = error_cause_msg.replace("\n", "\\n");//将换行替换掉
		// This report ends with a newline and NUL, while the range report above has neither.
		write_property_str += "cause:///" + cause_msg + "\n\0";
		WriteProperty.sendData(model_name, write_property_str);
	}
	
}
