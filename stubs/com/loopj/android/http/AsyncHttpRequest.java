// Stand-in for the android-async-http (com.loopj) library variant this app calls: one request
// run on AsyncHttpClient's executor. Written for this project from the app's calls.
package com.loopj.android.http;

import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class AsyncHttpRequest implements Runnable {
	private final HttpClient client;
	private final HttpUriRequest request;
	private final AsyncHttpResponseHandler responseHandler;
	private final Handler mainHandler;
	private volatile Future<?> future;

	AsyncHttpRequest(HttpClient client, HttpUriRequest request, AsyncHttpResponseHandler responseHandler,
			Handler mainHandler) {
		this.client = client;
		this.request = request;
		this.responseHandler = responseHandler;
		this.mainHandler = mainHandler;
	}

	void setFuture(Future<?> future) {
		this.future = future;
	}

	boolean isCancelled() {
		Future<?> f = future;
		return f != null && f.isCancelled();
	}

	/**
	 * Tries the request once and gives the handler only a success or a failure. The library's
	 * request also reports start and finish to its handler and retries failed exchanges.
	 */
	@Override
	public void run() {
		if (isCancelled()) return;
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
			int status = response.getStatusLine().getStatusCode();
			if (status < 300) {
				deliver(true, null, body);
			} else {
				deliver(false, new HttpResponseException(status, response.getStatusLine().getReasonPhrase()), body);
			}
		} catch (IOException | RuntimeException e) {
			deliver(false, e, e.getMessage());
		}
	}

	private void deliver(final boolean success, final Throwable error, final String content) {
		if (responseHandler == null || isCancelled() || Thread.currentThread().isInterrupted()) return;
		mainHandler.post(() -> {
			if (isCancelled()) return;
			if (success) {
				responseHandler.onSuccess(content, this);
			} else {
				responseHandler.onFailure(error, content, this);
			}
		});
	}
}
