/*
 * Reads the bytes at a source URL and writes them to a local file on an AsyncTask worker thread,
 * reporting through the upload callbacks of the ServerTaskInfo given to execute. It follows the
 * same path as DownloadFileAsyncTask: doInBackground stores the object in mServerTaskInfo and
 * posts the started callback and percent progress through mHandler, then onPostExecute or
 * onCancelled dismisses the dialog and posts finished or interrupted. Unlike that task, the copy
 * loop never checks isCancelled and a failure shows no warning dialog.
 */
package com.mibedor.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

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

class UploadFileAsyncTask extends AsyncTask<ServerTaskInfo, Integer, Boolean>
{
    private static final String TAG = "OF";
    /**
     * Null until doInBackground runs; a cancel before then reaches onCancelled with it still null,
     * and the runnables' checks turn that post into a no-op.
     */
    ServerTaskInfo mServerTaskInfo;
    /**
     * Bound to the looper of the thread that constructs the task, which in UtilsUpload is the
     * caller of UploadFileFromUrl.
     */
    private Handler mHandler = new Handler();

    private Runnable uploadStarted = new Runnable()
    {
        @Override
        public void run()
        {
            if (mServerTaskInfo != null)
            {
                mServerTaskInfo.onUploadStarted();
            }
        }
    };

    private Runnable showUploadOk = new Runnable()
    {
        @Override
        public void run()
        {
            if (mServerTaskInfo != null)
            {
                mServerTaskInfo.onUploadFinished();
            }
        }
    };

    private Runnable showUploadInterrupted = new Runnable()
    {
        @Override
        public void run()
        {
            if (mServerTaskInfo != null)
            {
                mServerTaskInfo.onUploadInterrupted();
                Toast.makeText(mServerTaskInfo.getActivity(), "Upload of file '" + mServerTaskInfo.getDestinationName() + "' interrupted", Toast.LENGTH_SHORT).show();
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
    protected void onPostExecute(Boolean upload_ok)
    {
        // dismiss the dialog after the file was transferred
        super.onPostExecute(upload_ok);
        // Runs on the UI thread, so the dialog is gone before the posted callback runs.
        if (mServerTaskInfo.getProgressDialog() != null)
        {
            mServerTaskInfo.getProgressDialog().dismiss();
        }
        if (upload_ok)
        {

            mHandler.post(showUploadOk);
        }
        else
        {
            Log.e(TAG, "  There was an error in UploadFileAsyncTask");
            mHandler.post(showUploadInterrupted);
        }
    }

    /**
     * Reached instead of onPostExecute after cancel(true), which the progress dialog's cancel
     * listener calls.
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();

        if (mServerTaskInfo != null && mServerTaskInfo.getProgressDialog() != null)
        {
            mServerTaskInfo.getProgressDialog().dismiss();
        }
        mHandler.post(showUploadInterrupted);
    }

    /*
     * Copies the source URI contents into the destination file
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

        // Posted before connecting, so the started callback comes even if connecting fails.
        mHandler.post(uploadStarted);

        URLConnection uconn = null;
        InputStream input = null;
        OutputStream os = null;
        try
        {
            URL url = new URL(mServerTaskInfo.getSourceUri());
            String target_file_path = mServerTaskInfo.getDestinationUri();

            int buffer_size = 8192;

            // The casts need an http or https URL: other schemes throw ClassCastException, which
            // the catch turns into false. Both timeouts are 20 s.
            uconn = url.openConnection();
            ((HttpURLConnection) uconn).setConnectTimeout(20000);
            ((HttpURLConnection) uconn).setReadTimeout(20000);
            uconn.setDoInput(true);
            uconn.connect();
            int lengthOfFile = uconn.getContentLength();

            // Reads from uconn, so its timeouts also hold for the data.
            input = new BufferedInputStream(uconn.getInputStream(), buffer_size);

            os = new FileOutputStream(target_file_path);
            BufferedOutputStream output = new BufferedOutputStream(os, buffer_size);

            byte data[] = new byte[buffer_size];

            long total = 0;
            int count;

            // A cancel(true) ends this loop through its interrupt, which makes Thread.sleep below
            // throw InterruptedException into the catch.
            while (((count = input.read(data)) != -1))
            {
                // Long, so total * 100 stays exact past 21474836 bytes, where an int product would
                // overflow.
                total += count;
                // publishing the progress....
                if (mServerTaskInfo.getProgressDialog() != null && lengthOfFile > 0)
                {
                    // Progress as a percent of the announced length, e.g. 8192 of 32768 bytes
                    // gives 25; with no length (-1) none is published.
                    int p = (int) (total * 100 / lengthOfFile);
                    // Clamp for bodies longer than announced, e.g. 40960 of 32768 bytes gives 125,
                    // shown as 100.
                    if (p > 100) p = 100;

                    final int progress = p;
                    mHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            mServerTaskInfo.getProgressDialog().setProgress(progress);
                        }
                    });
                }
                output.write(data, 0, count);
                Thread.sleep(1); // Sleep a millisecond between chunks
            }

            output.flush();
            output.close();
            input.close();

            ((HttpURLConnection) uconn).disconnect();

        } catch (Exception e)
        {
            // Failures are only logged here, with no dialog; onPostExecute posts the interrupted
            // callback.
            Log.e(TAG, "error while downloading file: " + e);
            e.printStackTrace();

            // Reaches onPostExecute as false, unless the task was cancelled, in which case
            // onCancelled runs instead.
            return false;
        } finally
        {
            // An error leaves the streams and the connection open; after a normal end this does
            // nothing.
            try { if (os != null) os.close(); } catch (IOException e) { }
            try { if (input != null) input.close(); } catch (IOException e) { }
            if (uconn instanceof HttpURLConnection) ((HttpURLConnection) uconn).disconnect();
        }

        Log.i(TAG, "UploadFileAsyncTask():  Upload OK");
        // Also returned after a cancel that let the copy finish; AsyncTask then still calls
        // onCancelled, not onPostExecute.
        return true;
    }

}
