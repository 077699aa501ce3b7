package com.yy.gamesdk.payment;

import android.app.Activity;

import carrier.billing.CarrierBilling;

// Pays through the carrier's billing (charged to the phone bill) and reports the result to PayManager.
public class PayIAP {
	public void init(Activity activity) {
		CarrierBilling.init(activity);
	}

	public void payWithData(Activity activity, String paycode, String extData) {
		CarrierBilling.pay(paycode, extData, new CarrierBilling.Callback() {
			@Override
			public void onResult(int code) {
				PayManager.getInstance().onPayResult(code == CarrierBilling.PAID ? 0 : code);
			}
		});
	}
}
