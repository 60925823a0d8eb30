/*
 * Offers to keep the temporary recording for sharing. On Save it moves the file into the sharing
 * folder under a name built from the patch string and a timestamp, appends that name to the patch
 * and asks the parent properties dialog to refresh; on Cancel it deletes the file. enableDialog
 * stores the activity, patch and parent, inflates the layout and wires both buttons to dismiss the
 * same Dialog field.
 */
package com.mibedor;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mibedor.jni.Patch;

//---------------------------------------------------------------------------------------
//---------------------------------------------------------------------------------------
public class DialogSaveRecordingForSharing {

	private OFActivity mActivity;
	private Patch mPatch;
	private Dialog mPatchSaveRecordingForSharingDialog;
	

	private DialogCurrentPatchProperties mDialogCurrentPatchProperties;

	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	void enableDialog(OFActivity activity, Patch patch, DialogCurrentPatchProperties parent){
		
		mActivity = activity;
		mPatch = patch;
		mDialogCurrentPatchProperties = parent;

        mPatchSaveRecordingForSharingDialog = new Dialog(mActivity);
        Dialog d = mPatchSaveRecordingForSharingDialog;
        d.setCancelable(true);
        d.setTitle(R.string.save );
        d.setContentView(R.layout.dialog_save_recording_for_sharing);
	
		// Computed once when the dialog opens, so the name shown is exactly the one used for the
		// file even if Save is pressed much later; its shape is the patch string, then " [", the
		// timestamp and "]".
		String author_title_timestamp = mPatch.getPatchString() + " [" + Utils.getTimestampString() + "]";

		((TextView)d.findViewById(R.id.save_recording_for_sharing_recording_name)).setText(author_title_timestamp);

		d.findViewById(R.id.save_recording_for_sharing_button_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String recording_relative_filepath = Utils.sanitizeFileName(author_title_timestamp + ".wav", "_");

				String target_file_path = K.mibedor_folder_recordings_for_sharing + recording_relative_filepath;

				Log.v("OF", "Saving recording to '" + target_file_path + "'...");
				
				boolean move_ok = Utils.fileMoveRename(K.mibedor_filepath_temp_recording, target_file_path, mActivity);
				if(move_ok){
					// Only the name relative to the sharing folder is appended to the patch, and
					// only after the move succeeded.
					mPatch.appendAudioRecording(recording_relative_filepath);

					Toast toast = Toast.makeText(mActivity, "Recording saved", Toast.LENGTH_SHORT);
					toast.show();

					// The parent is refreshed only on success, after the patch already holds the
					// new entry.
					mDialogCurrentPatchProperties.refreshCurrentPatchDialog();
				}
				// The dialog also closes when the move fails, and in that case the temporary file
				// is not deleted.
				mPatchSaveRecordingForSharingDialog.dismiss();
			}
		});
		d.findViewById(R.id.save_recording_for_sharing_button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.fileDelete(K.mibedor_filepath_temp_recording, true);
				mPatchSaveRecordingForSharingDialog.dismiss();
			}
		});



		d.show();
	}

}
