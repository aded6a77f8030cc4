/*
 * Handles push broadcasts from JPushInterface. It pulls the alert text, the title and the extra
 * data out of the intent's bundle, and takes an optional "url" from the extra JSON. Registration,
 * unregistration, custom message and notification-received events are only logged. When a
 * notification is opened, a parsed url sends the user to ShangpinActivity with that url and title;
 * otherwise PushActivity is shown with the alert text. getUrl and Link split free text into a
 * title and an "http" link.
 */
package com.melderio.tg0731.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.melderio.tg0731.activity.PushActivity;
import com.melderio.tg0731.activity.ShangpinActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	/**
	 * Fields are filled on each onReceive from the incoming bundle.
	 */
	private String message;
	private String str_message;

	private String json_url;

	JSONObject jo;
	private String str_url = null;

	private String m_title;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		message = printBundle(bundle);
		m_title = printTitle(bundle);
		System.out.println("m_title----------"+m_title);
		json_url = printUrl(bundle);
		try {
			// Without an EXTRA_EXTRA key, json_url is the "nkey:..." fallback text. Parsing it
			// fails, the exception is printed, and str_url stays null, which leads to the
			// PushActivity branch.
			jo = new JSONObject(json_url);
			if (!jo.isNull("url")) {
				str_url = jo.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("str_url:-------" + str_url);
		Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + message);
		// Dispatch on the broadcast action; any action not listed is only logged.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收UnRegistration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "接收到推送下来的通知的ID: " + notifactionId);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "用户点击打开了通知");
			if (str_url != null) {
				System.out.println("点击后-----------;" + message);
				Intent i = new Intent(context, ShangpinActivity.class);
				// NEW_TASK is needed because a receiver's context is not an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("url", str_url);
				// "shangpin_num" is set to "push" for notification launches.
				i.putExtra("shangpin_num", "push");
				i.putExtra("title", m_title);
				context.startActivity(i);
			} else {
				System.out.println("点击后-----------;" + message);
				Intent i = new Intent(context, PushActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("message", message);
				context.startActivity(i);
			}

		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	// 返回通知内容，没有则拼接前面遍历到的 extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// keySet order is not defined, so how much extra text is joined before the alert key is
		// found can vary. getString gives null for values that are not strings.
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_ALERT)) {
				String message = bundle.getString(key);
				System.out.println("private String message-----------;" + message);
				return message;
			} else {
				sb.append("nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	// 返回附加字段，没有则拼接前面遍历到的 extra 数据
	private static String printUrl(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				String url = bundle.getString(key);
				System.out.println("private String url-----------;" + url);
				return url;
			} else {
				sb.append("nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	// 返回通知标题，没有则拼接前面遍历到的 extra 数据
	private static String printTitle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_NOTIFICATION_TITLE)) {
				String title = bundle.getString(key);
				System.out.println("private String title-----------;" + title);
				return title;
			} else {
				sb.append("nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	public Link getUrl(String content) {
		Link link = new Link();
		String[] strArr = content.replaceAll("\r\n", "").replaceAll("\n", "").split("http");
		if (strArr.length > 1) {
			link.title = strArr[0];
			link.url = "http" + strArr[1];
		}
		return link;
	}

	/**
	 * An inner (non-static) class, so each Link needs an enclosing PushReceiver, as getUrl
	 * provides.
	 */
	public class Link {
		private String title;
		private String url;

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

	}
}
