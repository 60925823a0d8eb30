/*
 * Builds and shows a cancelable about dialog with the app version and a back button that closes
 * it; enableAboutDialog must run first, since the button handler dismisses the dialog stored in
 * the field.
 */
package com.mibedor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mibedor.OFActivity;
import com.mibedor.R;

public class DialogAboutMibedor {

	private Dialog mAboutMibedorDialog;

	/**
	 * Each call inflates a new dialog and overwrites the field, so the back button always closes
	 * the dialog created by its own call.
	 */
	void enableAboutDialog(final Context context) {
		// Create the mibedor about dialog
		mAboutMibedorDialog = new Dialog(context,R.style.MibedorDialog);
		final Dialog d = mAboutMibedorDialog; // alias
		d.setContentView(R.layout.dialog_about_mibedor);
		d.setTitle(context.getResources().getString(
				R.string.help_about_mibedor));
		d.setCancelable(true);

		TextView tv = d.findViewById(R.id.versionTextView);
		// Produces text such as "Version " followed by whatever OFActivity.getAppVersionName()
		// returns.
		String versionText = "Version " + OFActivity.getAppVersionName();
		tv.setText(versionText);

		final Button buttonBackToMibedor = (Button) d
				.findViewById(R.id.dialog_about_mibedor_button_back);
		buttonBackToMibedor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAboutMibedorDialog.dismiss();

			}
		});

		mAboutMibedorDialog.show();
	}
}
