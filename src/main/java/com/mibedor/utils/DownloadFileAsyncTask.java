/*
 * Copies the bytes at a URL into a local file on an AsyncTask worker thread and reports through
 * the ServerTaskInfo given to execute. doInBackground stores that object in mServerTaskInfo, posts
 * the started callback, streams 8192-byte chunks and posts percent progress to its dialog. A
 * returned Boolean drives onPostExecute and a cancel drives onCancelled; both dismiss the dialog
 * and post the finished or interrupted callback. Every runnable goes through mHandler, so it runs
 * on the thread that built the task.
 */
package com.mibedor.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mibedor.R;
import com.mibedor.ServerTaskInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class DownloadFileAsyncTask extends AsyncTask<ServerTaskInfo, Integer, Boolean>
{
    private static final String TAG = "OF";
    /**
     * Null until doInBackground runs; a cancel before then reaches onCancelled with it still null,
     * which is why each runnable checks it.
     */
    ServerTaskInfo mServerTaskInfo;
    /**
     * Handler() binds to the looper of the constructing thread; in UtilsDownload that is the
     * thread calling DownloadFileFromUrl, so runnables posted from the worker run there.
     */
    private Handler mHandler = new Handler();
    
    private Runnable downloadStarted = new Runnable(){
        @Override
        public void run()
        {
            if (mServerTaskInfo != null)
            {
                mServerTaskInfo.onDownloadStarted();
            }
        }
    };
    
    private Runnable showDownloadOk = new Runnable(){
        @Override
        public void run()
        {
            if (mServerTaskInfo != null)
            {
                mServerTaskInfo.onDownloadFinished();
            }
        }
    };
    
    /**
     * Shared by a false result and by a cancel; the long toast uses the activity as context and
     * names the destination.
     */
    private Runnable showDownloadInterrupted = new Runnable(){
        @Override
        public void run()
        {
            if (mServerTaskInfo != null)
            {
                mServerTaskInfo.onDownloadInterrupted();
                Toast.makeText(mServerTaskInfo.getActivity(), "Download of file '" + mServerTaskInfo.getDestinationName() + "' interrupted", Toast.LENGTH_LONG).show();
            }
        }
    };
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
    
    /*
     * After completing background task Dismiss the progress dialog
     */
    @Override
    protected void onPostExecute(Boolean download_ok)
    {
        // dismiss the dialog after the file was downloaded
        super.onPostExecute(download_ok);
        // The dialog is dismissed right away, before the posted callback runs later on the
        // handler's thread.
        if (mServerTaskInfo.getProgressDialog() != null)
        {
            mServerTaskInfo.getProgressDialog().dismiss();
        }
        // A false result tells the listener the download was interrupted, as onCancelled does
        // for a cancel.
        if (download_ok)
        {
            
            mHandler.post(showDownloadOk);
        }
        else
        {
            Log.e(TAG, "  There was an error in DownloadFileAsyncTask");
            mHandler.post(showDownloadInterrupted);
        }
    }
    
    /**
     * AsyncTask calls this instead of onPostExecute once cancel(true) from the dialog has been
     * called, whatever doInBackground returned.
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        
        if (mServerTaskInfo!= null && mServerTaskInfo.getProgressDialog() != null)
        {
            mServerTaskInfo.getProgressDialog().dismiss();
        }
        mHandler.post(showDownloadInterrupted);
    }
    
    /*
     * This is our own private asynchronous task that downloads the file
     */
    @Override
    protected Boolean doInBackground(ServerTaskInfo... params)
    {
        Log.v(TAG, "AsyncTask: doInBackground()");
        
        if (params.length == 0)
        {
            return false;
        }
        
        mServerTaskInfo = params[0];
        
        mServerTaskInfo.log(TAG);
        
        // Posted before connecting, so the started callback fires even when the connection then
        // fails.
        mHandler.post(downloadStarted);
        
        URLConnection uconn = null;
        InputStream input = null;
        OutputStream os = null;
        try
        {
            URL url = new URL(mServerTaskInfo.getSourceUri());
            String target_file_path = mServerTaskInfo.getDestinationUri();
            
            int buffer_size = 8192;
            
            // The casts need an http or https URL; any other scheme throws ClassCastException here
            // and ends in the catch. Both timeouts are 20 s.
            uconn = url.openConnection();
            ((HttpURLConnection) uconn).setConnectTimeout(20000);
            ((HttpURLConnection) uconn).setReadTimeout(20000);
            uconn.setDoInput(true);
            uconn.connect();
            // Returns -1 when the server sends no length; no progress is published then.
            int lengthOfFile = uconn.getContentLength();
            
            // Reads from uconn, so its timeouts also hold for the data.
            input = new BufferedInputStream(uconn.getInputStream(), buffer_size);
            
            os = new FileOutputStream(target_file_path);
            BufferedOutputStream output = new BufferedOutputStream(os, buffer_size);
            
            byte data[] = new byte[buffer_size];
            
            // A long keeps total * 100 from overflowing: as an int the product would pass
            // 2147483647 once total exceeded 21474836 bytes.
            long total = 0;
            int count;
            
            while (((count = input.read(data)) != -1))
            {
                // Checked after each read, so the chunk just read is dropped and the loop ends
                // with the file partly written.
                if (isCancelled())
                {
                    break;
                }
                
                total += count;
                // publishing the progress....
                if (mServerTaskInfo.getProgressDialog() != null && lengthOfFile > 0)
                {
                    // Percent of 100 matching the dialog max, e.g. 4096 of 16384 bytes gives 25.
                    int p = (int) (total * 100 / lengthOfFile);
                    // Clamped when the server sends more than it announced, e.g. 20480 of 16384
                    // bytes gives 125, shown as 100.
                    if (p > 100) p = 100;
                    
                    final int progress = p;
                    // One post per chunk; a 1 MB body posts at least 128 of them, as each read
                    // returns at most 8192 bytes.
                    mHandler.post(new Runnable(){
                        
                        @Override
                        public void run()
                        {
                            mServerTaskInfo.getProgressDialog().setProgress(progress);
                        }
                    });
                }
                output.write(data, 0, count);
                // Besides the pause, a cancel(true) interrupt makes this throw
                // InterruptedException, ending the loop through the catch.
                Thread.sleep(1); // Sleep a millisecond between chunks
            }
            
            output.flush();
            output.close();
            input.close();
            
            ((HttpURLConnection) uconn).disconnect();
            
            // AsyncTask routes this false to onCancelled rather than onPostExecute, so the
            // interrupted callback is posted once.
            if (isCancelled())
            {
                // Downloading was cancelled
                return false;
            }
            
        } catch (final Exception e)
        {
            Log.e(TAG, "error while downloading file: " + e);
            e.printStackTrace();
            // For a failure the user gets this warning dialog and, from onPostExecute, also the
            // interrupted toast and callback; after a cancel, onCancelled posts those instead.
            mHandler.post(new Runnable(){
                @Override
                public void run()
                {
                    // Every exception, including timeouts and cancel interrupts, is reported as an
                    // interrupted download.
                    Utils.WarningDialog(mServerTaskInfo.getActivity(), R.string.error, R.string.table_download_interrupted, null);
                }
            });
            
            return false;
        } finally
        {
            // An error leaves the streams and the connection open; after a normal end this does
            // nothing.
            try { if (os != null) os.close(); } catch (IOException e) { }
            try { if (input != null) input.close(); } catch (IOException e) { }
            if (uconn instanceof HttpURLConnection) ((HttpURLConnection) uconn).disconnect();
        }
        
        Log.i(TAG, "DownloadFileAsyncTask():  Download OK");
        return true;
    }
    
}
