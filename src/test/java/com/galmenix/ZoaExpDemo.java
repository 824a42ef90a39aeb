package com.galmenix;

import org.zeromq.SocketType;
import org.zeromq.ZMQ;

/**
 * README example: records a few decisions and conditions, then prints the frames the writers push.
 */
public class ZoaExpDemo {

	public static void main(String[] args) {
		ZMQ.Context ctx = ZMQ.context(1);
		int[] ports = { 15555, 15556, 15557 }; // decisions, conditions, MC/DC vectors
		ZMQ.Socket[] pulls = new ZMQ.Socket[ports.length];
		for (int i = 0; i < ports.length; i++) {
			pulls[i] = ctx.socket(SocketType.PULL);
			pulls[i].setReceiveTimeOut(2000);
			pulls[i].connect("tcp://127.0.0.1:" + ports[i]);
		}

		// instrumented form of: if (x > 0 && x % 2 == 1) ... else ...
		for (int x : new int[] { 3, -1, 4 }) {
			ZoaString v = new ZoaString();
			v.a(0, x > 0 ? "1" : "0");
			if (x > 0)
				v.a(1, x % 2 == 1 ? "1" : "0");
			if (ZoaExp.E("c.x>0", "m.if1-", v, "1", x > 0 && x % 2 == 1))
				ZoaExp.N("d.if1.true");
			else
				ZoaExp.N("d.if1.false");
		}

		for (int i = 0; i < ports.length; i++)
			for (String f; (f = pulls[i].recvStr()) != null;)
				System.out.println(ports[i] + ": " + f.replace("\0", ""));
		System.exit(0); // the writer threads never end
	}
}
