// Stand-in for the Netroid HTTP library: runs requests with HttpURLConnection on worker threads and
// delivers their results on the main thread.
package com.duowan.mobile.netroid;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
	private static final int TIMEOUT_MS = 10000;

	private final int mThreadCount;
	private ExecutorService mExecutor;

	public RequestQueue(int threadCount) {
		mThreadCount = threadCount;
	}

	public void start() {
		mExecutor = Executors.newFixedThreadPool(mThreadCount);
	}

	public <T> void add(final Request<T> request) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				perform(request);
			}
		});
	}

	private <T> void perform(final Request<T> request) {
		final Listener<T> listener = request.getListener();
		try {
			NetworkResponse response = execute(request);
			if (response.statusCode < 200 || response.statusCode > 299) {
				deliverError(listener, new NetroidError(response));
				return;
			}
			final T result = request.parseResponse(response);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(result);
				}
			});
		} catch (Exception e) {
			deliverError(listener, new NetroidError(e.toString()));
		}
	}

	private static NetworkResponse execute(Request<?> request) throws IOException, AuthFailureError {
		HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setUseCaches(false);
			byte[] body = request.getBody();
			if (request.getMethod() == Request.POST || body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", request.getBodyContentType());
				OutputStream out = conn.getOutputStream();
				out.write(body != null ? body : new byte[0]);
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					data.write(buffer, 0, n);
				}
				in.close();
			}
			return new NetworkResponse(status, data.toByteArray());
		} finally {
			conn.disconnect();
		}
	}

	private static <T> void deliverError(final Listener<T> listener, final NetroidError error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(error);
			}
		});
	}
}
