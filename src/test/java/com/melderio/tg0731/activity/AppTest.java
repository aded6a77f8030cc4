package com.melderio.tg0731.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melderio.tg0731.backend.Backend;
import com.melderio.tg0731.host.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Base of the app-level tests: the backend stand-in answers, and the app starts as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream stdout;

	/** Starts the backend, and keeps a copy of stdout, where it logs each request. */
	@Before
	public void backend() {
		Backend.start();
		stdout = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				log.write(b);
				stdout.write(b);
			}
		}, true));
	}

	/** Puts stdout back, and the backend answers every endpoint itself again. */
	@After
	public void restore() {
		System.setOut(stdout);
		System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("backend.answer."))
				.forEach(System::clearProperty);
	}

	/** What the app and the backend have printed in this test. */
	protected String log() {
		return new String(log.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Waits until the text has been printed. */
	protected boolean logged(String text) {
		return AppHost.waitFor(() -> log().contains(text), 10000);
	}

	/** Opens the app as a returning user and follows it to the home screen. */
	protected DaohangActivity home() {
		RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE)
				.edit().putBoolean("isFirstIn", false).commit();
		AppHost.launch();
		return AppHost.followTo(DaohangActivity.class, 20000);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The user scrolls the list to its end, the footer in view, and lets go. */
	protected static void scrollToEnd(ListView lv) {
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
		int n = lv.getAdapter().getCount();
		l.onScroll(lv, 0, n, n);
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** One deal row as the server sends it, of a shop with two deals (shop "" for none). */
	protected static String row(int id, String shop, String address) {
		return "{\"id\":\"" + id + "\",\"name\":\"deal " + id + "\",\"shopPrice\":10,\"marketPrice\":20,\"smallImg\":\"\","
				+ "\"url\":\"\",\"sname\":\"" + shop + "\",\"address\":\"" + address + "\",\"nums\":\"2\",\"shId\":\"1\",\"range\":1}";
	}

	/** The next page fails once (the backend sends no JSON): scrolling to the end tells the user. */
	protected static void pageFailsOnce(ListView lv, String api) {
		System.setProperty("backend.answer." + api, "busy");
		assertEquals("数据错误！", toastAfter(() -> scrollToEnd(lv)));
		System.clearProperty("backend.answer." + api);
	}

	/** Takes the step and returns the text of the toast that follows. */
	protected static String toastAfter(Runnable step) {
		int shown = ShadowToast.shownToastCount();
		step.run();
		assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() > shown, 10000));
		return ShadowToast.getTextOfLatestToast();
	}

	/** The deal list of a list screen. */
	protected static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.pull_down_view);
	}

	/** The field of every data row the list shows. */
	protected static List<String> rows(ListView lv, String field) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof HashMap)
				out.add((String) ((HashMap<?, ?>) o).get(field));
		}
		return out;
	}

	protected static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps row i of the popup's list or grid. */
	protected static void pick(PopupWindow pop, int id, int i) {
		AdapterView<?> v = (AdapterView<?>) pop.getContentView().findViewById(id);
		v.performItemClick(v.getAdapter().getView(i, null, v), i, i);
	}

	/** The user presses and lets go of the back key. */
	protected static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Taps the view and follows the app to the screen it opens. */
	protected static <T extends Activity> T tap(Activity a, int id, Class<T> next) {
		a.findViewById(id).performClick();
		return AppHost.followTo(next, 10000);
	}
}
