/*
 * Starts a URL download into a folder and returns at once: true once DownloadFileAsyncTask is
 * executed, false when no activity or file name is available. It builds the target path,
 * optionally shows a 0 to 100 horizontal progress dialog whose cancel cancels the task, and hands
 * both to the task inside a ServerTaskInfo. Results arrive later through the listener callbacks.
 */
package com.mibedor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.mibedor.R;
import com.mibedor.ServerTaskInfo;
import com.mibedor.listeners.ListenerFileDownload;

public class UtilsDownload
{
    public static boolean DownloadFileFromUrl(final Activity calling_activity, String source_file_url, String target_folder, String target_file_name, boolean show_progress_dialog ,
                                              ListenerFileDownload download_listener )
    {
        if (calling_activity == null)
        {
            return false;
        }
        // With no name, the part after the last slash is used, e.g. '/files/a.zip' gives 'a.zip';
        // a source with no slash returns false.
        if (target_file_name == null)
        {
            int slashIndex = source_file_url.lastIndexOf('/');
            if (slashIndex == -1)
            {
                return false;
            }
            target_file_name = source_file_url.substring(slashIndex + 1);
        }
        target_file_name = Utils.sanitizeFileName(target_file_name, "_");
        // Plain concatenation, so target_folder must end with a separator, e.g. '/data/dl/' and
        // 'a.zip' give '/data/dl/a.zip'.
        String target_file_path = target_folder + target_file_name;

        Log.d("DownloadFileFromUrl", "Download beginning!");
        Log.d("DownloadFileFromUrl", "  download url: " + source_file_url);
        Log.d("DownloadFileFromUrl", "  target file name = " + target_file_name);
        Log.d("DownloadFileFromUrl", "  starting download to path = " + target_file_path);

        final DownloadFileAsyncTask downloadFile = new DownloadFileAsyncTask();
        ProgressDialog progress_dialog = null;
        if (show_progress_dialog)
        {
            progress_dialog = new ProgressDialog(calling_activity);
            progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // cancel(true) interrupts the worker and makes AsyncTask call onCancelled
                    // instead of onPostExecute.
                    downloadFile.cancel(true);
                }
            });
            progress_dialog.setMessage("Downloading '" + target_file_name + "'");
            progress_dialog.setIndeterminate(false);
            progress_dialog.setMax(100);
            progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress_dialog.show();
            progress_dialog.getWindow().setWindowAnimations(R.style.DialogFade);
        }
        downloadFile.execute(new ServerTaskInfo(calling_activity, source_file_url, target_file_path, target_file_name, progress_dialog, download_listener, null));

        return true;
    }
}
