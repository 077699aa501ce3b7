// Stand-in for the analytics service's client library: told when a flush has sent what was queued.
package com.yy.sdk.report.interf;

public interface FlushCallback {
	void onFlushEnd();
}
