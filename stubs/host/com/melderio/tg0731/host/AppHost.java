package com.melderio.tg0731.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the Android host's part (launcher and activity manager), on Robolectric: starts
 * the manifest's launcher activity, lets time pass on the main thread while the app's own
 * threads work, and starts each activity the app asks for.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Creates the MAIN/LAUNCHER activity the way the launcher does. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	private static TabActivity tabs;
	// The activities of the last TabActivity's tabs, by tab tag, and the one shown.
	private static final Map<String, ActivityController<? extends Activity>> tabScreens =
			new HashMap<String, ActivityController<? extends Activity>>();
	private static ActivityController<? extends Activity> shownTab;

	/**
	 * Creates, starts and shows the activity the intent names. For a TabActivity it returns the
	 * activity of its shown tab, the screen the user sees.
	 */
	public static Activity start(Intent intent) {
		Activity a = controller(intent).setup().get();
		if (a instanceof TabActivity) {
			tabs = (TabActivity) a;
			tabScreens.clear();
			shownTab = null;
			return tabContent();
		}
		return a;
	}

	private static ActivityController<? extends Activity> controller(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * TabHost's part, which Robolectric's TabHost leaves out: shows the activity of the tab the
	 * last TabActivity shows, started the first time, paused when another tab shows and resumed
	 * when its tab shows again.
	 */
	public static Activity tabContent() {
		String tag = tabs.getTabHost().getCurrentTabTag();
		ActivityController<? extends Activity> c = tabScreens.get(tag);
		if (shownTab != null && shownTab != c) {
			shownTab.pause();
		}
		if (c == null) {
			c = controller(shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec())
					.getContentAsIntent()).setup();
			tabScreens.put(tag, c);
		} else if (c != shownTab) {
			c.resume();
		}
		shownTab = c;
		return c.get();
	}

	/** The user taps tab i of the last TabActivity. */
	public static Activity switchTab(int i) {
		tabs.getTabHost().setCurrentTab(i);
		return tabContent();
	}

	/** Starts the activity the app asked for last, or returns null when it asked for none. */
	public static Activity follow() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null || next.getComponent() == null ? null : start(next);
	}

	/** Follows every activity the app starts until one of the given class shows. */
	public static <T extends Activity> T followTo(Class<T> target, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idle(100);
			Activity a = follow();
			if (target.isInstance(a)) {
				return target.cast(a);
			}
		}
		throw new AssertionError("never reached " + target.getSimpleName());
	}

	/** Runs the main looper for about ms of app time while the app's threads run. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		}
	}

	/** Runs the main looper until the condition holds; false after timeoutMs of real time. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		}
		return true;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The texts of every TextView (buttons included) that is shown on the screen. */
	public static String visibleTexts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Draws the activity's window into a PNG file (needs native graphics). */
	public static void screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
