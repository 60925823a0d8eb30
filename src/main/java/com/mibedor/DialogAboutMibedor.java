/*
 * Shows a cancelable About dialog with the app version, closed by its back button.
 * enableAboutDialog builds a new Dialog on each call and fills the version text from
 * OFActivity.getAppVersionName before showing it. The fade animation is set on the window only
 * after show().
 */
package com.mibedor;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogAboutMibedor
{

	private Dialog mAboutMibedorDialog;
	private OFActivity mActivity;
	
	// ************************************ Dialog methods
	void enableAboutDialog(OFActivity activity)
	{
		mActivity = activity; 
		mAboutMibedorDialog = new Dialog(mActivity);
		Dialog d = mAboutMibedorDialog;
		d.setContentView(R.layout.dialog_about_mibedor);
		d.setTitle(mActivity.getResources().getString(R.string.help_about_mibedor));
		d.setCancelable(true);
		K.dialogSetDefaults(d, false);

		TextView tv = d.findViewById(R.id.versionTextView);
		tv.setText("Version "+OFActivity.getAppVersionName());
		
		Button button_back = d.findViewById(R.id.dialog_about_mibedor_button_back);
		button_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mAboutMibedorDialog.dismiss();					
			}
		});
		mAboutMibedorDialog.show();
		mAboutMibedorDialog.getWindow().setWindowAnimations(R.style.DialogFade);
	}

}
