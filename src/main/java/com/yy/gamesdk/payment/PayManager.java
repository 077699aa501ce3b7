/*
 * Keeps one lazily created instance that owns the named payments and the listeners waiting for a
 * pay result. init registers the carrier billing payment under "IAP", and registPayment
 * initialises it only if init ran before, since the lookup otherwise gives null. onPayResult
 * copies the listener list under the lock and calls each listener outside it, so a listener may
 * add or remove listeners while it is being notified. A listener added twice is kept once.
 */
package com.yy.gamesdk.payment;

import android.app.Activity;
import android.webkit.WebView;

import com.yy.gamesdk.utils.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayManager {
	public interface PayListener {
		void onPayResult(int errorCode);
	}

	private static final Singleton<PayManager> gDefault = new Singleton<PayManager>() {
		@Override
		protected PayManager create() {
			return new PayManager();
		}
	};

	private final Map<String, Object> mPayments = new HashMap<String, Object>();
	private final List<PayListener> mListeners = new ArrayList<PayListener>();

	public static PayManager getInstance() {
		return gDefault.get();
	}

	// the payments the pay page may call
	public void init(Activity activity) {
		mPayments.put("IAP", new PayIAP());
	}

	public Object getPayment(String name) {
		return mPayments.get(name);
	}

	public void registPayment(Activity activity, WebView webView) {
		PayIAP payIap = (PayIAP) getPayment("IAP");
		if (payIap != null) {
			payIap.init(activity);
		}
	}

	public synchronized void addListener(PayListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized void removeListenner(PayListener listener) {
		mListeners.remove(listener);
	}

	// a payment's result, 0 = paid
	public void onPayResult(int errorCode) {
		List<PayListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<PayListener>(mListeners);
		}
		for (PayListener listener : listeners) {
			listener.onPayResult(errorCode);
		}
	}
}
