/*
 * Records details of each HTTP response passing through an Apache HttpClient redirect check, so
 * callers can read them after a request ends. getRedirectHandler returns an anonymous
 * RedirectHandler. Its isRedirectRequested logs the headers and stores the Set-Cookie value,
 * status code and reason phrase through fetchLastValuesFromHttpResponse, then answers with
 * Utils.isHttpStatusCodeRedirect on that status. If the client then calls getLocationURI, the URI
 * is resolved by a DefaultRedirectHandler; when the stored status counts as a redirect, that URI
 * and the raw Location header are kept. The getters read this shared state, and reset clears it
 * between requests.
 */
package com.mibedor;

import android.util.Log;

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

public class CustomRedirectHandler
{
	private static final String TAG = "OF";
	/**
	 * Only a response carrying Set-Cookie replaces this value, and reset() leaves it alone, so it
	 * stays null until the first such response.
	 */
	private String mLastCookie;
	private String mLastRedirectLocationString;
	private String mLastRedirectURIString;
	private String mLastResponseContentString;
	private String mLastReasonPhrase;
	private int mLastStatusCode;
	
	public CustomRedirectHandler()
	{
		reset();
	}
	
	/**
	 * Clears every recorded value except mLastCookie, so a session cookie survives from one
	 * request to the next.
	 */
	public void reset()
	{
		mLastRedirectURIString = "";
		mLastResponseContentString = "";
		mLastRedirectLocationString = "";
		mLastStatusCode = 0;
		mLastReasonPhrase = "";
	}
	
	/**
	 * Overrides the last redirect URI.
	 * @param uri_string
	 */
	public void setLastRedirectURIString(String uri_string)
	{
		mLastRedirectURIString = uri_string;
	}

	/**
	 * Builds a RedirectHandler that logs the responses and records the last status code,
	 * cookie and redirect location.
	 * @return the redirect handler
	 */
	public RedirectHandler getRedirectHandler()
	{
		RedirectHandler rh = new RedirectHandler()
		{
			@Override
			public boolean isRedirectRequested(HttpResponse response,
					HttpContext context)
			{
				Log.e(TAG, "CRH ----------------- isRedirectRequested() -----------------");
				int status_code = response.getStatusLine().getStatusCode();
				String reason = response.getStatusLine().getReasonPhrase();
				Log.i(TAG, "Server response Status code + Reason phrase = "+status_code+": "+reason);
				Log.i(TAG, "Redirect! All Headers:");
				Header[] headers = response.getAllHeaders();
				for(Header h: headers)
					Log.d(TAG,"  "+h.getName()+" = "+h.getValue());
				
				// Must run before the redirect test below, because getLocationURI decides from the
				// mLastStatusCode stored here; the client calls it next only when this method
				// returns true.
				fetchLastValuesFromHttpResponse(response);
				return Utils.isHttpStatusCodeRedirect(status_code);

			}
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException
			{
				Log.e(TAG, "CRH ----------------- getLocationURI() -----------------");
				Log.i(TAG, "Server response Redirect.getLocationURI(), All Headers:");
				Header[] headers = response.getAllHeaders();
				for(Header h: headers)
					Log.d(TAG,"  "+h.getName()+" = "+h.getValue());
				
				DefaultRedirectHandler drh = new DefaultRedirectHandler();
				// The default handler resolves the Location header against the request target; if
				// it throws a ProtocolException, the exception passes straight out of this method.
				URI uri = drh.getLocationURI(response, context);
				String full_path = uri.toString();
				Log.i(TAG, "DefaultRedirectHandler.getLocationURI() = "+full_path);
				// Tests the status stored by isRedirectRequested rather than reading this
				// response, so that call must already have run for the same response.
				if(Utils.isHttpStatusCodeRedirect(mLastStatusCode))
				{
					mLastRedirectURIString = full_path;
					// The header value is stored as sent, which may be relative, while
					// mLastRedirectURIString holds the resolved absolute form.
					Header locationHeader = response.getFirstHeader("location");
					if (locationHeader != null)
						mLastRedirectLocationString = locationHeader.getValue();
				}
				return uri;
			}
		};
		return rh;
	}

	public String getLastCookie()
	{
		return mLastCookie;
	}
	
	public String getLastResponseContentString()
	{
		return mLastResponseContentString;
	}
	
	public String getLastRedirectURI()
	{    return mLastRedirectURIString;	}
	
	public String getLastRedirectLocationString()
	{
		return mLastRedirectLocationString;	
	}

	public int getLastStatusCode()
	{
		return mLastStatusCode;
	}
	
	public String getLastReasonPhrase()
	{
		return mLastReasonPhrase;
	}
	
	private void fetchLastValuesFromHttpResponse(HttpResponse response)
	{
		
		// Cookie handling - done regardless of the status code
		Header h = response.getFirstHeader("Set-Cookie"); 
		if(h!=null)
		{
			mLastCookie = h.getValue();
		}
		Log.e(TAG, " Latest Cookie set = "+(mLastCookie != null));		
		// fetch the status code and descriptive phrase (like "OK")
		mLastStatusCode = response.getStatusLine().getStatusCode();
		mLastReasonPhrase = response.getStatusLine().getReasonPhrase();
		Log.i(TAG, "Server response Status code + Reason phrase = "+mLastStatusCode+": "+mLastReasonPhrase);
		
		Log.v(TAG, " --- Server response Content toString ---\n"+mLastResponseContentString);
	}
	
	/**
	 * Reads the stream line by line and appends the platform separator after every line, the last
	 * one included, so "a\nb" becomes "a\nb\n" where the separator is "\n"; on an IOException it
	 * prints the trace and returns what was read so far.
	 */
	private StringBuilder inputStreamToString(InputStream is)
	{

		StringBuilder total = new StringBuilder();
		String line;
		String lineSeparator = System.getProperty("line.separator");
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	    try
	    {
			while ((line = rd.readLine()) != null)
				total.append(line + lineSeparator);
		}
	    catch (IOException e)
	    {
			e.printStackTrace();
		}
	    return total;

	}

}
