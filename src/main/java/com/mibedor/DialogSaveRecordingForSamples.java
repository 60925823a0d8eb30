/*
 * Asks the user to name the temporary recording, then either moves it into the recorded-samples
 * folder as a .wav file or deletes it. enableDialog stores the activity and patch in fields and
 * builds a one-line, filename-filtered text box prefilled with a default name. It then shows an
 * AlertDialog whose OK and Cancel listeners both act on the file at
 * K.mibedor_filepath_temp_recording, so that file must exist before the dialog is shown.
 */
package com.mibedor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.mibedor.jni.Patch;

//---------------------------------------------------------------------------------------
//---------------------------------------------------------------------------------------
public class DialogSaveRecordingForSamples {

	private OFActivity mActivity;
	private Patch mPatch;
	

	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	void enableDialog(OFActivity activity, Patch patch){
		
		mActivity = activity;
		mPatch = patch;
		
		final EditText recordingNameEditText = new EditText(mActivity);
		recordingNameEditText.setSingleLine();
		recordingNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		recordingNameEditText.setFilters(new InputFilter[] { Utils.cFilenameInputFilter });

		String default_recording_name = "";
		// Default name example: a patch titled "Bass" gives "Bass_" followed by the timestamp,
		// while an empty title gives only the timestamp, so there is never a leading underscore.
		if(mPatch.getTitle().length() > 0){
			default_recording_name = mPatch.getTitle() + "_";
		}
		default_recording_name += Utils.getTimestampString();
		
		recordingNameEditText.setText(default_recording_name);
		new AlertDialog.Builder(mActivity)
		.setTitle("Recording name")
		.setMessage("choose a name for the recording")
		.setCancelable(true)
		.setView(recordingNameEditText)
		.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

						String recordingNameString = recordingNameEditText.getText().toString();
						
						// An empty name shows a toast and closes the dialog without moving or
						// deleting anything, so the temporary recording stays where it was.
						if(recordingNameString.length() < 1){
							Toast toast = Toast.makeText(mActivity, "The recording name must be at least one character long", Toast.LENGTH_SHORT);
							toast.show();
							dialog.dismiss();
							return;
						}

						// The ".wav" extension is appended before sanitizing, so the whole file
						// name, extension included, goes through sanitizeFileName with "_" as the
						// replacement argument.
						String recording_relative_filepath = Utils.sanitizeFileName(recordingNameString + ".wav", "_");

						String target_file_path = K.mibedor_folder_recorded_samples + recording_relative_filepath;

						Log.v("OF", "Saving recording to '" + target_file_path + "'...");
						
						// Only a successful move is confirmed; a failed move gets no message, and
						// the dialog still closes below.
						boolean move_ok = Utils.fileMoveRename(K.mibedor_filepath_temp_recording, target_file_path, mActivity);
						if(move_ok){
							Toast toast = Toast.makeText(mActivity, "Recording saved", Toast.LENGTH_SHORT);
							toast.show();
						}
						
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
	
							/** {@inheritDoc} */
							public void onClick(DialogInterface dialog,
									int id) {

								// Cancel deletes the temporary recording, discarding the take
								// instead of leaving it for a later save.
								Utils.fileDelete(K.mibedor_filepath_temp_recording, true);

								dialog.dismiss();
							}
						}).show();
	}

}
