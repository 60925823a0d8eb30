package com.mibedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.mibedor.listeners.ListenerFileDownload;

/** Utilities for performing downloads to SD card from the internet. */

public class UtilsDownload {

  /** Downloads a file from a URL to the target_folder on SD card.
   * @param calling_activity  Activity which owns this call.  If you pass in null then this call will do nothing and return(false).  If this call creates a ProgressDialog then the calling activity must exist otherwise program will crash. 
   * @param source_file_url  URL of file to download.
   * @param target_folder  Folder, on device SD card, under which to place the downloaded file upon download completion.  The file name is appended directly to it.
   * @param target_file_name  Name to save the downloaded file as.  If set to null then this call will attempt to name the downloaded file based upon the name of the file in the source_file_url.
   * @param show_progress_dialog  Should we show a progress dialog in the calling_activity while downloading data?
   * @param download_listener  Listener handed to the download task.
   * @return true=download has started, false=bad value passed in for one of the args. */

  static public boolean DownloadFileFromUrl(
      Activity calling_activity, String source_file_url,
      String target_folder, String target_file_name, boolean show_progress_dialog,
      ListenerFileDownload download_listener) {

    // A null activity is rejected before anything else because both the dialog and the task info
    // need it as their owner.
    if (calling_activity == null)
      return(false);

    // Figure out if the download_name was specified or we need to guess it off the download path.
    if (target_file_name == null) {
      final int url_filename_start_pos = source_file_url.lastIndexOf('/');
      // A URL with no '/' at all gives no name to guess, so the call returns false and no task is
      // created.
      if (url_filename_start_pos == -1)
        return(false);   // Looks like we couldn't find the name of the file in the url, so bail.
      target_file_name = source_file_url.substring(url_filename_start_pos+1);   // Get name of the file after the last '/', which would be the name of the file on server.
    }

    // Sanitize the download filename.
    target_file_name = Utils.sanitizeFileName(target_file_name, "_");

    // The path on disk where we'd like to save the newly-downloaded file.
    final String target_file_path = target_folder + target_file_name;

    // These log lines run only after every early return, so reaching them means the download is
    // about to start.
    Log.d("DownloadFileFromUrl", "Download beginning!"); 
    Log.d("DownloadFileFromUrl", "  download url: " + source_file_url); 
    Log.d("DownloadFileFromUrl", "  target file name = " + target_file_name); 
    Log.d("DownloadFileFromUrl", "  starting download to path = " + target_file_path); 

    // Initialize the thread which'll perform the actual downloading, then start the thread.

    final DownloadFileAsyncTask downloadFile = new DownloadFileAsyncTask();

    // Stays null when no dialog is wanted; the task receives that null in ServerTaskInfo.
    ProgressDialog progress_dialog = null;
    if (show_progress_dialog) {
      // Setup our progress meter dialog bar; cancelling it cancels the download.
      progress_dialog = new ProgressDialog(calling_activity);
      // The task is created before the dialog so this listener can capture it; cancelling the
      // dialog asks the task to stop with interruption allowed.
      progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          downloadFile.cancel(true);
        }
      });
      progress_dialog.setMessage("Downloading '" + target_file_name + "'");   /* Show filename of file we're downloading */
      progress_dialog.setIndeterminate(false);
      // The dialog measures progress out of 100, so the task's progress values are expected as
      // percentages.
      progress_dialog.setMax(100);
      progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      // The dialog is shown before execute() so that it already exists when the task reports its
      // first progress.
      progress_dialog.show();   // Start showing it, then begin the actual downloading.
      // The fade animation style is set on the window after show(), so it affects only how the
      // dialog leaves the screen.
      progress_dialog.getWindow().setWindowAnimations(R.style.DialogFade);
    }

    // Actually start the asynchronous download to disk, which if show_progress_dialog was true is now done after the dialog has been created.
    downloadFile.execute(new ServerTaskInfo(calling_activity, source_file_url, target_file_path, target_file_name, progress_dialog, download_listener, null));

    // True means only that the task was started, not that the download succeeded; the outcome
    // reaches the listener.
    return(true);
  }

}
