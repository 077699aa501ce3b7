/*
 * Keeps one process-wide request queue with four worker threads. init creates and starts it once,
 * later calls do nothing, and addRequest expects init to have run first.
 */
package com.yy.gamesdk.net;

import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;

public class Netroid {
	private static final int THREAD_POOL_SIZE = 4;

	private static RequestQueue sRequestQueue;

	public static synchronized void init() {
		if (sRequestQueue == null) {
			sRequestQueue = new RequestQueue(THREAD_POOL_SIZE);
			sRequestQueue.start();
		}
	}

	public static synchronized void addRequest(Request<?> request) {
		sRequestQueue.add(request);
	}
}
