package com.melderio.tg0731.activity;

import android.app.Activity;
import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.tg0731.backend.Backend;
import com.melderio.tg0731.host.AppHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Base of the app-level tests: the backend stand-in answers, and the app starts as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void backend() {
		Backend.start();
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

	/** Taps the view and follows the app to the screen it opens. */
	protected static <T extends Activity> T tap(Activity a, int id, Class<T> next) {
		a.findViewById(id).performClick();
		return AppHost.followTo(next, 10000);
	}
}
