package com.melderio.tg0731.host;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.melderio.tg0731.activity.DaohangActivity;
import com.melderio.tg0731.activity.GuideActivity;
import com.melderio.tg0731.activity.R;
import com.melderio.tg0731.backend.Backend;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Host stand-in run by stubs/start (not part of the test run): opens the app from its launcher
 * activity with the backend stand-in answering, follows it past the first-launch guide to the home screen, prints what the
 * screen shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Backend.start();
		// Native graphics sets itself up on its first file decode, and that setup aborts the JVM
		// when two threads make it at once (the banner's cached ad and AQuery's pool): make it here.
		BitmapFactory.decodeFile("src/main/res/drawable/alert_dialog_icon.png");
		AppHost.launch();
		// A first launch shows the guide: the user leaves it with its button.
		GuideActivity guide = AppHost.followTo(GuideActivity.class, 20000);
		System.out.println("=== GuideActivity shows:\n" + AppHost.visibleTexts(guide));
		guide.findViewById(R.id.btn_start).performClick();
		Activity home = AppHost.followTo(DaohangActivity.class, 20000);
		AppHost.idle(3000);
		System.out.println("=== " + home.getClass().getSimpleName() + " shows:");
		System.out.println(AppHost.visibleTexts(home));
		File png = new File("target/home.png");
		AppHost.screenshot(home, png);
		System.out.println("=== screenshot: " + png.getAbsolutePath());
	}
}
