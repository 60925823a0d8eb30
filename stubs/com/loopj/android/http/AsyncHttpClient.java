// Stand-in for the android-async-http (com.loopj) library variant this app calls: an asynchronous
// HTTP client on top of Apache httpclient 4.0.x. Written for this project from the app's calls.
package com.loopj.android.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AsyncHttpClient {
	private static final int MAX_CONNECTIONS = 10;
	private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
	private static final int SOCKET_TIMEOUT_MS = 30 * 1000;
	private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

	private final DefaultHttpClient httpClient;
	private final Map<String, String> clientHeaders = new LinkedHashMap<String, String>();
	private final Map<Context, List<Future<?>>> requestMap =
			new WeakHashMap<Context, List<Future<?>>>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "AsyncHttpClient-" + THREAD_COUNT.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	/**
	 * Sets no retry handler and no gzip interceptors, so a failed exchange is reported at once and
	 * responses are neither requested nor inflated as gzip. The library's client retries failed
	 * requests and adds gzip handling.
	 */
	public AsyncHttpClient() {
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setTimeout(params, CONNECT_TIMEOUT_MS);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);

		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setCookieStore(CookieStore cookieStore) {
		httpClient.setCookieStore(cookieStore);
	}

	public void setUserAgent(String userAgent) {
		HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
	}

	/** Sets a header sent with every later request; a later value for the same name replaces it. */
	public void addHeader(String name, String value) {
		synchronized (clientHeaders) {
			clientHeaders.put(name, value);
		}
	}

	/** Cancels the unfinished requests started with this context; mayInterrupt also aborts their connections. */
	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		List<Future<?>> list;
		synchronized (requestMap) {
			list = requestMap.remove(context);
		}
		if (list == null) return;
		for (Future<?> f : list) {
			f.cancel(mayInterruptIfRunning);
		}
	}

	public void get(String url, AsyncHttpResponseHandler responseHandler) {
		sendRequest(null, new HttpGet(url), responseHandler);
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		post(null, url, params, responseHandler);
	}

	/** Sends a POST and returns it, so the caller may abort() it. */
	public HttpPost post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		HttpPost post = new HttpPost(url);
		if (params != null) {
			try {
				post.setEntity(params.getEntity());
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		sendRequest(context, post, responseHandler);
		return post;
	}

	private void sendRequest(Context context, final HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
		synchronized (clientHeaders) {
			for (Map.Entry<String, String> h : clientHeaders.entrySet()) {
				request.setHeader(h.getKey(), h.getValue());
			}
		}
		AsyncHttpRequest job = new AsyncHttpRequest(httpClient, request, responseHandler, mainHandler);
		FutureTask<Void> task = new FutureTask<Void>(job, null) {
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				boolean cancelled = super.cancel(mayInterruptIfRunning);
				if (cancelled && mayInterruptIfRunning) request.abort();
				return cancelled;
			}
		};
		job.setFuture(task);
		if (context != null) {
			synchronized (requestMap) {
				List<Future<?>> list = requestMap.get(context);
				if (list == null) {
					list = new ArrayList<Future<?>>();
					requestMap.put(context, list);
				}
				for (Iterator<Future<?>> it = list.iterator(); it.hasNext();) {
					if (it.next().isDone()) it.remove();
				}
				list.add(task);
			}
		}
		executor.execute(task);
	}
}
