/*
 * Builds the settings menu dialog and routes each button to another dialog or activity screen.
 * enableDialog must run first: it stores the activity and creates the Dialog that setupDialog
 * wires and the handlers dismiss. The user-page button starts disabled and is enabled only when an
 * asynchronous lookup by the community email returns a page address, which a click then opens in a
 * webview dialog. Help, quick help and about close this menu before opening their screen, while
 * native settings and user account open on top of it.
 */
package com.mibedor;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.mibedor.listeners.ListenerUserTransactions;

//---------------------------------------------------------------------------------------
//---------------------------------------------------------------------------------------
public class DialogSetupMibedor {

	private OFActivity mActivity;
	private Dialog mSetupMibedorDialog;
	
	/**
	 * Created once per instance of this class and reused by every click.
	 */
	private DialogMibedorNativeSettings mDialogMibedorNativeSettings = new DialogMibedorNativeSettings();
	private DialogAboutMibedor mDialogAboutMibedor = new DialogAboutMibedor();
	/**
	 * Replaced with a new webview dialog on each click of the user-page button.
	 */
	private DialogMibedorWebview mDialogMibedorCommunity;
	private Button mButtonGotoUserCommunityPage;

	/**
	 * Null until the lookup succeeds and reset to null on failure, so the click handler then shows
	 * an error instead of opening a page.
	 */
	private String mUserCommunityPageUrl = null;

	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	private void setupDialog(Dialog d) {

		d.findViewById(R.id.menu_settings_button_mibedor_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mDialogMibedorNativeSettings.enableDialog(mActivity);
				
			}
		});
		
		mButtonGotoUserCommunityPage = d.findViewById(R.id.menu_settings_button_goto_user_page);
		// Disabled before the lookup starts; with an empty email no lookup is made, so it stays
		// disabled.
		mButtonGotoUserCommunityPage.setEnabled(false);
		// Final so the click listener below can test it later; length() is called on it directly,
		// so the activity must not return null here.
		final String email = mActivity.getMibedorCommunityUserEmail();
		if(email.length() > 0){
			MibedorUserTransactionsManager.tryGetUserPage(email, new ListenerUserTransactions() {
				@Override
				public void onSuccess(String msg) {
					mUserCommunityPageUrl = msg;
					mButtonGotoUserCommunityPage.setEnabled(true);
				}
				@Override
				public void onFailure(String msg) {
					mUserCommunityPageUrl = null;
					mButtonGotoUserCommunityPage.setEnabled(false);
				}
			});
		}
		// Both the email and the URL are checked again on click, and if either is missing an error
		// toast is shown instead of the webview.
		mButtonGotoUserCommunityPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(email.length() > 0 && mUserCommunityPageUrl != null){
					mDialogMibedorCommunity = new DialogMibedorWebview();
					mDialogMibedorCommunity.enableDialog(mActivity, mUserCommunityPageUrl, false, false, true);
				}else{
					Utils.Toast(mActivity, R.string.error);
				}
			}
		});
		
		d.findViewById(R.id.menu_settings_button_user_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// This menu is not dismissed first, so the account options open over it.
				mActivity.showUserAccountOptionsDialog(null);
			}
		});

		d.findViewById(R.id.menu_settings_button_mibedor_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The menu is closed before the manual is shown, so it does not remain underneath.
				mSetupMibedorDialog.dismiss();

				mActivity.showOfflineMibedorManualView();
			}
		});

		d.findViewById(R.id.menu_settings_button_mibedor_quickhelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mSetupMibedorDialog.dismiss();
				mActivity.showQuickHelpDialog();
			}
		});
		
		d.findViewById(R.id.menu_settings_button_about_mibedor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSetupMibedorDialog.dismiss();
				mDialogAboutMibedor.enableAboutDialog(mActivity);
			}
		});
		
		d.findViewById(R.id.menu_settings_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSetupMibedorDialog.dismiss();
			}
		});

	}

	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	public void enableDialog(OFActivity activity) {

		mActivity = activity;
		mSetupMibedorDialog = new Dialog(activity);
		mSetupMibedorDialog.setContentView(R.layout.dialog_settings);
		mSetupMibedorDialog.setTitle(R.string.settings);
		mSetupMibedorDialog.setCancelable(true);
		
		
		setupDialog(mSetupMibedorDialog);
		// Defaults are applied after every button is wired and before the dialog is shown.
		K.dialogSetDefaults(mSetupMibedorDialog, true);

		mSetupMibedorDialog.show();
		
		// The fade style is set after show(), so it applies to the window's later transitions,
		// such as dismissal.
		mSetupMibedorDialog.getWindow().setWindowAnimations(R.style.DialogFade);
	}

}
