/*
 * Sends one request in the background to the URL given to execute, with the caller's parallel name
 * and data arrays, while a cancellable progress dialog is shown. On status "1" the caller's ok
 * text becomes the message. The "2001" to "2005" codes, an empty reply, bad JSON and network
 * errors each choose a fixed failure text. The message is shown as a toast whatever the result,
 * unless the dialog was cancelled, in which case no toast appears.
 */
package com.melderio.tg0731.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoucangTask extends AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener {
	private Context context;
	private ProgressDialog pDialog;
	private String wss;
	private String[] name;
	private String[] data;
	/**
	 * Success message supplied by the caller and shown when status is "1".
	 */
	private String ok;

	/**
	 * context shows both the dialog and the toast; ProgressDialog.show needs a window token, so it
	 * must be an Activity.
	 */
	public ShoucangTask(Context c, String[] name, String[] data, String ok) {
		super();
		this.context = c;
		this.name = name;
		this.data = data;
		this.ok = ok;
	}

	@Override
	protected void onPreExecute() {
		pDialog = new ProgressDialog(context);
		pDialog.setMessage("请稍等...");
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(true);
		pDialog.setOnCancelListener(this);
		pDialog.show();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... urls) {
		try {
			// name.length is passed as the parameter count, so name and data must line up index by
			// index.
			String jsonString = HttpUtil.doPost(urls[0], name.length, name, data);
			// A null reply or the literal "[]\n" is treated as a generic failure.
			if (jsonString != null && !jsonString.equals("[]\n")) {
				JSONObject obj = new JSONObject(jsonString);
				if (obj != null && !obj.equals("")) {
					String status = obj.getString("status");
					if (status.equals("1")) {
						wss = ok;
						return 1;
					} else if (status.equals("2001")) {
						wss = "商品信息错误！";
					} else if (status.equals("2002")) {
						wss = "用户信息错误！";
					} else if (status.equals("2003")) {
						wss = "提交参数错误！";
					} else if (status.equals("2004")) {
						wss = "已收藏过该团购！";
					} else if (status.equals("2005")) {
						wss = "不存在该团购！";
					} else {
						wss = "收藏失败！";
					}
					// Every non-"1" status ends here with 0 after its message is chosen.
					return 0;
				}
			}
			wss = "收藏失败！";
			return 0;
		} catch (HttpHostConnectException e) {
			wss = "网络忙！";
		} catch (JSONException e) {
			wss = "数据错误！";
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			wss = "服务器忙！";
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			wss = "服务器忙！";
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			wss = "网络不给力啊！";
			e.printStackTrace();
		} catch (IOException e) {
			wss = "网络不给力啊！";
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (pDialog.getWindow() != null) {
			pDialog.dismiss();
		}
		// Shown for both 0 and 1; the caller's ok text appears only on success.
		Toast.makeText(context, wss, Toast.LENGTH_LONG).show();
		super.onPostExecute(result);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog cancels the task, which skips onPostExecute and its toast.
		cancel(true);
	}
}
