package com.melderio.tg0731.activity;

import android.app.Activity;
import android.content.Context;

import com.melderio.tg0731.backend.Backend;
import com.melderio.tg0731.host.AppHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	/** Taps the view and follows the app to the screen it opens. */
	protected static <T extends Activity> T tap(Activity a, int id, Class<T> next) {
		a.findViewById(id).performClick();
		return AppHost.followTo(next, 10000);
	}
}
