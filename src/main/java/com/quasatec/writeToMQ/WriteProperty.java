/*
 * Queues named text properties and pushes them over a ZeroMQ PUSH socket bound on port 15559 from
 * its own thread, started by the constructor when the class initializes. sendData stores a
 * property in a map under the instance lock and wakes the thread. The thread sends every queued
 * entry, clears the map, then waits up to one second or until the next sendData. close shuts the
 * socket and its context.
 */
package com.quasatec.writeToMQ;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.zeromq.ZMQ;

/**
 * 属性数据存储器，服务器端
 *
 */
public class WriteProperty extends Thread implements Closeable {
	
	private static ZMQ.Context context = null;
	private static ZMQ.Socket sendSocket = null;
	private static char terminator = 0;
	/**
	 * Declared after the socket fields, so their null initializers run before the constructor
	 * starts the thread and cannot overwrite what initial assigns.
	 */
	private static WriteProperty instance = new WriteProperty();
	/**
	 * Keyed by property name, so a second sendData for the same name before the next flush
	 * replaces the first content.
	 */
	private Map<String, String> data = new HashMap<String, String>();
	
	private WriteProperty() {
		start();
	}
	
	@Override
	public void run() {
		initial();

		Set<Entry<String, String>> entry = null;
		// Sending happens while holding the lock, so addData callers block until the batch is out;
		// the separate wait then releases the lock.
		while (true) {
			synchronized (this) {
				entry = data.entrySet();
				Iterator<Entry<String, String>> it = entry.iterator();
				while (it.hasNext()) {
					Entry<String, String> e = it.next();
					send(e.getKey(), e.getValue());
				}
				data.clear();
			}
			
			synchronized (this) {
				try {
					wait(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}//public void run()
	
	/**
	 * 输出数据
	 */
	public static final void sendData(String property, String content) {
		instance.addData(property, content);
	}
	
	/**
	 * notifyAll wakes run from its timed wait so queued data goes out without waiting for the full
	 * second.
	 */
	private final void addData(String property, String content) {
		synchronized (this) {
			data.put(property, content);
			notifyAll();
		}
		return;
	}
	
	private final void send(String property, String content) {
		// The wire form is the name, then ":///", then the content, then a NUL (terminator).
		sendSocket.send(property + ":///" + content + terminator);
	}

	@Override
	public void close() throws IOException {
		unInitial();
	}
	
	private void initial() {
		context = ZMQ.context(1);
		sendSocket = context.socket(ZMQ.PUSH);
		sendSocket.bind("tcp://*:15559");
		sendSocket.setHWM(1024*1024);
		sendSocket.setSndHWM(1024*1024);
        sendSocket.setSendBufferSize(1024*1024);
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the socket before the context, since closing a ZeroMQ context waits for its open
	 * sockets.
	 */
	private void unInitial() {
		sendSocket.close();
		context.close();
	}
}
