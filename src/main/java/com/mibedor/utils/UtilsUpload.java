/*
 * Starts the upload task for a source URI and returns at once: true once UploadFileAsyncTask is
 * executed, false when no activity or name is available. It derives the file name, builds the
 * destination path, optionally shows a 0 to 100 progress dialog whose cancel cancels the task, and
 * passes everything in a ServerTaskInfo whose download listener slot is null.
 */
package com.mibedor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.mibedor.ServerTaskInfo;
import com.mibedor.listeners.ListenerFileUpload;

import java.io.File;

public class UtilsUpload
{
    public static boolean UploadFileFromUrl(final Activity calling_activity, String source_file_uri, String target_uri, String source_file_name, boolean show_progress_dialog ,
                                            ListenerFileUpload upload_listener)
    {
        if (calling_activity == null)
        {
            return false;
        }
        if (source_file_name == null)
        {
            // The name defaults to the part after the last slash, e.g. '/files/a.zip' gives
            // 'a.zip'; a source with no slash returns false.
            int slashIndex = source_file_uri.lastIndexOf('/');
            if (slashIndex == -1)
            {
                return false;
            }
            source_file_name = source_file_uri.substring(slashIndex + 1);
        }
        source_file_name = Utils.sanitizeFileName(source_file_name, "_");
        // A separator is inserted here, so target_uri is given without a trailing one, e.g.
        // '/data/up' and 'a.zip' give '/data/up/a.zip'.
        String target_file_path = target_uri + File.separatorChar + source_file_name;

        Log.d("UploadFileFromUrl", "Upload beginning!");
        Log.d("UploadFileFromUrl", "  download url: " + source_file_uri);
        Log.d("UploadFileFromUrl", "  target file name = " + source_file_name);
        Log.d("UploadFileFromUrl", "  starting download to path = " + target_file_path);

        final UploadFileAsyncTask uploadFile = new UploadFileAsyncTask();
        ProgressDialog progress_dialog = null;
        if (show_progress_dialog)
        {
            progress_dialog = new ProgressDialog(calling_activity);
            progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    uploadFile.cancel(true);
                }
            });
            progress_dialog.setMessage("Uploading '" + source_file_name + "'");
            progress_dialog.setIndeterminate(false);
            progress_dialog.setMax(100);
            progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress_dialog.show();
        }
        uploadFile.execute(new ServerTaskInfo(calling_activity, source_file_uri, target_file_path, source_file_name, progress_dialog, null, upload_listener));

        return true;
    }
}
