/*
 * Turns an order into a pay page URL and opens it in the SDK's web screen. The game id and pay
 * token come from UdbManager and the rest from the PayInfo fields. They are added in a fixed order
 * that UrlBuilder keeps, so the game id key stays first in the query. With debug on, the full URL
 * is logged under the Pay tag.
 */
package com.yy.gamesdk.payment;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.yy.gamesdk.PayInfo;
import com.yy.gamesdk.act.YYGPayWeb;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

public class Pay {
	private static final String TAG = "Pay";
	private static final String PAY_URL = "http://pay.gameservice.example/pay.do";

	private boolean mDebug = false;

	public void SetDebug(boolean debug) {
		mDebug = debug;
	}

	// opens the pay page for the order
	public void pay(PayInfo info) {
		UrlBuilder urlBuilder = new UrlBuilder(PAY_URL);
		urlBuilder.add(PayInfo.GAMEID, UdbManager.getInstance().getGameId());
		urlBuilder.add(PayInfo.TOKEN, UdbManager.getInstance().getPayToken());
		urlBuilder.add(PayInfo.PRICE, String.valueOf(info.getPrice()));
		urlBuilder.add(PayInfo.SERVERID, info.getServerId());
		urlBuilder.add(PayInfo.ROLEID, info.getRoleId());
		urlBuilder.add(PayInfo.ITEMID, info.getProductId());
		urlBuilder.add(PayInfo.ITEMNAME, info.getProductName());
		urlBuilder.add(PayInfo.ITEMNUM, String.valueOf(info.getProductCount()));
		urlBuilder.add(PayInfo.CPARAM, info.getExtData());
		urlBuilder.add(PayInfo.AMOUNT, String.valueOf(info.getAmount()));
		urlBuilder.add(PayInfo.NICKNAME, info.getRoleName());
		String url = urlBuilder.Build();
		if (mDebug) {
			Log.i(TAG, "pay url: " + url);
		}

		Context context = util.getGlobalApplicationContext();
		Intent intent = new Intent(context, YYGPayWeb.class);
		intent.putExtra("pay_url", url);
		// The context is the Application and not an Activity, and starting an activity from a
		// non-activity context needs the new-task flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
