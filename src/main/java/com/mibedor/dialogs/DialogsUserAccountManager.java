/*
 * Drives the account panel and the dialogs it opens. Opening the panel builds a new dialog, and
 * updateUserAccountOptionsDialog then looks up its views, fills in the SoundCloud and community
 * login state, and attaches click handlers. Each login or logout runs that method again to refresh
 * the same panel. The community, register and reminder buttons, and the SoundCloud button when
 * logging in, first check OFAndroid.isOnline and open the connectivity prompt when offline. The
 * child dialogs validate input with Login, call the static network helpers with a
 * ListenerUserTransactions, and report results through toasts and warning dialogs.
 */
package com.mibedor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.openframeworks.OFAndroid;

import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.MibedorSoundcloud;
import com.mibedor.MibedorUserTransactionsManager;
import com.mibedor.UserData;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.listeners.ListenerYesNoCancel;
import com.mibedor.utils.Utils;

/**
 * Builds and wires the account dialogs: the options panel with login and logout for SoundCloud and
 * the Mibedor Community, the login dialogs, password reminder and registration. Each dialog is
 * created anew on every open and its listeners are attached then, so no listener outlives the
 * dialog it belongs to.
 */
public class DialogsUserAccountManager {
	/**
	 * Activity used as the context for every dialog, toast and string lookup here.
	 */
	private OFActivity mActivity;
	/**
	 * Account panel built by enableUserAccountOptionsDialog. Both update methods read it, so they
	 * fail on a null dialog if called before the panel is first opened.
	 */
	private Dialog mUserAccountOptionsDialog;
	/**
	 * Newest password reminder dialog. Its send and cancel callbacks read this field when they
	 * run, not a captured local.
	 */
	private Dialog mUserAccountForgotPasswordDialog;
	/**
	 * Newest registration dialog. The register callbacks and the cancel button dismiss whatever
	 * this field holds when they run.
	 */
	private Dialog mUserAccountRegisterDialog;
	/**
	 * Register button of the newest registration dialog. It stays enabled only while the license
	 * checkbox is ticked.
	 */
	private Button mButtonRegister;
	/**
	 * Holds this instance so the anonymous click listener in the SoundCloud login dialog can pass
	 * the manager to MibedorSoundcloud.loginSoundCloud. Inside that listener a bare this would be
	 * the listener itself.
	 */
	private DialogsUserAccountManager mDialogsUserAccountManager;
	
	/**
	 * Panel buttons are looked up again on every updateUserAccountOptionsDialog run. The session
	 * callbacks and updateSoundcloudLoginStatusViews change their labels and enabled state through
	 * these fields.
	 */
	private Button mButtonLoginLogoutSoundcloud;
	private Button mButtonLoginLogoutMibedorCommunity;
	private Button mButtonRegisterDialog;
	
	// *********************************************
	// DialogsUserAccountManager Constructor
	
	public DialogsUserAccountManager(OFActivity activity, MibedorUserTransactionsManager user_transactions_manager) {
		mActivity=activity;
		mDialogsUserAccountManager=this;
	}
	
	// *********************************************
	// updateUserAccountOptionsDialog
	
	public void updateUserAccountOptionsDialog() {
		// Rebuilds the panel's state from scratch: every view is looked up again and every click
		// listener replaced. That is why the login and logout handlers can just call this method
		// again to refresh the labels.
		final Dialog d=mUserAccountOptionsDialog;
		final TextView	login_info_text = d.findViewById(R.id.user_account_options_mibedor_login_status);
		final TextView	login_info_email = d.findViewById(R.id.user_account_options_mibedor_login_details_email);
		final TextView	login_info_username = d.findViewById(R.id.user_account_options_mibedor_login_details_username);
		mButtonLoginLogoutSoundcloud = d.findViewById(R.id.user_account_options_button_soundcloud_login_logout);
		mButtonLoginLogoutMibedorCommunity = d.findViewById(R.id.user_account_options_button_mibedor_login_logout);
		mButtonRegisterDialog = d.findViewById(R.id.user_account_options_button_mibedor_register);
		final Button	button_forgot_password=d.findViewById(R.id.user_account_options_button_mibedor_forgot_password);
			// Must come after the SoundCloud button lookup above, since
			// updateSoundcloudLoginStatusViews writes to mButtonLoginLogoutSoundcloud.
			updateSoundcloudLoginStatusViews();
			// One button toggles SoundCloud. When logged in it logs out, clears the stored
			// SoundCloud user data and relabels the panel; otherwise it opens the login dialog, or
			// the connectivity prompt when offline.
			mButtonLoginLogoutSoundcloud.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(MibedorSoundcloud.isLoggedIn()) {
						MibedorSoundcloud.logout();
						OFActivity.resetSoundcloudUserData();
						Utils.Toast(mActivity, R.string.logging_out_user);
						updateSoundcloudLoginStatusViews();
					}
					else	{
						if(OFAndroid.isOnline()) {
							enableSoundCloudLoginDialog();
						} else {
							Utils.askConnectivitySetup(mActivity);
						}
					}
				}
			});

		final Button button_cancel = d.findViewById(R.id.user_account_options_button_back);

		// The status text, the community button label and the register button's enabled state are
		// set only inside the callback. The email and user name rows below are filled from this
		// stored record right after the call returns.
		UserData user_data=OFActivity.getMibedorUserData();
		MibedorUserTransactionsManager.tryRefreshLoginSession(mActivity, user_data, new ListenerUserTransactions() {
			public void onSuccess(String msg) {
				login_info_text.setText(R.string.logged_in);
				String txt="Mibedor Community: "+mActivity.getString(R.string.logout);
				mButtonLoginLogoutMibedorCommunity.setText(txt);
				// A live session disables registration; onFailure turns it back on.
				mButtonRegisterDialog.setEnabled(false);
			}
			public void onFailure(String msg) {
				login_info_text.setText(R.string.not_logged_in);
				String txt="Mibedor Community: "+mActivity.getString(R.string.login);
				mButtonLoginLogoutMibedorCommunity.setText(txt);
				mButtonRegisterDialog.setEnabled(true);
			}
		});
		// Each detail row is shown only when its stored field is non-empty and is hidden with GONE
		// otherwise, so an empty email removes the row instead of showing a bare label. The fields
		// must be non-null, since length() is called on them.
		if(user_data.mEmailAddress.length()>0) {
			login_info_email.setVisibility(View.VISIBLE);
			login_info_email.setText(Utils.getString(mActivity, R.string.email)+": "+user_data.mEmailAddress);
		} else {
			login_info_email.setVisibility(View.GONE);
		}
		if(user_data.mUserName.length()>0) {
			login_info_username.setVisibility(View.VISIBLE);
			login_info_username.setText(Utils.getString(mActivity, R.string.user_name)+": "+user_data.mUserName);
		} else {
			login_info_username.setVisibility(View.GONE);
		}

		// The label set by the session callback is not relied on here. The session is checked
		// again on click: success leads to the logout confirmation, failure opens the community
		// login dialog.
		mButtonLoginLogoutMibedorCommunity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!OFAndroid.isOnline()) {
					Utils.askConnectivitySetup(mActivity);
				} else {
					final UserData user_data=OFActivity.getMibedorUserData();
					MibedorUserTransactionsManager.tryRefreshLoginSession(mActivity, user_data, new ListenerUserTransactions() {
						public void onSuccess(String msg) {
							Utils.YesNoCancelDialog(mActivity,
																																						Utils.getString(mActivity, R.string.logout),
																																						Utils.getString(mActivity, R.string.logout_really_question)+" ?\n"+OFActivity.getMibedorCommunityUserEmail(), true,
																																						new ListenerYesNoCancel() {
																																							public void onYesPressed(Context con) {
																																								Utils.Toast(mActivity, "Logging out user "+OFActivity.getMibedorCommunityUserName()+" ("+OFActivity.getMibedorCommunityUserEmail()+")");
																																								// Logout clears the cookies and the stored community
																																								// user before rebuilding the panel, so the rebuild's
																																								// session check runs against the cleared state.
																																								MibedorUserTransactionsManager.clearCookies(mActivity);
																																								OFActivity.resetMibedorUserData();
																																								updateUserAccountOptionsDialog();
																																							}
																																							// No and cancel leave the session and the panel
																																							// unchanged.
																																							public void onNoPressed(Context con) {
																																							}
																																							public void onCancel(Context con) {
																																							}
																																						});
						}
						public void onFailure(String msg) {
							enableMibedorUserAccountLoginDialog();
						}
					});
				}
			}
		});		
		
		// Registering and the password reminder both need the network, so both answer with the
		// connectivity prompt when offline.
		mButtonRegisterDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!OFAndroid.isOnline()) {
					Utils.askConnectivitySetup(mActivity);
				} else{
					registerNewUserDialog();
				}
			}
		});
		
		button_forgot_password.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("OF","button_forgot_password pressed");
				if(!OFAndroid.isOnline()) {
					Utils.askConnectivitySetup(mActivity);
				} else {
					enableForgotPasswordDialog();
				}
			}
		});
		
		button_cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d("OF", "FORGET CANCELLED");
				// Dismissing the panel also fires the OnDismissListener given to
				// enableUserAccountOptionsDialog, if one was set.
				mUserAccountOptionsDialog.dismiss();
			}
		});			
	}

// *********************************************
	// updateSoundcloudLoginStatusViews
		
	public void updateSoundcloudLoginStatusViews() {
		// Reads the panel and its SoundCloud button field as set by
		// updateUserAccountOptionsDialog, so it must not run before that method has looked the
		// button up.
		final Dialog d=mUserAccountOptionsDialog;
		final Context c=mActivity;
		// Logged in: the button offers logout and the user name row shows the name from
		// OFActivity. Logged out: the button offers login, and the row is emptied and hidden with
		// GONE so it takes no space.
		if(MibedorSoundcloud.isLoggedIn()) {
			String txt=Utils.getString(c, R.string.soundcloud)+": "+Utils.getString(c, R.string.logout);
			mButtonLoginLogoutSoundcloud.setText(txt);
			((TextView)d.findViewById(R.id.user_account_options_soundcloud_login_status)).setText(R.string.logged_in);
			TextView tv=d.findViewById(R.id.user_account_options_soundcloud_login_details_username);
			tv.setVisibility(View.VISIBLE);
			String user_name=OFActivity.getSoundCloudUserName();
			tv.setText(Utils.getString(mActivity,R.string.user_name)+": "+user_name);
		}
		else {
			String txt=Utils.getString(c, R.string.soundcloud)+": "+Utils.getString(c, R.string.login);
			mButtonLoginLogoutSoundcloud.setText(txt);
			((TextView)d.findViewById(R.id.user_account_options_soundcloud_login_status)).setText(R.string.not_logged_in);
			TextView tv=d.findViewById(R.id.user_account_options_soundcloud_login_details_username);
			tv.setText(R.string.empty);
			tv.setVisibility(View.GONE);
		}
	}
	
	// *********************************************
	// enableUserAccountOptionsDialog
		
	public void enableUserAccountOptionsDialog(DialogInterface.OnDismissListener odl) {
		// A new panel is built on each call and replaces the field, so later updates and the Back
		// button act on the panel shown most recently.
		mUserAccountOptionsDialog=new Dialog(mActivity);
		mUserAccountOptionsDialog.setContentView(R.layout.dialog_user_account_options);
		mUserAccountOptionsDialog.setTitle(R.string.user_account_manager);
		mUserAccountOptionsDialog.setCancelable(true);		
		// Views are looked up and listeners attached before show(), so the buttons respond as soon
		// as the panel appears.
		updateUserAccountOptionsDialog();
		// A null listener is simply skipped. Since the dialog is cancelable, both the back key and
		// the Back button dismiss it and reach this listener.
		if(odl!=null)
			mUserAccountOptionsDialog.setOnDismissListener(odl);
		mUserAccountOptionsDialog.show();
	}
		
	// *********************************************
	// enableSoundCloudLoginDialog
	
	public void enableSoundCloudLoginDialog() {
		// Shares the dialog_user_login layout with the community login. Here the first field is
		// relabelled as a user name and prefilled from the stored SoundCloud user data.
		final Dialog d=new Dialog(mActivity);
		d.setContentView(R.layout.dialog_user_login);
		d.setTitle("Soundcloud Login");
		d.setCancelable(true);
		UserData scud=OFActivity.getSoundcloudUserData();
		TextView tv=d.findViewById(R.id.login_user_or_email_text_view);
		tv.setText(R.string.user_name);
		final EditText user_login_key=d.findViewById(R.id.user_login_dialog_user_or_email_edit_text);
		ImageView user_login_key_cancel=d.findViewById(R.id.user_login_dialog_user_or_email_edit_text_cancel);
		// Each cross icon clears only its own field.
		user_login_key_cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { user_login_key.setText(""); }});
		final EditText user_password=d.findViewById(R.id.user_login_dialog_password_edit_text);
		ImageView user_password_cancel=d.findViewById(R.id.user_login_dialog_password_edit_text_cancel);
		user_password_cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { user_password.setText(""); }});

		user_login_key.setText(scud.mUserName);
		user_password.setText(scud.mPassword);
		final Button button_login=d.findViewById(R.id.user_login_dialog_button_login);
		final Button button_cancel=d.findViewById(R.id.user_login_dialog_button_cancel);
		
		button_login.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Fields are read from the dialog again on click, so the values in them at that
				// moment are used, not the prefilled ones.
				final EditText user_name_et = d.findViewById(R.id.user_login_dialog_user_or_email_edit_text);
				String user_name=user_name_et.getText().toString();
				EditText pword = d.findViewById(R.id.user_login_dialog_password_edit_text);
				String user_password = pword.getText().toString();
				boolean is_ok=true;
				String error_message="";
				// SoundCloud input is only checked for being non-empty. Both checks run, so one
				// warning can report both problems.
				if(user_name.length()==0) { is_ok=false; error_message+=Login.getStringInvalidUserName(); }
				if(user_password.length()==0) { is_ok=false; error_message+=Login.getStringInvalidPassword(); }
					if(!is_ok) {
						Utils.WarningDialog(v.getContext(), Utils.getString(mActivity, R.string.error), error_message, null);
					} else {
						// Result handling is left to loginSoundCloud, which receives this manager
						// and the login dialog. The listener passed here does nothing on either
						// outcome.
						MibedorSoundcloud.loginSoundCloud(mActivity, user_name, user_password, mDialogsUserAccountManager, d, new ListenerUserTransactions() {
							public void onSuccess(String msg) {}
							public void onFailure(String msg) {}
						});
					}
			}
		});
		button_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Log.d("OF", "SOUNDCLOUD LOGIN CANCELLED");
				d.dismiss();
			}
		});
		d.show();
	}

	// *********************************************
	// enableMibedorUserAccountLoginDialog
	
	public void enableMibedorUserAccountLoginDialog() {
		// Same layout as the SoundCloud dialog, with the first field relabelled as email and both
		// fields prefilled from the stored community user data.
		final Dialog d=new Dialog(mActivity);
		d.setContentView(R.layout.dialog_user_login);
		d.setTitle("Mibedor Community Login");
		d.setCancelable(true);
		UserData user_data=OFActivity.getMibedorUserData();
		TextView tv=d.findViewById(R.id.login_user_or_email_text_view);
		tv.setText(R.string.email);
		final EditText user_email=d.findViewById(R.id.user_login_dialog_user_or_email_edit_text);
		ImageView user_email_cancel=d.findViewById(R.id.user_login_dialog_user_or_email_edit_text_cancel);
		user_email_cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { user_email.setText(""); }});
		final EditText user_password=d.findViewById(R.id.user_login_dialog_password_edit_text);
		ImageView user_password_cancel=d.findViewById(R.id.user_login_dialog_password_edit_text_cancel);
		user_password_cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { user_password.setText(""); }});

		user_email.setText(user_data.mEmailAddress);
		user_password.setText(user_data.mPassword);
		final Button button_login=d.findViewById(R.id.user_login_dialog_button_login);
		final Button button_cancel=d.findViewById(R.id.user_login_dialog_button_cancel);

		button_login.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final EditText eml = d.findViewById(R.id.user_login_dialog_user_or_email_edit_text);
				final String user_email=eml.getText().toString();
				EditText pword = d.findViewById(R.id.user_login_dialog_password_edit_text);
				final String user_password = pword.getText().toString();
				boolean is_ok=true;
				String error_message="";
				// A newline is added only when a message is already present. A bad email plus a
				// bad password gives the email message, a newline, then the password message.
				if(!Login.isValidEmail(user_email)) { is_ok=false; error_message+=Login.getStringInvalidEmail(); }
				if(!Login.isValidPasswordLogin(user_password)) { is_ok=false; if(error_message.length()>0) error_message+="\n"; error_message+=Login.getStringInvalidPassword(); }
				if(!is_ok) {
					Utils.WarningDialog(v.getContext(), Utils.getString(mActivity,R.string.error), error_message, null);
				} else {
					// The handle returned by progressBox is captured so both callbacks can close
					// that same box before showing their result.
					final int pb=OFAndroid.progressBox(Utils.getString(mActivity, R.string.login));
					MibedorUserTransactionsManager.tryLogin(user_email, user_password, new ListenerUserTransactions() {
						public void onSuccess(String msg) {
							OFAndroid.dismissProgressBox(pb);
							Utils.Toast(mActivity, R.string.logged_in);
							d.dismiss();
							// The login is stored at once with only email and password, then
							// replaced by a full record once the user name lookup succeeds. If the
							// lookup fails, the record without a user name stays.
							UserData user_data=new UserData();
							user_data.mEmailAddress=user_email;
							user_data.mPassword=user_password;
							OFActivity.setMibedorUserData(user_data);
							updateUserAccountOptionsDialog();
							updateUserAccountOptionsDialog();
							// The user name comes from a second request keyed by the email, and
							// its result arrives in msg.
							MibedorUserTransactionsManager.tryGetUsernameFromMail(user_email, new ListenerUserTransactions() {
								public void onSuccess(String msg) {
									final String user_name=msg;
									Utils.WarningDialog(mActivity,
																																												Utils.getString(mActivity,R.string.login),
																																												Utils.getString(mActivity,R.string.email)+": "+user_email+"\n"+
																																												Utils.getString(mActivity,R.string.user_name)+": "+user_name,
																																												null);
									UserData user_data=new UserData();
									user_data.mEmailAddress=user_email;
									user_data.mUserName=user_name;
									user_data.mPassword=user_password;
									OFActivity.setMibedorUserData(user_data);
									updateUserAccountOptionsDialog();
								}
								public void onFailure(String msg) {
									Utils.Toast(mActivity, Utils.getString(mActivity, R.string.failed_getting_user_name)+Utils.getString(mActivity,R.string.email)+": "+user_email);
								}
							});
						}
						public void onFailure(String msg) {
							OFAndroid.dismissProgressBox(pb);
							// On failure the login dialog stays open so the user can correct the
							// entries.
							Utils.WarningDialog(mActivity, R.string.login, R.string.login_error, null);
						}
					});
				}
			}
		});

		button_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Log.d("OF", "LOGIN CANCELLED");
				d.dismiss();
			}
		});
		d.show();		
	}
	
	// *********************************************
	// enableForgotPasswordDialog
	
	void enableForgotPasswordDialog() {
		// Every open creates a new dialog with an empty email field; it is not prefilled from
		// stored user data.
		mUserAccountForgotPasswordDialog=new Dialog(mActivity);
		Dialog d=mUserAccountForgotPasswordDialog;
		d.setContentView(R.layout.dialog_user_forgot_password);
		d.setTitle("Re-send forgotten password");
		d.setCancelable(true);

		final EditText user_email=d.findViewById(R.id.user_forgot_password_email);
		ImageView user_email_cancel=d.findViewById(R.id.user_forgot_password_email_cancel);
		user_email_cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { user_email.setText(""); }});
		user_email.setText("");
		
		Button button_send_password=d.findViewById(R.id.user_forgot_password_button_send_password);
		Button button_cancel=d.findViewById(R.id.user_forgot_password_button_cancel);

		button_send_password.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("OF", "RESEND PWD!");
				final String email=user_email.getText().toString();
				// The email is validated locally first, so no request is sent for an address that
				// Login rejects.
				if(!Login.isValidEmail(email)) {
					Utils.WarningDialog(v.getContext(), "Error", Login.getStringInvalidEmail(), null);
		    			} else {
		    				final int pb=OFAndroid.progressBox(Utils.getString(mActivity, R.string.password_reset));
	    				MibedorUserTransactionsManager.trySendPasswordReminder(email, new ListenerUserTransactions() {
	    					public void onSuccess(String msg) {
	    						OFAndroid.dismissProgressBox(pb);
	    						Utils.WarningDialog(mActivity, "Password Reminder", "Password reminder sent to\n"+email, null);
	    						// Only success closes the reminder dialog. On failure it stays
	    						// open and the server's message is shown in the warning.
	    						mUserAccountForgotPasswordDialog.dismiss();
	    					}
	    					public void onFailure(String msg) {
	    						OFAndroid.dismissProgressBox(pb);
	    						Utils.WarningDialog(mActivity, "Error", "Failed to send password reminder for e-mail "+email+" error: "+msg, null);
	    					}
	    				});
	    			}
			}
		});
		button_cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Log.d("OF", "LOGIN CANCELED"); mUserAccountForgotPasswordDialog.dismiss(); }});
		mUserAccountForgotPasswordDialog.show();
	}
	
	// *********************************************
	// registerNewUserDialog
	
	void registerNewUserDialog() {
		// A new registration dialog with all four fields cleared is built each time and stored in
		// the field that the callbacks below dismiss.
		mUserAccountRegisterDialog=new Dialog(mActivity);
		final Dialog d=mUserAccountRegisterDialog;
		d.setContentView(R.layout.dialog_user_register_new);
		d.setTitle("Register a new user");
		d.setCancelable(true);
	
		final EditText user_screen_name_edit_text=d.findViewById(R.id.user_register_dialog_screen_name);
		ImageView user_screen_name_cancel=d.findViewById(R.id.user_register_dialog_screen_name_cancel);
		user_screen_name_cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { user_screen_name_edit_text.setText(""); }});
		final EditText user_email_edit_text=d.findViewById(R.id.user_register_dialog_email);
		ImageView user_email_cancel=d.findViewById(R.id.user_register_dialog_email_cancel);
		user_email_cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { user_email_edit_text.setText(""); }});
		final EditText user_password_edit_text=d.findViewById(R.id.user_register_dialog_password);
		ImageView user_password_cancel=d.findViewById(R.id.user_register_dialog_password_cancel);
		user_password_cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { user_password_edit_text.setText(""); }});
		final EditText user_password_retype_edit_text=d.findViewById(R.id.user_register_dialog_password_retype);
		ImageView user_password_retype_cancel=d.findViewById(R.id.user_register_dialog_password_retype_cancel);
		user_password_retype_cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { user_password_retype_edit_text.setText(""); }});

		user_screen_name_edit_text.setText("");
		user_email_edit_text.setText("");
		user_password_edit_text.setText("");
		user_password_retype_edit_text.setText("");

		mButtonRegister =d.findViewById(R.id.user_register_dialog_button_register);

		final Button button_cancel=d.findViewById(R.id.user_register_dialog_button_cancel);
		CheckBox license_agreement_checkbox = mUserAccountRegisterDialog.findViewById(R.id.checkbox_license_agreement);
		// The listener fires only on later changes, so the block after it sets the register
		// button's starting state from the checkbox's current value.
		license_agreement_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
				boolean is_license_accepted=isChecked;
				mButtonRegister.setEnabled(is_license_accepted);
			}
		});
		if (license_agreement_checkbox.isChecked()) {
			mButtonRegister.setEnabled(true);
		}
		else {
			mButtonRegister.setEnabled(false);
		}
		
		mButtonRegister.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{ 
				final String user_email=user_email_edit_text.getText().toString();
				final String user_display_name=user_screen_name_edit_text.getText().toString();
				final String user_password=user_password_edit_text.getText().toString();
				final String user_password_retype=user_password_retype_edit_text.getText().toString();
				boolean is_ok=true;
				String error_message="";
				// Every check runs and the messages are joined with newlines. The match check is
				// chained to the password check with else, so a mismatch is reported only when the
				// password itself passes. An invalid password with a different retype gives only
				// the password message.
				if(!Login.isValidEmail(user_email)) { is_ok=false; error_message+=Login.getStringInvalidEmail(); }
				if(!Login.isValidUserName(user_display_name)) { is_ok=false; if(error_message.length()>0) error_message+="\n"; error_message+=Login.getStringInvalidUserName(); }
				if(!Login.isValidPasswordRegister(user_password)) { is_ok=false; if(error_message.length()>0) error_message+="\n"; error_message+=Login.getStringInvalidPasswordAtLeast8chars(); } else
				if(user_password.compareTo(user_password_retype)!=0) { is_ok=false; if(error_message.length()>0) error_message+="\n"; error_message+=Login.getStringPasswordsMustMatch(); }
				if(!is_ok) {
					Utils.WarningDialog(v.getContext(), "Error", error_message, null);
				} else {
					// The newsletter choice is read only at submit time and sent with both
					// password entries to tryRegisterNewUser.
					CheckBox subscribe_to_newsletter = mUserAccountRegisterDialog.findViewById(R.id.checkbox_subscribe_to_newsletter);
					MibedorUserTransactionsManager.tryRegisterNewUser(user_display_name, user_email, user_password, user_password_retype, subscribe_to_newsletter.isChecked(), new ListenerUserTransactions() {
						public void onSuccess(String msg) {
							// On success the dialog closes and the user is asked to confirm by
							// email. On failure it stays open and the server's message is shown.
							mUserAccountRegisterDialog.dismiss();
							Utils.WarningDialog(mActivity, "Registering new Mibedor User", "We sent a confirmation e-mail to\n"+user_email+"\nplease click on the link we sent you to activate your account.", null);
						}
						public void onFailure(String msg) {
							Utils.WarningDialog(mActivity, Utils.getString(mActivity,R.string.error), "There was a problem during the registration process:\n"+msg+"\nplease try again.", null);
						}
					});
				}
			}
		});
		
		// Cancel dismisses whichever registration dialog the field holds at that moment.
		button_cancel.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
				Log.d("OF", "REGISTER CANCELLED");
				mUserAccountRegisterDialog.dismiss();
			}
		});
		mUserAccountRegisterDialog.show();
	}

	// *********************************************	
}
