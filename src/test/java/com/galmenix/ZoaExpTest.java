package com.galmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.quasatec.writeToMQ.WriteCond;
import com.quasatec.writeToMQ.WriteDD;
import com.quasatec.writeToMQ.WriteMCDC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zeromq.SocketType;
import org.zeromq.ZMQ;

/**
 * The writers bind their ports once per class loader, so every test here runs in the one
 * Robolectric sandbox and reads from the same PULL sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoaExpTest {
	private static final Map<Integer, ZMQ.Socket> pulls = new HashMap<>();
	/** Every frame received so far, by port, so frames one test causes never get lost to another. */
	private static final Map<Integer, List<String>> frames = new HashMap<>();

	/** Receives on port until done holds for its frames, 15 s at most. */
	private static List<String> receive(int port, Predicate<List<String>> done) {
		if (pulls.isEmpty()) {
			// once per sandbox; a writer with no peer holds its frames until these connect
			ZMQ.Context ctx = ZMQ.context(1);
			for (int p : new int[] { 15555, 15556, 15557, 15559 }) {
				ZMQ.Socket s = ctx.socket(SocketType.PULL);
				s.setReceiveTimeOut(200);
				s.connect("tcp://127.0.0.1:" + p);
				pulls.put(p, s);
				frames.put(p, new ArrayList<>());
			}
		}
		List<String> got = frames.get(port);
		long end = System.currentTimeMillis() + 15000;
		while (!done.test(got) && System.currentTimeMillis() < end) {
			String f = pulls.get(port).recvStr();
			if (f != null)
				got.add(f);
		}
		return got;
	}

	private static long count(int port, String regex) {
		return frames.get(port).stream().filter(f -> f.matches(regex)).count();
	}

	private static void expect(int port, String regex, int n) {
		receive(port, got -> count(port, regex) >= n);
		assertEquals(regex + " in " + frames.get(port), n, count(port, regex));
	}

	/** Hits of sign: the times field (field 2, MC/DC 4), which is 1 in the one-by-one ("last") form. */
	private static int hits(List<String> got, String sign, int field) {
		int n = 0;
		for (String f : got) {
			String[] p = f.replace("\0", "").split(" ");
			if (p[0].equals(sign))
				n += Integer.parseInt(p[field]);
		}
		return n;
	}

	@Test
	public void decisionHitsAreSentAndMerged() {
		assertTrue(ZoaExp.N("dd.once"));
		// "<sign> <tid> 1 <order> 0": a record sent on its own
		expect(15555, "dd\\.once 0 1 \\d+ 0\0", 1);
		for (int i = 0; i < 120; i++)
			ZoaExp.N("dd.loop");
		// hits pushed out of the 50-slot ring are merged into "<sign> <tid> <times> <order>"
		List<String> got = receive(15555, l -> hits(l, "dd.loop", 2) >= 120);
		assertEquals(120, hits(got, "dd.loop", 2));
		assertTrue(got.toString(), got.stream().anyMatch(f -> f.matches("dd\\.loop 0 ([2-9]|\\d\\d+) \\d+\0")));
	}

	@Test
	public void conditionHitsAndMcdcVectors() {
		ZoaString v = new ZoaString();
		v.a(0, "1");
		v.a(3, "0"); // conditions 1 and 2 not evaluated
		assertTrue(ZoaExp.E("cc.x", "mc.x:", v, "7", true));
		assertFalse(ZoaExp.E("cc.y", "mc.y:", null, "8", false)); // no vector: a condition hit only
		ZoaExp.E("cc.z", "mc.z:", new ZoaString(), "9", false);
		expect(15556, "cc\\.x 0 1 \\d+ 0\0", 1);
		expect(15556, "cc\\.y 0 1 \\d+ 0\0", 1);
		expect(15557, "mc\\.x:1220 7 0 \\d+ 1 0\0", 1);
		expect(15557, "mc\\.z:2 9 0 \\d+ 1 0\0", 1);
		// mc.z came after mc.y would have
		assertEquals(0, count(15557, "mc\\.y:.*"));
		// the test-case id takes the place of the 0
		WriteMCDC.getInstance().setTestcaseId(5);
		ZoaExp.E("cc.t", "mc.t:", v, "7", true);
		WriteMCDC.getInstance().setTestcaseId(0);
		expect(15557, "mc\\.t:1220 7 5 \\d+ 1 0\0", 1);
		// vectors pushed out of the 50-slot ring are merged each with its own kind
		ZoaString one = new ZoaString(), zero = new ZoaString();
		one.a(0, "1");
		zero.a(0, "0");
		for (int i = 0; i < 60; i++) {
			ZoaExp.E("cc.m", "mc.m:", one, "3", true);
			ZoaExp.E("cc.m", "mc.m:", zero, "3", false);
		}
		List<String> got = receive(15557, l -> hits(l, "mc.m:1", 4) + hits(l, "mc.m:0", 4) >= 120);
		assertEquals(60, hits(got, "mc.m:1", 4));
		assertEquals(60, hits(got, "mc.m:0", 4));
	}

	@Test
	public void leaveReportsWhileTheWritersSend() {
		receive(15555, l -> true); // a writer with no peer would hold the leave report
		int n = 200000;
		Thread hits = new Thread(() -> {
			ZoaString v = new ZoaString();
			v.a(0, "1");
			for (int i = 0; i < n; i++)
				ZoaExp.E("race." + i, "race." + i + ":", v, "1", ZoaExp.N("race." + i));
		});
		hits.start();
		// each writer's socket now sends from its own thread and this one
		while (hits.isAlive())
			ZoaExp.sendLeaveMsg("e", "c");
		for (int port : new int[] { 15555, 15556, 15557 }) {
			Set<String> signs = new HashSet<>();
			int[] read = { 0 };
			receive(port, l -> {
				for (; read[0] < l.size(); read[0]++)
					if (l.get(read[0]).startsWith("race."))
						signs.add(l.get(read[0]).split("[ :]")[0]);
				return signs.size() == n;
			});
			assertEquals("signs on " + port, n, signs.size());
		}
		frames.values().forEach(l -> l.removeIf(f -> f.startsWith("race."))); // the other cases scan the lists
	}

	@Test
	public void deviceInfoIsSentWhenZoaExpLoads() {
		assertSame(RuntimeEnvironment.getApplication(), ZoaExp.getGlobalApplicationContext());
		expect(15559, "(?s)DeviceInfo:///.*\nSDK_INT:///35\n.*\nResolution:///\\d+\\*\\d+\n\0", 1);
		// without the phone-state permission (any app from API 29) the IMEI stays null
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		ZoaExp.HardWareInfo(RuntimeEnvironment.getApplication());
		expect(15559, "(?s)DeviceInfo:///.*\nIMEI:///null\n.*\0", 2);
	}

	@Test
	public void uncaughtExceptionSendsTaggedCrashReport() throws InterruptedException {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			ZoaExp.registExceptionHandler();
			WriteDD.getInstance().setTestcaseId(42);
			WriteCond.getInstance().setTestcaseId(42);
			WriteMCDC.getInstance().setTestcaseId(42);
			ZoaExp.N("crash.a");
			ZoaExp.N("crash.b");
			// let the writer send them first: it shares its socket with the crash report
			expect(15555, "crash\\.b 42 1 \\d+ 0\0", 1);
			RuntimeException boom = new IllegalStateException("boom\nagain");
			Thread t = new Thread(() -> {
				throw boom;
			});
			t.start();
			t.join();
			assertEquals(List.of(boom), handedOn);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			WriteDD.getInstance().setTestcaseId(0);
			WriteCond.getInstance().setTestcaseId(0);
			WriteMCDC.getInstance().setTestcaseId(0);
		}
		expect(15559, "(?s)Crash:///name:///\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\ntestcase:///42\n"
				+ "type:///java\\.lang\\.IllegalStateException: boom\\\\nagain\n"
				+ "cause:///java\\.lang\\.IllegalStateException: boom\\\\nagain\\\\n\tat .*\n\0\0", 1);
		expect(15559, "(?s)CrashLastDD:///name:///.*\nmin:///\\d+\nmax:///\\d+\ntestcase:///42\0", 1);
		// the crash ring is sent again
		expect(15555, "crash\\.b 42 1 \\d+ 0\0", 2);
	}
}
