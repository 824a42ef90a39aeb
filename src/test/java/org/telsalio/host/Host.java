package org.telsalio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.telsalio.service.FameNetDel_Service;

/**
 * Plays Android's part under Robolectric, which runs no service and starts no activity by itself:
 * it creates the services the app starts, hands their binders to the connections and lists them as
 * running; it starts each activity the app starts, pauses the one below, destroys the finished ones
 * (handing a result back to the caller) and lets the main looper's clock follow real time.
 */
public class Host {

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent intent;
		Screen(ActivityController<? extends Activity> controller, Activity caller, Intent intent) {
			this.controller = controller;
			this.caller = caller;
			this.intent = intent;
		}
	}

	private static final List<Screen> stack = new ArrayList<>();
	private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private static final Set<Service> created = new LinkedHashSet<>();
	/** Intents for other apps (the installer, say). */
	public static final List<Intent> external = new ArrayList<>();
	private static long clock;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app as its launcher icon does. */
	public static Activity launch() {
		stack.clear();
		services.clear();
		created.clear();
		external.clear();
		clock = System.currentTimeMillis();
		// Band_Service binds the service from a worker thread right after starting it, so its
		// binder is known before any bind.
		prepare(FameNetDel_Service.class);
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	private static ServiceController<? extends Service> prepare(Class<? extends Service> cls) {
		ServiceController<? extends Service> sc = services.get(cls.getName());
		if (sc == null) {
			Intent intent = new Intent(app(), cls);
			sc = Robolectric.buildService(cls, intent);
			services.put(cls.getName(), sc);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app(), cls), sc.get().onBind(intent));
		}
		return sc;
	}

	/** Starts an activity by its intent, above the current one. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		step();
		open(intent, null);
		step();
		return (T) stack.get(stack.size() - 1).controller.get();
	}

	private static void open(Intent intent, Activity caller) {
		if (intent.getComponent() == null) {
			external.add(intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			external.add(intent);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).controller.get().getClass() == cls) {
					while (stack.size() > i) {
						close(stack.remove(stack.size() - 1));
					}
					break;
				}
			}
		}
		Activity below = top();
		if (below != null) {
			stack.get(stack.size() - 1).controller.pause().stop();
		}
		// Android 15 asks of each activity a LocalActivityManager launches (Mode_Config's pages)
		// whether it is an SDK sandbox's, through a system context and a package manager call that
		// Robolectric has neither of; no activity of this app is one, so that feature is off.
		FeatureFlags flags = new FeatureFlagsImpl();
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS",
				Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { FeatureFlags.class },
						(proxy, m, args) -> !m.getName().equals("sandboxActivitySdkBasedContext") && (Boolean) m.invoke(flags, args)));
		Screen screen = new Screen(Robolectric.buildActivity(cls, intent), caller, intent);
		stack.add(screen);
		screen.controller.setup();
	}

	private static void close(Screen screen) {
		Activity a = screen.controller.get();
		if (!a.isDestroyed()) {
			if (!a.isFinishing()) {
				a.finish();
			}
			screen.controller.pause().stop().destroy();
		}
	}

	/**
	 * Ends the app: destroys its activities and services, then runs the main looper until no thread
	 * works in the app's code any more, so nothing it posts reaches the next test.
	 */
	public static void finish() {
		while (!stack.isEmpty()) {
			close(stack.remove(stack.size() - 1));
		}
		for (ServiceController<? extends Service> sc : services.values()) {
			if (created.remove(sc.get())) {
				sc.destroy();
			}
		}
		waitFor(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : e.getValue()) {
					if (e.getKey() != Thread.currentThread() && frame.getClassName().startsWith("org.telsalio.")) {
						return false;
					}
				}
			}
			return true;
		}, 10000);
	}

	/** The activity on top, or null. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** A service the app started, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> sc = services.get(cls.getName());
		return sc == null ? null : (T) sc.get();
	}

	/** One round of Android's work. */
	public static void step() {
		Looper main = Looper.getMainLooper();
		long now = System.currentTimeMillis();
		shadowOf(main).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ServiceController<? extends Service> sc;
			try {
				sc = prepare(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			} catch (ClassNotFoundException e) {
				continue;
			}
			if (created.add(sc.get())) {
				sc.create();
				List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
				for (Service s : created) {
					ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
					info.service = new ComponentName(app(), s.getClass());
					infos.add(info);
				}
				shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
			}
			sc.withIntent(intent).startCommand(0, 1);
			shadowOf(main).idle();
		}
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult forResult = top() == null ? null
					: shadowOf(top()).peekNextStartedActivityForResult();
			Activity caller = null;
			if (forResult != null && forResult.intent.filterEquals(intent)) {
				shadowOf(top()).getNextStartedActivityForResult();
				caller = top();
			}
			open(intent, caller);
			shadowOf(main).idle();
		}
		boolean closed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			Activity a = screen.controller.get();
			if (a.isFinishing() || a.isDestroyed()) {
				stack.remove(i);
				close(screen);
				if (screen.caller != null) {
					ShadowActivity shadow = shadowOf(a);
					shadowOf(screen.caller).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
				}
				closed = true;
			}
		}
		if (closed && top() != null && !resumed(top())) {
			stack.get(stack.size() - 1).controller.restart().resume();
		}
		if (top() != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = top().getComponentName();
			List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
			tasks.add(task);
			shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
		}
		shadowOf(main).idle();
	}

	private static boolean resumed(Activity a) {
		return a.isResumed();
	}

	/** Works until the condition holds; false when it still fails after the time given. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The top activity's class and the texts it shows, one per line. */
	public static String screen() {
		Activity a = top();
		if (a == null) {
			return "(no screen)";
		}
		StringBuilder sb = new StringBuilder(a.getClass().getName());
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append('\n').append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
