/*
 * Shows a dialog with one text field. On OK it writes the typed text to Preferences/username.txt
 * under the openFrameworks data path, replacing any earlier contents, and keeps the text in
 * userNameStr. Cancel just closes the dialog.
 */
package com.mibedor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import cc.openframeworks.OFAndroid;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AskNameView {

	String userNameStr;
	OFActivity activity;

	AskNameView(final OFActivity activity) {
		this.activity = activity;
	}

	void show() {
		final EditText userName = new EditText(activity);
		new AlertDialog.Builder(activity)
			.setTitle(R.string.user_name_text)
			.setMessage(R.string.author_name_title)
			.setCancelable(true)
			.setView(userName)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					 // The text is stored before writing, so userNameStr holds it even when the
					 // write fails; an empty entry writes an empty file.
					 userNameStr = userName.getText().toString();
					 File file = new File(OFAndroid.toDataPath("Preferences/username.txt"));
					 FileWriter fileWriter = null;
					 try {
						 fileWriter = new FileWriter(file);
						 fileWriter.write(userNameStr);
						 fileWriter.flush();
					 } catch (IOException ioe) {
						 Log.e("OF", "error writting file " + OFAndroid.toDataPath("Preferences/username.txt") ,ioe);
					 } finally {
						 // Closing in finally runs whether or not write or flush threw; the null
						 // check covers a FileWriter constructor that failed before assignment.
						 try {
							 if (fileWriter != null) {
								 fileWriter.close();
							 }
						 } catch (IOException ioe2) {
							 Log.e("OF", "error closing files! " + OFAndroid.toDataPath("Preferences/username.txt"), ioe2);
						 }
					 }
			    }
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}

	public static native void setUserName(String userName);

}
