/*
 * Shows the settings menu, either as this fragment's own view or as a standalone Dialog built by
 * enableDialog. Both routes hand their root view to setupDialog, which wires every button. The
 * community-page button starts disabled. It is enabled only when the async lookup for the stored
 * email succeeds, and that URL is kept for the click that opens the webview tab. The help,
 * quick-help and about buttons call dismissDialog, which closes the Dialog if there is one and
 * always returns the activity to the table.
 */
package com.mibedor.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.MibedorUserTransactionsManager;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.Utils;

public class FragmentSettings extends SherlockFragment
{

	/**
	 * Both helper dialogs are created once per fragment and reused on every click.
	 */
	private DialogMibedorNativeSettings mDialogMibedorNativeSettings = new DialogMibedorNativeSettings();
	private DialogAboutMibedor mDialogAboutMibedor = new DialogAboutMibedor();
	
	/**
	 * Set only by enableDialog, so it stays null in fragment mode; dismissDialog and the
	 * account-dialog handler check it before use.
	 */
	private Dialog mDialogSetupMibedor;
	private Button mButtonGotoUserCommunityPage;
	
	/**
	 * Written by the user-page lookup callbacks: the URL on success, null on failure or before any
	 * answer; the user-page click refuses to navigate while it is null.
	 */
	private String mUserCommunityPageUrl = null;
	
	/** Initialized in setupDialog() */
	View mRootView;	
	

	private void backToTable()
	{
		// getActivity() is null while the fragment is detached, and then nothing happens; the cast
		// assumes the host is OFActivity.
		OFActivity activity = (OFActivity) getActivity();
		if (activity != null)
			activity.backToTable();				
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.dialog_settings, container, false);
		setupDialog(v);
		
		return(v);
	}

	protected void dismissDialog()
	{
		if (mDialogSetupMibedor != null)
			mDialogSetupMibedor.dismiss();
		// Runs even without a Dialog, so fragment mode also gets sent back to the table.
		backToTable();
	}
		
	private void setupDialog(View d)
	{
		mRootView = d;

		Button button = d.findViewById(R.id.menu_settings_button_mibedor_settings);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialogMibedorNativeSettings.enableDialog(getActivity());
			}				
		});
				
		mButtonGotoUserCommunityPage = d.findViewById(R.id.menu_settings_button_goto_user_page);
		// Reset to disabled on every setupDialog run, so a click before the lookup answers cannot
		// open a stale or absent URL.
		mButtonGotoUserCommunityPage.setEnabled(false);
		final String email = OFActivity.getMibedorCommunityUserEmail(); 
		// An empty email means no lookup is made and the button stays disabled.
		if (email.length() > 0)
		{
			MibedorUserTransactionsManager.tryGetUserPage(email, new ListenerUserTransactions() {
				@Override
				public void onSuccess(String response) {
					mUserCommunityPageUrl = response;
					mButtonGotoUserCommunityPage.setEnabled(true);
				}
				
				@Override
				public void onFailure(String msg) {
					mUserCommunityPageUrl = null;					
					mButtonGotoUserCommunityPage.setEnabled(false);
				}
			});
		}
		
		mButtonGotoUserCommunityPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OFActivity activity = (OFActivity) getActivity();
				// Falls back to an error toast whenever the activity is gone or no URL has arrived
				// yet.
				if (activity != null && email.length() > 0 && mUserCommunityPageUrl != null)
				{
					activity.switchToWebviewTab(mUserCommunityPageUrl);
				}
				else
					Utils.Toast(activity, R.string.error);
			}				
		});
		
		button = d.findViewById(R.id.menu_settings_button_user_account);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OFActivity act = (OFActivity) getActivity();
				if (act != null)
				{
					act.showUserAccountOptionsDialog(new DialogInterface.OnDismissListener() {							
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Rebuilds the listeners on the same root view so the user-page lookup
							// is redone with whatever email the account dialog left behind, then
							// re-shows the Dialog in dialog mode.
							setupDialog(mRootView);
							if (mDialogSetupMibedor != null)
								mDialogSetupMibedor.show();
						}
					});
				}
			}				
		});
		
		button = d.findViewById(R.id.menu_settings_button_mibedor_help);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The settings view is closed and the table restored before the manual is shown.
				dismissDialog();
				OFActivity act = (OFActivity) getActivity();
				if (act != null)
				{
					act.showOfflineMibedorManualView();
				}
			}				
		});
		
		button = d.findViewById(R.id.menu_settings_button_mibedor_quickhelp);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog();
				OFActivity act = (OFActivity) getActivity();
				if (act != null)
				{
					act.showQuickHelpDialog();
				}
			}				
		});
		
		button = d.findViewById(R.id.menu_settings_button_about_mibedor);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The about dialog is opened first, then the settings are closed.
				mDialogAboutMibedor.enableAboutDialog(getActivity());
				dismissDialog();
			}				
		});		
	}
	
	public void enableDialog(OFActivity activity)
	{
		// Each call builds a fresh Dialog and replaces the stored reference.
		mDialogSetupMibedor = new Dialog(activity, R.style.MibedorDialog);
		mDialogSetupMibedor.setContentView(R.layout.dialog_settings);
		mDialogSetupMibedor.setTitle(R.string.settings);
		mDialogSetupMibedor.setCancelable(true);

		// Must follow setContentView, because the buttons are looked up inside the window's
		// content view.
		setupDialog(mDialogSetupMibedor.findViewById(android.R.id.content));

		mDialogSetupMibedor.show();
	}
}
