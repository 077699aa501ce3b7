// Stand-in for the account (sign-in) service's client library: how a call's result is handed back.
package com.yy.udbsdk;

import android.os.Bundle;

public interface UIListener {
	void onDone(Bundle data);

	void onError(UIError err);

	void onCancel();
}
