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
 * Downloads source_uri to destination_uri, reporting progress, start, finish and interruption
 * through the handler to the listener in the task info.
 */
class DownloadFileAsyncTask extends AsyncTask<ServerTaskInfo, Integer, Boolean>{

	private static final String TAG = "OF";
	
	ServerTaskInfo mServerTaskInfo;
	
	/**
	 * Created when the task is constructed, so runnables posted from the background thread run on
	 * the constructing thread's looper.
	 */
	private Handler mHandler = new Handler();
	
	private Runnable downloadStarted = new Runnable() {
		@Override
		public void run() {
		
			// Posted from doInBackground, so mServerTaskInfo is already set when this runs.
			mServerTaskInfo.onDownloadStarted();
		
		}
	};
	
	private Runnable showDownloadOk = new Runnable() {
		
		@Override
		public void run() {
			mServerTaskInfo.onDownloadFinished();

		}
	};
	
	private Runnable showDownloadInterrupted = new Runnable() {
		@Override
		public void run() {
			
			mServerTaskInfo.onDownloadInterrupted();
				
			Toast.makeText(mServerTaskInfo.getActivity(), "Download of file '" + mServerTaskInfo.getDestinationName() + "' interrupted", 
							Toast.LENGTH_LONG).show();
		}
	};


	
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// A failed download also tells the listener it was interrupted; the user sees the warning
		// posted from doInBackground's catch.
		if(mServerTaskInfo.getProgressDialog() != null)mServerTaskInfo.getProgressDialog().dismiss();
		
		if(result){
			mHandler.post(showDownloadOk);
		}
		else{
			Log.e("OF", "  There was an error in DownloadFileAsyncTask");
			mHandler.post(showDownloadInterrupted);
		}
			

	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		// The interrupted toast uses mServerTaskInfo, which is null if the task was cancelled
		// before doInBackground assigned it: then there is nothing to dismiss or tell.
		if(mServerTaskInfo == null) return;
		if(mServerTaskInfo.getProgressDialog() != null)mServerTaskInfo.getProgressDialog().dismiss();
		
		mHandler.post(showDownloadInterrupted);

	}

	@Override
	protected Boolean doInBackground(ServerTaskInfo... params) {

		Log.v(TAG, "AsyncTask: doInBackground()");	

		if(params.length == 0){

			return false;
		}
		
		mServerTaskInfo = params[0];
		mServerTaskInfo.log("OF");

		mHandler.post(downloadStarted);
		HttpURLConnection uconn = null;
		BufferedInputStream input = null;
		OutputStream os = null;
		try {

			URL url = new URL(mServerTaskInfo.getSourceUri());

			String target_file_path = mServerTaskInfo.destination_uri;

			int buffer_size = 8192;
	
			uconn = (HttpURLConnection) url.openConnection();

			uconn.setConnectTimeout(20000);
			uconn.setReadTimeout(20000);
			uconn.setDoInput(true);

			uconn.connect();
			// Can be -1 when the server sends no length; no percentage is published then.
			int lengthOfFile = uconn.getContentLength();

			// Read from the connection above, so its timeouts also hold for the data.
			input = new BufferedInputStream(uconn.getInputStream(), buffer_size);

		    os = new FileOutputStream(target_file_path);

		    BufferedOutputStream output = new BufferedOutputStream(os, buffer_size);

		    
			int p = 0;

			byte data_buffer[] = new byte[buffer_size];
			
			long total = 0;
		    int count = -1;
		    
		    while ((count = input.read(data_buffer)) != -1 && !this.isCancelled()) {
		    	total += count;
		    	
		    	if(mServerTaskInfo.getProgressDialog() != null && lengthOfFile > 0){
		    		
		    		// 100L keeps the product in long range; e.g. 4096 of 8192 bytes gives 50.
		    		p = (int)(100L * total / lengthOfFile);
		    		
		    		if(p > 100)p = 100;
		    		
	    			final int progress = p;
	    			mHandler.post(new Runnable() {
						public void run() {
	    			mServerTaskInfo.getProgressDialog().setProgress(progress);
						}});
		    			
		    	}

		        output.write(data_buffer, 0, count);
		        
		        // Yields briefly per chunk so cancellation and UI updates get a chance to run.
		        Thread.sleep(1);
		    }
		    output.flush();
		    output.close();
		    input.close();
			
			uconn.disconnect();

			// A cancelled download returns false after streams close, leaving the partial file on
			// disk.
			if(this.isCancelled()){
				return false;
			}

		} catch (Exception e) {
			Log.e("OF", "error while downloading file: " + e);
		    e.printStackTrace();

			mHandler.post(new Runnable() {
		  		public void run() {
		  				// Every exception, including network and timeout errors, is reported as an
		  				// interrupted download.
		  				Utils.WarningDialog(mServerTaskInfo.getActivity(), R.string.error, R.string.table_download_interrupted, null);
		  		 }
		  	});

			return false;
		} finally {
			// An error leaves the streams and the connection open; after a normal end this does nothing.
			try { if (os != null) os.close(); } catch (IOException e) { }
			try { if (input != null) input.close(); } catch (IOException e) { }
			if (uconn != null) uconn.disconnect();
		}

		Log.i("OF", "DownloadFileAsyncTask():  Download OK");

		return true;
	}
	
	

}
