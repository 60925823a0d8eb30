/*
 * Opens a save dialog prefilled with the current patch's title and author, read from native code.
 * OK passes the edited name and author to native savePatch, re-enables ofApp touch events and
 * toasts the patch label, read again after saving. Cancel and other dismissals also re-enable
 * touch, and disable does only that.
 */
package com.mibedor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mibedor.jni.N;
import com.mibedor.jni.Patch;

public class SaveView {

	private OFActivity activity;
	private View saveView;
	private EditText patchName;
	private EditText userName;

	SaveView(OFActivity activity) {
		this.activity = activity;
	}

	void enable() {
		Patch patch = N.getCurrentPatch();

		LayoutInflater inflater = activity.getLayoutInflater();
		// The layout is inflated anew on each enable, so the views kept in these fields always
		// belong to the latest dialog, and edits from an earlier dialog are dropped.
		saveView = inflater.inflate(R.layout.save_view, null);
		patchName = saveView.findViewById(R.id.save_table_name);
		userName = saveView.findViewById(R.id.save_user_name);

		patchName.setText(patch.getTitle());
		userName.setText(patch.getAuthor());

		new AlertDialog.Builder(activity)
				.setTitle(R.string.save_as_message).setCancelable(true)
				.setView(saveView).setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								SaveView.savePatch(
										patchName.getText().toString(),
										userName.getText().toString());
								activity.ofApp.enableTouchEvents();
								// The patch is fetched again after savePatch, so the toast shows
								// its state after the save, not the state read when the dialog
								// opened.
								Patch patch = N.getCurrentPatch();
								Toast toast = Toast.makeText(activity, patch.getPatchString(), Toast.LENGTH_SHORT);
                                toast.show();
							}
						}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Touch-outside or back dismissal bypasses this listener, since
								// setCancelable(true) does not route through it: the cancel
								// listener below re-enables touch for them.
								activity.ofApp.enableTouchEvents();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								activity.ofApp.enableTouchEvents();
							}
						}).show();
	}

	void disable() {
		activity.ofApp.enableTouchEvents();
	}

	public static native void savePatch(String patchName, String userName);
}
