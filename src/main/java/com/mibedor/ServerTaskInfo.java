/*
 * Carries one file transfer's data: source and destination URIs, a destination name, the activity
 * and progress dialog that go with it, and optional download and upload listeners. The on* methods
 * forward each transfer event to the matching listener, passing this object so the listener can
 * read the task's fields; with no listener set they do nothing.
 */
package com.mibedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.mibedor.listeners.ListenerFileDownload;
import com.mibedor.listeners.ListenerFileUpload;

public class ServerTaskInfo
{
	/**
	 * Package-visible, unlike the other fields, so code in com.mibedor can read it without the
	 * getter.
	 */
	String destination_uri;


	private String destination_name;
	
	private ProgressDialog progress_dialog;
	private ListenerFileDownload download_listener;
	private ListenerFileUpload upload_listener;
	private String source_uri;
	private Activity activity;
	
	public ServerTaskInfo(Activity activity, String source_uri, String destination_uri, String destination_name, ProgressDialog pd, ListenerFileDownload download_listener, ListenerFileUpload upload_listener)
	{
		setActivity(activity);
		setSourceUri(source_uri);
		setDestinationUri(destination_uri);
		setDestinationName(destination_name);

		setProgressDialog(pd);
		setDownloadListener(download_listener);
		setUploadListener(upload_listener);
	}
	
	/**
	 * Logs the source URI, destination URI and destination name at info level under the given tag.
	 */
	public void log(String tag)
	{
		Log.i(tag, " url = " +  getSourceUri());
		Log.i(tag, " destination_uri = " + getDestinationUri());
		Log.i(tag, " destination_name = " + getDestinationName());
	}
	
	public String getDestinationUri() {
		return destination_uri;
	}

	public void setDestinationUri(String destination_uri) {
		this.destination_uri = destination_uri;
	}
	
	/**
	 * Download events go only to download_listener, so a task built with a null download listener
	 * ignores them.
	 */
	public void onDownloadStarted()
	{
		if (download_listener != null)
		{
			download_listener.onDownloadStarted(this);
		}
	}
	
	public void onDownloadFinished()
	{
		if (download_listener != null)
		{
			download_listener.onDownloadFinished(this);
		}
	}
	
	public void onDownloadInterrupted()
	{
		if (download_listener != null)
		{
			download_listener.onDownloadInterrupted(this);
		}
	}
	
	public void setDownloadListener(ListenerFileDownload download_listener) {
		this.download_listener = download_listener;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getDestinationName() {
		return destination_name;
	}

	public void setDestinationName(String destination_name) {
		this.destination_name = destination_name;
	}

	public ProgressDialog getProgressDialog() {
		return progress_dialog;
	}

	public void setProgressDialog(ProgressDialog progress_dialog) {
		this.progress_dialog = progress_dialog;
	}
	

	public String getSourceUri() {
		return source_uri;
	}

	public void setSourceUri(String source_uri) {
		this.source_uri = source_uri;
	}
	
	/**
	 * Upload events mirror the download ones and go only to upload_listener.
	 */
	public void onUploadStarted()
	{
		if (upload_listener != null)
		{
			upload_listener.onUploadStarted(this);
		}
	}
	
	public void onUploadFinished()
	{
		if (upload_listener != null)
		{
			upload_listener.onUploadFinished(this);
		}
	}
	
	public void onUploadInterrupted()
	{
		if (upload_listener != null)
		{
			upload_listener.onUploadInterrupted(this);
		}
	}
	
	public void setUploadListener(ListenerFileUpload upload_listener) {
		this.upload_listener = upload_listener;
	}
}
