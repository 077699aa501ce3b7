// Stand-in for the carrier billing (pay by phone bill) SDK: nothing is charged. It answers NOT_PAID
// unless a test's own call to setPaid(true) says otherwise, and NOT_INITIALISED before init.
package carrier.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class CarrierBilling {
	public static final int PAID = 0;
	public static final int NOT_PAID = 1;
	public static final int NOT_INITIALISED = 2;

	private static final String TAG = "CarrierBilling";
	private static boolean sPaid = false;
	private static Context sContext;

	public interface Callback {
		void onResult(int code);
	}

	/** For tests only: whether the next payments go through. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static void pay(String paycode, String extData, final Callback callback) {
		final int code = sContext == null ? NOT_INITIALISED : (sPaid ? PAID : NOT_PAID);
		Log.i(TAG, "pay " + paycode + " (" + extData + ") -> " + code);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(code);
			}
		});
	}
}
