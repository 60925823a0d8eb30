/*
 * Asks for a name for the temporary recording and moves the file into the recorded-samples folder
 * under that name. The default name is the patch title plus "_" plus a timestamp, or the timestamp
 * alone when the title is empty. OK checks that the name is not empty, sanitizes it and moves the
 * temporary file. Cancel deletes the temporary file instead. The patch is read only for its title.
 */
package com.mibedor.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.mibedor.K;
import com.mibedor.OFActivity;
import com.mibedor.jni.Patch;
import com.mibedor.utils.Utils;

public class DialogSaveRecordingForSamples
{
  private OFActivity mActivity = null;
  private Patch mPatch = null;

  void enableDialog(OFActivity activity, Patch patch )
  {
    mActivity = activity;
    mPatch = patch;

    final EditText recordingNameEditText = new EditText(mActivity);

    recordingNameEditText.setSingleLine();
    recordingNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    // The filter limits what can be typed; the name still passes through sanitizeFileName on save.
    recordingNameEditText.setFilters(new InputFilter[]{Utils.cFilenameInputFilter});
    String default_recording_name = "";
    // A title "Drone" gives "Drone_" followed by the timestamp.
    if (mPatch.getTitle().length() > 0)
    {
      default_recording_name = mPatch.getTitle() + "_";
    }
    default_recording_name += Utils.getTimestampString();
    recordingNameEditText.setText(default_recording_name);

    new AlertDialog.Builder(mActivity)
      .setTitle("Recording name")
      .setMessage("choose a name for the recording")
      .setCancelable(true)
      .setView(recordingNameEditText)

    .setNeutralButton( android.R.string.ok, new DialogInterface.OnClickListener()
    {
      // The neutral button serves as OK.
      public void onClick(DialogInterface dialog, int whichButton)
      {
        String recordingNameString = recordingNameEditText.getText().toString();
        // An empty name shows a toast and closes the dialog, leaving the temporary recording in
        // place, neither moved nor deleted.
        if (recordingNameString.length() < 1)
        {
          Toast toast = Toast.makeText(mActivity, "The recording name must be at least one character long", Toast.LENGTH_SHORT);
          toast.show();
          dialog.dismiss();
        }
        else
        {
          // ".wav" is appended before sanitizing, and "_" is passed where the sharing dialog
          // passes an empty string.
          String recording_relative_filepath = Utils.sanitizeFileName(recordingNameString + ".wav", "_");
          String target_file_path = K.mibedor_folder_recorded_samples + recording_relative_filepath;

          Log.v("OF", "Saving recording to '" + target_file_path + "'...");

          boolean move_ok = Utils.fileMoveRename(K.mibedor_filepath_temp_recording, target_file_path, mActivity);
          // A failed move shows no message, but the dialog still closes.
          if (move_ok)
          {
            Toast toast = Toast.makeText(mActivity, "Recording saved", Toast.LENGTH_SHORT);
            toast.show();
          }
          dialog.dismiss();
        }
      }
    })
    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      // Only this button deletes the file. Dismissing with the back key, which setCancelable
      // allows, runs no listener and keeps the file.
      public void onClick(DialogInterface dialog, int id)
      {
        // CANCEL: Nothing happens and the temp recording is deleted
        Utils.fileDelete(K.mibedor_filepath_temp_recording, true);
        dialog.dismiss();
      }
    }
    ).show();

  }
}
