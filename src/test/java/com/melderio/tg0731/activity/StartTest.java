/*
 * Drives the app's start flow under Robolectric against the local backend. A first launch must
 * pass through the guide and clear the first-launch flag. A later launch, with the flag already
 * cleared, must reach the home screen and leave category ids stored under numbered keys in the
 * "daohang" preferences.
 */
package com.melderio.tg0731.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.melderio.tg0731.backend.Backend;
import com.melderio.tg0731.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void backend() {
		// start() does nothing after its first call in this JVM, so running it before every test
		// is harmless.
		Backend.start();
	}

	@Test
	public void firstLaunchShowsGuideThenHome() {
		assertTrue(AppHost.launch() instanceof LoadingActivity);
		GuideActivity guide = AppHost.followTo(GuideActivity.class, 10000);
		guide.findViewById(R.id.btn_start).performClick();
		AppHost.followTo(DaohangActivity.class, 10000);
		SharedPreferences first = guide.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
		// The flag defaults to true when absent, so this passes only if the guide wrote false.
		assertFalse(first.getBoolean("isFirstIn", true));
	}

	@Test
	public void laterLaunchSeedsSlotsAndOpensHome() {
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the flag is stored before launch reads it and the
		// guide is skipped.
		app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstIn", false).commit();
		AppHost.launch();
		AppHost.followTo(DaohangActivity.class, 20000);
		SharedPreferences slots = app.getSharedPreferences("daohang", Context.MODE_PRIVATE);
		assertEquals("87", slots.getString("2_cateId", null));
		assertEquals("40", slots.getString("7_cateId", null));
	}
}
