/*
 * Sends one request carrying the app id through the shared request queue, so Netroid.init must
 * have run first. It then compares the versionCode in the JSON answer with the installed
 * package's. A newer version with a non-empty url opens a dialog whose buttons report UPDATE_NOW
 * with the url or NOT_UPDATE_NOW. Otherwise the listener hears NO_NEW_VERSION, or NETWORK_ERROR
 * with the error message.
 */
package com.yy.gamesdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.UrlBuilder;

import org.json.JSONObject;

// Asks the update server whether the app has a version newer than the installed one, and offers it.
public class UpdateHelp {
	private static final String TAG = "UpdateHelp";
	private static final String UPDATE_URL = "http://update.gameservice.example/client/checkUpdate.do";

	private final Activity mActivity;
	private final String mAppId;
	private final UpdateListener mListener;

	public UpdateHelp(Activity activity, String appId, UpdateListener listener) {
		mActivity = activity;
		mAppId = appId;
		mListener = listener;
	}

	public void update() {
		String url = new UrlBuilder(UPDATE_URL).add("appId", mAppId).Build();
		Netroid.addRequest(new JsonObjectRequest(url, null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				// optInt and optString give 0 and "" for missing keys, so an answer without them
				// ends as NO_NEW_VERSION. For example, versionCode 7 against an installed 7 is not
				// newer.
				int newest = response.optInt("versionCode");
				String downloadUrl = response.optString("url");
				if (newest > installedVersion() && downloadUrl.length() > 0) {
					offer(downloadUrl);
				} else {
					mListener.onUpdateComplete(UpdateErrorCode.NO_NEW_VERSION, "");
				}
			}

			@Override
			public void onError(NetroidError error) {
				Log.e(TAG, "update check failed: " + error.getMessage());
				mListener.onUpdateComplete(UpdateErrorCode.NETWORK_ERROR, error.getMessage());
			}
		}));
	}

	private int installedVersion() {
		try {
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// With no package info the installed version counts as 0, so any positive versionCode
			// that comes with a url is offered.
			return 0;
		}
	}

	private void offer(final String downloadUrl) {
		// setCancelable(false) stops back from dismissing the dialog, so once it is shown the
		// listener hears one of the two button results.
		new AlertDialog.Builder(mActivity)
				.setMessage(string("yy_common_has_upgrade"))
				.setCancelable(false)
				.setPositiveButton(string("yy_update_now"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
						mListener.onUpdateComplete(UpdateErrorCode.UPDATE_NOW, downloadUrl);
					}
				})
				.setNegativeButton(string("yy_not_update_now"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onUpdateComplete(UpdateErrorCode.NOT_UPDATE_NOW, "");
					}
				})
				.show();
	}

	private String string(String name) {
		return mActivity.getString(mActivity.getResources().getIdentifier(name, "string", mActivity.getPackageName()));
	}
}
