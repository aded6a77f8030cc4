package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics SDK (MobclickAgent). The served Umeng packages do not run here
 * (their common SDK is missing or mismatched), so this keeps only the two calls the app makes,
 * as no-ops: no usage data is collected or sent.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
