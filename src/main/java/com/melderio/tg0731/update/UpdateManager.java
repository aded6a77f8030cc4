/*
 * Asks the server whether a newer app version exists. checkUpdate records the manual flag and
 * starts CheckTask. Its background step fetches JSON from two joined string resources, stores
 * versionName, url and info in fields, and compares versionCode with the installed one.
 * onPostExecute then runs on the main thread and shows the update dialog, or a toast for a manual
 * check. The fields are shared by the task and showUpdateDialog, so the dialog shows what the last
 * fetch stored.
 */
package com.melderio.tg0731.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.melderio.tg0731.activity.R;
import com.melderio.tg0731.util.HttpUtil;

import org.json.JSONObject;

/**
 * 版本更新检查。checkUpdate(0) 为首页自动检查：只在有新版本时弹窗；checkUpdate(1) 为设置页
 * 手动检查：已是最新或检查失败时也给出提示。
 */
public class UpdateManager {
	/**
	 * One of the three results that doInBackground returns and onPostExecute branches on.
	 */
	private static final int RESULT_NEW = 1;
	private static final int RESULT_LATEST = 2;
	private static final int RESULT_FAILED = 3;

	private Context mContext;
	/**
	 * Read only when a result arrives, so it holds the value of the latest checkUpdate call.
	 */
	private int mManual;

	private String versionName;
	private String apkUrl;
	private String info;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * @param manual 1 = 手动检查（设置页），0 = 自动检查（首页）
	 */
	public void checkUpdate(int manual) {
		mManual = manual;
		new CheckTask().execute();
	}

	private class CheckTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Any failure here becomes RESULT_FAILED: network, bad JSON, a missing key or the
			// package lookup. Fields set before the failing step keep their new values.
			try {
				String jsonString = HttpUtil.doGet(mContext.getString(R.string.url)
						+ mContext.getString(R.string.url_update));
				JSONObject obj = new JSONObject(jsonString);
				int versionCode = obj.getInt("versionCode");
				versionName = obj.getString("versionName");
				apkUrl = obj.getString("url");
				info = obj.getString("info");
				int curVersionCode = mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(), 0).versionCode;
				// Example: a server versionCode of 12 against an installed 11 gives RESULT_NEW. An
				// equal or lower code gives RESULT_LATEST.
				if (versionCode > curVersionCode) {
					return RESULT_NEW;
				}
				return RESULT_LATEST;
			} catch (Exception e) {
				e.printStackTrace();
				return RESULT_FAILED;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The screen may be gone by the time the answer comes back.
			if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
				return;
			}
			// For an automatic check (mManual 0), nothing shows unless a newer version exists.
			if (result == RESULT_NEW) {
				showUpdateDialog();
			} else if (mManual == 1) {
				if (result == RESULT_LATEST) {
					Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "检查更新失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void showUpdateDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle("发现新版本 V" + versionName)
				.setMessage(info)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 交给浏览器下载新版本安装包
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
						mContext.startActivity(intent);
					}
				})
				.setNegativeButton("以后再说", null)
				.create().show();
	}
}
