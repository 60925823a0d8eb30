// Stand-in for the android-async-http (com.loopj) library variant this app calls: the response
// callback type of AsyncHttpClient. Written for this project from the app's calls.
package com.loopj.android.http;

/**
 * Receives the outcome of a request on the main thread. Subclasses override what they need.
 */
public class AsyncHttpResponseHandler {

	/** Status below 300: the body decoded as text (UTF-8 unless declared otherwise), or null without a body. */
	public void onSuccess(String response, AsyncHttpRequest request) {
	}

	/** Status 300 or above (error is an HttpResponseException, content the body) or a failed exchange. */
	public void onFailure(Throwable error, String content, AsyncHttpRequest request) {
	}
}
