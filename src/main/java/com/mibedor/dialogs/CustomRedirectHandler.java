package com.mibedor.dialogs;

import android.util.Log;

import com.mibedor.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * CustomRedirectHandler class
 *
 * This class wraps a RedirectHandler to remember the last location 
 * we were redirected to (or left on).
 * 
 */

public class CustomRedirectHandler {

	private static final String TAG = "OF";

	// All only contents AFTER redirection, that is at destination
	private String mLastCookie;
	private String mLastRedirectURIString;
	private String mLastResponseContentString;
	private String mLastRedirectLocationString;
	private int mLastStatusCode;
	private String mLastReasonPhrase;

	public CustomRedirectHandler() {
		reset();
	}

	/**
	 * The cookie is left out of the reset, so a cookie from an earlier request survives reset()
	 * until a new Set-Cookie header replaces it.
	 */
	public void reset(){

		mLastRedirectURIString = ""; 
		mLastResponseContentString = "";
		mLastRedirectLocationString = "";
		mLastStatusCode = 0; 	// ok
		mLastReasonPhrase = "";

	}

	// Called from outside this class
	public void setLastRedirectURIString(String uri_string){
		mLastRedirectURIString = uri_string;

	}

	public RedirectHandler getRedirectHandler(){

		RedirectHandler rh = new RedirectHandler() {

			public boolean isRedirectRequested (HttpResponse response, HttpContext context){

				Log.e(TAG, "CRH ----------------- isRedirectRequested() -----------------");

				int status_code = response.getStatusLine().getStatusCode();
				String reason = response.getStatusLine().getReasonPhrase();
				Log.i(TAG, "Server response Status code + Reason phrase = " + status_code + ": " + reason);


				// -------------------- All headers --------------------
				Log.i(TAG, "Redirect! All Headers:");
				Header[] headers = response.getAllHeaders();
				for (Header h : headers) {
					// Cookie values are masked so session data does not reach the log.
					Log.d(TAG, "  " + h.getName() + " = " + ("Set-Cookie".equalsIgnoreCase(h.getName()) ? "<hidden>" : h.getValue()));
				}
				// -------------------- All headers --------------------

				// We here extract all data from the response
				fetchLastValuesFromHttpResponse(response);

				// Reports a redirect only for redirect status codes; the values recorded above
				// stay in place either way, so the getters hold the final destination's status
				// even when no redirect follows.
				return Utils.isHttpStatusCodeRedirect(status_code);
			}

			public URI getLocationURI ( HttpResponse response, HttpContext context )
					throws ProtocolException {

				Log.e(TAG, "CRH ----------------- getLocationURI() -----------------");

				// -------------------- All headers --------------------
				Log.i(TAG, "Server response Redirect.getLocationURI(), All Headers:");
				Header[] headers = response.getAllHeaders();
				for (Header h : headers) {
					Log.d(TAG, "  " + h.getName() + " = " + ("Set-Cookie".equalsIgnoreCase(h.getName()) ? "<hidden>" : h.getValue()));
				}
				// -------------------- All headers --------------------

				// ----- We get the redirection path -----
				DefaultRedirectHandler drh = new DefaultRedirectHandler ();
				// Location resolution is delegated to the default handler; it throws
				// ProtocolException when the header is missing or malformed, and nothing is
				// recorded then.
				URI uri = drh.getLocationURI( response, context );
				String full_path = uri.toString();     // this is the full path, with domain

				Log.i(TAG, "DefaultRedirectHandler.getLocationURI() = " + full_path);

				// Only record the location when the last status code was a redirect
				if( Utils.isHttpStatusCodeRedirect(mLastStatusCode) ){
					mLastRedirectURIString = full_path;

					// Raw Location header value, possibly relative, unlike full_path above, which
					// DefaultRedirectHandler has resolved to an absolute URI.
					Header locationHeader = response.getFirstHeader("location");
					if (locationHeader != null) {
						mLastRedirectLocationString = locationHeader.getValue();
					}

				}

				return uri; 
			}

		};

		return rh;

	}


	// -------------------------------------
	// Getters to fetch latest data from the HTTP Response
	// -------------------------------------
	public String getLastCookie() { return mLastCookie; }
	public String getLastResponseContentString() { return mLastResponseContentString; }
	public String getLastRedirectURI() { return mLastRedirectURIString; } 
	public String getLastRedirectLocationString() { return mLastRedirectLocationString; } 
	public int    getLastStatusCode() { return mLastStatusCode; }
	public String getLastReasonPhrase() { return mLastReasonPhrase; }



	// ------------------------------------------------
	// The Brain of this class
	// ------------------------------------------------
	private void fetchLastValuesFromHttpResponse(HttpResponse response){

		// extract the cookie
		Header h = response.getFirstHeader ("Set-Cookie");
		// Only the first Set-Cookie header is kept. A response without one keeps the previous
		// cookie rather than clearing it.
		if(h!=null) mLastCookie = h.getValue();
		Log.e(TAG, " Latest Cookie = " + (mLastCookie != null ? "<set>" : "null"));

		// extract status code and reason phrase
		mLastStatusCode   = response.getStatusLine().getStatusCode();
		mLastReasonPhrase = response.getStatusLine().getReasonPhrase();
		Log.i(TAG, "Server response Status code + Reason phrase = " + mLastStatusCode + ": " + mLastReasonPhrase);

		// The content string is never filled from the response here, so this logs whatever reset()
		// or an earlier assignment left in it.
		Log.v(TAG, " --- Server response Content toString ---" + "\n" + mLastResponseContentString);

	}

	// -------------------------------------
	// Reads the whole stream into a StringBuilder
	// -------------------------------------
	private StringBuilder inputStreamToString(InputStream is) {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		String lineSeparator = System.getProperty("line.separator");
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		try {
			while ((line = rd.readLine()) != null) { 
				// Every line, the last included, gets the platform separator appended, so the
				// result always ends with one when the stream is non-empty.
				total.append(line + lineSeparator); 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Return full string, from Beginning to End
		return total;
	}




};
