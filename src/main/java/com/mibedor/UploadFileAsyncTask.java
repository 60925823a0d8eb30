package com.mibedor;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one transfer from source_uri to destination_uri; only the first ServerTaskInfo passed to
 * execute is used, and callbacks are posted through a Handler built on the thread that constructs
 * the task.
 */
class UploadFileAsyncTask extends AsyncTask<ServerTaskInfo, Integer, Boolean> {
	ServerTaskInfo mServerTaskInfo;
	private Handler mHandler = new Handler();
	
	private Runnable uploadStarted= new Runnable(){
	    public void run() {
	    	mServerTaskInfo.onUploadStarted();
	    }
	};
	
	private Runnable showUploadOk = new Runnable(){
	    public void run() {
	    	mServerTaskInfo.onUploadFinished();
	    }
	};	
	
	private Runnable showUploadInterrupted = new Runnable(){
	    public void run() {
	    	mServerTaskInfo.onUploadInterrupted();
	    	Toast.makeText(mServerTaskInfo.getActivity(), "Upload of file '" + mServerTaskInfo.getDestinationName() + "' interrupted", Toast.LENGTH_SHORT).show();		    	
	    }
	};	
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		if (mServerTaskInfo.getProgressDialog() != null) {
			mServerTaskInfo.getProgressDialog().dismiss();
		}
		
		if (result == true) {
			mHandler.post(showUploadOk);   
		} else {
			Log.e("OF", "  There was an error in UploadFileAsyncTask");
			mHandler.post(showUploadInterrupted);
		}
		
	}
	
	/**
	 * Dismisses the dialog and notifies the listener; onPostExecute is not called after a cancel.
	 */
	protected void onCancelled () {
		super.onCancelled();
		// Cancelled before doInBackground assigned the task info: there is nothing to dismiss or tell.
		if (mServerTaskInfo == null) return;
		if (mServerTaskInfo.getProgressDialog() != null) {
			mServerTaskInfo.getProgressDialog().dismiss();
		}
		mHandler.post(showUploadInterrupted);
	}


	@Override
	protected Boolean doInBackground(ServerTaskInfo... params) {
		Log.v("OF", "AsyncTask: doInBackground()");
		// No task info means nothing to transfer, so the result is false.
		if (params.length == 0) {
			return false;
		} else {
			mServerTaskInfo = params[0];
			mServerTaskInfo.log("OF");
		}
		// mServerTaskInfo is assigned just above, before any posted Runnable reads it.
		mHandler.post(uploadStarted);
		
	    HttpURLConnection uconn = null;
	    BufferedInputStream input = null;
	    OutputStream output = null;
	    try {
	    	URL url = new URL(mServerTaskInfo.getSourceUri());
	 
	        //connection
	        uconn = (HttpURLConnection) url.openConnection();
	        uconn.setConnectTimeout(20 * 1000);
	        uconn.setReadTimeout(20 * 1000);
	        uconn.setDoInput(true);
	        uconn.connect();
	 
	        int lengthOfFile = uconn.getContentLength();
	 
	        //reading the content, from the connection above so its timeouts also hold for the data
	        input = new BufferedInputStream(uconn.getInputStream(), 8192);
            output = new BufferedOutputStream(new FileOutputStream(mServerTaskInfo.destination_uri), 8192);
	 
	        byte data[] = new byte[8192];
	        long total = 0;
	        int count;
	        
	        //downloading and updating the progressDialog
	        while ((count = input.read(data)) != -1) {
	            total += count;
	            if (mServerTaskInfo.getProgressDialog() != null && lengthOfFile > 0) {
					// Scales bytes read to a percent, e.g. 4096 of 16384 gives 25. The length is
					// -1 when the server sends no size, and then no percent is published.
					int p = (int)((total * 100) / lengthOfFile);
					// Capped because more bytes can arrive than the reported length.
					if (p > 100)
						p = 100;
		            // Copied to a final local so the posted Runnable can capture it.
		            final int progress = p;
					
					mHandler.post(new Runnable() {
						public void run() {
							mServerTaskInfo.getProgressDialog().setProgress(progress);
						}
					}); 
	            }
	 
	            output.write(data, 0, count);
                Thread.sleep(1);    
	        }
            output.flush();
            output.close();
            input.close();
            uconn.disconnect();	 
	    } catch (Exception e) {
	    	Log.e("OF", "error while downloading file: " + e);
	    	e.printStackTrace();
	        // Any failure, including timeouts, makes the result false, so onPostExecute tells the
	        // listener the upload was interrupted.
	        return false;
	    } finally {
	        // An error leaves the streams and the connection open; after a normal end this does nothing.
	        try { if (output != null) output.close(); } catch (IOException e) { }
	        try { if (input != null) input.close(); } catch (IOException e) { }
	        if (uconn != null) uconn.disconnect();
	    }
	    Log.i("OF", "UploadFileAsyncTask():  Upload OK");
		return true;
	}

}
