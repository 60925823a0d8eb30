package com.mibedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

import com.mibedor.listeners.ListenerFileUpload;

/** Utilities for uploading files. */

public class UtilsUpload {

  /** Uploads the file at source_file_uri to the target_uri.
   * @param calling_activity  Activity which owns this call.  If you pass in null then this call will do nothing and return(false).  If this call creates a ProgressDialog then the calling activity must exist otherwise program will crash. 
   * @param source_file_uri  Source file in file system to upload to target uri.
   * @param target_uri  URL of upload directory where data will go.
   * @param source_file_name  Name of uploaded file.  Grabbed out of source_file_uri if you pass in null.  The name is sanitized either way.
   * @param show_progress_dialog  Should we show a progress dialog in the calling_activity while uploading data?
   * @param upload_listener  Listener handed to the upload task.
   * @return true=upload has started, false=bad value passed in for one of the args. */

  static public boolean UploadFileFromUrl(
      Activity calling_activity, String source_file_uri, String target_uri, String source_file_name, boolean show_progress_dialog, 
      ListenerFileUpload upload_listener) {

    // A null activity is rejected at once because it is needed as the owner of the dialog and the
    // task.
    if (calling_activity == null)
      return(false);

    // Figure out if the source_file_name was specified or we need to compute it from the source_file_uri.
    if (source_file_name == null) {
      // The name is the text after the last '/', so "/sdcard/x/log.txt" gives "log.txt"; a
      // trailing '/' gives an empty name.
      final int source_post_filename_start_pos = source_file_uri.lastIndexOf('/');
      // With no '/' there is no name to take, so the upload is refused and no task is created.
      if (source_post_filename_start_pos == -1)
        return(false);   // Looks like we couldn't find the name of the file in the url, so bail.
      source_file_name = source_file_uri.substring(source_post_filename_start_pos+1);   // Get name of the file after the last '/'.
    }

    // Sanitize the upload filename.
    source_file_name = Utils.sanitizeFileName(source_file_name, "_");

    // Add the file name onto the upload URI.
    final String target_file_path = target_uri + File.separatorChar + source_file_name;

    // These messages are reached only when every argument check has passed.
    Log.d("UploadFileFromUrl", "Upload beginning!"); 
    Log.d("UploadFileFromUrl", "  download url: " + source_file_uri); 
    Log.d("UploadFileFromUrl", "  target file name = " + source_file_name); 
    Log.d("UploadFileFromUrl", "  starting download to path = " + target_file_path); 

    // Initialize the thread which'll perform the actual uploading, then start the thread.
    final UploadFileAsyncTask uploadFile = new UploadFileAsyncTask();

    // Stays null when no dialog is wanted; the task gets that null inside ServerTaskInfo.
    ProgressDialog progress_dialog = null;
    if (show_progress_dialog) {
      // Setup our progress meter dialog bar; cancelling it cancels the upload.
      progress_dialog = new ProgressDialog(calling_activity);
      // The task exists before this listener so cancelling the dialog can cancel the upload with
      // interruption allowed.
      progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          uploadFile.cancel(true);
        }
      });
      // The sanitized name, not the raw path, is what the user sees.
      progress_dialog.setMessage("Uploading '" + source_file_name + "'");   /* Show filename of file we're uploading */
      progress_dialog.setIndeterminate(false);
      progress_dialog.setMax(100);
      progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      // The dialog is shown before execute() so it exists when progress is first reported.
      progress_dialog.show();   // Start showing it, then begin the actual uploading.
    }

    // Actually start the asynchronous upload, which if show_progress_dialog was true is now done after the dialog has been created.
    uploadFile.execute(new ServerTaskInfo(calling_activity, source_file_uri, target_file_path, source_file_name, progress_dialog, null, upload_listener));

    // True means the upload was started; the result arrives later through the listener.
    return(true);
  }

}
