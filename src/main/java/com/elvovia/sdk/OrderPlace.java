/*
 * Starts the native screens behind the plugin's openUrl, scan and scanDecode: a URL page in
 * OrderActivity, or ScannerActivity looked up by name. Each screen is started for a result under
 * its own request code, with any options passed as a JSON string extra.
 */
package com.elvovia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.elvovia.sdk.activity.OrderActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPlace {
	/**
	 * These values must stay equal to those in ElvoviaSdk and its requestCodes list.
	 */
	public static final int REQUEST_CODE_OPEN_URL = 10001;
	public static final int REQUEST_CODE_SCAN = 10002;
	public static final int REQUEST_CODE_SCAN_DECODE = 10003;
	private static String TAG = "SdkOrderPlaceCordova";

	public static void openUrl(Context context, String url, JSONObject options) {
		Intent intent = new Intent(context, OrderActivity.class);
		intent.putExtra("url", url);

		try {
			// A missing target key makes get throw JSONException, which is printed. The code then
			// falls through to OrderActivity, as it does for any target other than "_system".
			String target = options != null ? (String) options.get("target") : null;
			if (target != null) {
				switch (target) {
					// "_system" hands the URL to whatever app handles ACTION_VIEW and returns
					// without starting anything for a result.
					case "_system":
						Intent viewIntent = new Intent();
						viewIntent.setAction(Intent.ACTION_VIEW);
						Uri contentUrl = Uri.parse(url);
						viewIntent.setData(contentUrl);
						context.startActivity(viewIntent);
						return;
					default:
						break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 跳转到 OrderActivity
		if (options != null) {
			intent.putExtra("options", options.toString());
		}
		// Needs an Activity context; any other context fails the cast, and the failure is only
		// logged.
		try {
			((Activity) context).startActivityForResult(intent, REQUEST_CODE_OPEN_URL);
		} catch (Exception e) {
			Log.e(TAG, "error in openUrl try Casting Context to Activity, then startActivityForResult: ", e);
		}
	}

	public static void scan(Context context, JSONObject options) {
		Class<?> cls;
		try {
			// Looked up by name, so when the class can't be loaded the method prints a message and
			// starts nothing.
			cls = Class.forName("com.elvovia.sdk.activity.ScannerActivity");
		} catch (ClassNotFoundException ex) {
			System.err.println("missing scan module");
			return;
		}
		// 跳转到 ScannerActivity
		Intent intent = new Intent(context, cls);
		if (options != null) {
			intent.putExtra("options", options.toString());
		}
		try {
			((Activity) context).startActivityForResult(intent, REQUEST_CODE_SCAN);
		} catch (Exception e) {
			Log.e(TAG, "error in scan try Casting Context to Activity, then startActivityForResult: ", e);
		}
	}
	public static void scanDecode(Context context, JSONObject options) {
		Class<?> cls;
		try {
			cls = Class.forName("com.elvovia.sdk.activity.ScannerActivity");
		} catch (ClassNotFoundException ex) {
			System.err.println("missing scan module");
			return;
		}
		// 跳转到 ScannerActivity
		Intent intent = new Intent(context, cls);
		// Marks decode mode. The result under REQUEST_CODE_SCAN_DECODE carries the text in the
		// "scanDecode" extra, which ElvoviaSdk reads.
		intent.putExtra("ModeScanDecode",true);
		if (options != null) {
			intent.putExtra("options", options.toString());
		}
		try {
			((Activity) context).startActivityForResult(intent, REQUEST_CODE_SCAN_DECODE);
		} catch (Exception e) {
			Log.e(TAG, "error in scan try Casting Context to Activity, then startActivityForResult: ", e);
		}
	}
}
