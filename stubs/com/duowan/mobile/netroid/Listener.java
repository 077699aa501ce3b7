// Stand-in for the Netroid HTTP library (not served by any registry): the callbacks of a request,
// called on the main thread.
package com.duowan.mobile.netroid;

public abstract class Listener<T> {
	public abstract void onSuccess(T response);

	public void onError(NetroidError error) {
	}

	public void onCancel() {
	}
}
