/*
 * Offers to keep the temporary recording for sharing, naming it from the patch string plus a
 * bracketed timestamp. Save moves the file into the sharing folder, appends its file name to the
 * patch's recordings and asks the parent FragmentCurrentPatchProperties to refresh its lists.
 * Cancel deletes the temporary file. Either button closes the dialog.
 */
package com.mibedor.dialogs;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mibedor.K;
import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.jni.Patch;
import com.mibedor.utils.Utils;

public class DialogSaveRecordingForSharing
{
  private OFActivity mActivity = null;
  private Patch mPatch = null;
  private FragmentCurrentPatchProperties mDialogCurrentPatchProperties = null;
  private Dialog mPatchSaveRecordingForSharingDialog = null;

  void enableDialog(OFActivity activity, Patch patch, final FragmentCurrentPatchProperties parent)
  {
    mActivity = activity;
    mPatch = patch;
    mDialogCurrentPatchProperties = parent;

    mPatchSaveRecordingForSharingDialog = new Dialog(mActivity);

    Dialog d = mPatchSaveRecordingForSharingDialog;
    // A back-key dismissal runs neither listener, so the temporary file is neither moved nor
    // deleted.
    d.setCancelable(true);
    d.setTitle(R.string.save);
    d.setContentView(R.layout.dialog_save_recording_for_sharing);

    // Final so that the label and the save listener share one name, fixed when the dialog opens.
    // For example, the patch string "Solo" gives "Solo [timestamp]".
    final String author_title_timestamp = mPatch.getPatchString() + " [" + Utils.getTimestampString() + "]";


    TextView recording_name_textview = d.findViewById(R.id.save_recording_for_sharing_recording_name);
    recording_name_textview.setText(author_title_timestamp);

    TextView button_save = d.findViewById(R.id.save_recording_for_sharing_button_save);
    button_save.setOnClickListener
      (
        new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // The name is sanitized here with an empty string as the second argument, so the
            // stored file name can differ from the label shown.
            String recording_relative_filepath = Utils.sanitizeFileName(author_title_timestamp + ".wav", "");
            String target_file_path = K.mibedor_folder_recordings_for_sharing + recording_relative_filepath;

            Log.v("OF", "Saving recording to '" + target_file_path + "'...");

            // The patch and the parent's lists change only when the move succeeds; on failure the
            // dialog closes with no message.
            boolean move_ok = Utils.fileMoveRename(K.mibedor_filepath_temp_recording, target_file_path, mActivity);
            if ( move_ok )
            {
              // Saved for sharing: add the recording's filename to the patch
              mPatch.appendAudioRecording(recording_relative_filepath);

              Toast toast = Toast.makeText(mActivity, "Recording saved", Toast.LENGTH_SHORT);
              toast.show();

              // update the current patch dialog
              mDialogCurrentPatchProperties.refreshCurrentPatchLists();
            }
            mPatchSaveRecordingForSharingDialog.dismiss();
          }
        }
      );

    TextView button_cancel = d.findViewById(R.id.save_recording_for_sharing_button_cancel);
    button_cancel.setOnClickListener
      (
        new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // CANCEL: the temp recording is deleted
            Utils.fileDelete(K.mibedor_filepath_temp_recording, true);
            mPatchSaveRecordingForSharingDialog.dismiss();
          }
        }
      );
    d.show();
  }
}
