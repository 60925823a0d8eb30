/*
 * Builds and wires the Android dialogs through which the user sees and changes the state of two
 * accounts: a community account handled through MibedorUserTransactionsManager and a SoundCloud
 * account handled through MibedorSoundcloud. enableUserAccountOptionsDialog creates the options
 * dialog and fills it through updateUserAccountOptionsDialog. That method's button handlers open
 * the login, register, forgot-password or SoundCloud login dialogs, and their success callbacks
 * call the update methods again to redraw the options dialog. The options dialog and its buttons
 * live in fields shared by these methods, so both update methods rely on
 * enableUserAccountOptionsDialog having run first. Server work is asynchronous and reports back
 * through ListenerUserTransactions callbacks.
 */
package com.mibedor;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.openframeworks.OFAndroid;

import com.mibedor.listeners.ListenerUserTransactions;

////////////////////////////////////////////////////////////////////////////////
public class DialogsUserAccountManager
{
///////////////////////////////////////////////////////////////////////////////////////
	DialogsUserAccountManager(OFActivity activity, MibedorUserTransactionsManager user_transactions_manager)
	{
		// The activity is used both as the Context for every dialog and toast and as the store of
		// community and SoundCloud user data.
		mActivity                    = activity;
		mDialogsUserAccountManager   = this;
	}

	
	////////////////////////////////////////////////////////////////////////
	public void updateUserAccountOptionsDialog()
	{
		// Precondition: mUserAccountOptionsDialog must already hold a dialog with the options
		// layout set, as enableUserAccountOptionsDialog arranges. The method is also called again
		// after logout and after login. Each call looks the views up afresh and re-registers every
		// listener, and setOnClickListener replaces the old listener rather than adding another.
		final Dialog d                          = mUserAccountOptionsDialog;
		final TextView login_info_text = d.findViewById(R.id.user_account_options_mibedor_login_status);
		final TextView login_info_email = d.findViewById(R.id.user_account_options_mibedor_login_details_email);
		final TextView login_info_username = d.findViewById(R.id.user_account_options_mibedor_login_details_username);
		// These buttons are kept in fields rather than locals so that
		// updateSoundcloudLoginStatusViews and the anonymous listeners can reach them.
		mButtonLoginLogoutSoundcloud                     = d.findViewById(R.id.user_account_options_button_soundcloud_login_logout);
		mButtonLoginLogoutMibedorCommunity       = d.findViewById(R.id.user_account_options_button_mibedor_login_logout);
		
		mButtonRegisterDialog          = d.findViewById(R.id.user_account_options_button_mibedor_register);
		final Button button_forgot_pwd = d.findViewById(R.id.user_account_options_button_mibedor_forgot_password);
		
		// This must come after the SoundCloud button field is assigned above, because
		// updateSoundcloudLoginStatusViews sets that button's text.
		updateSoundcloudLoginStatusViews();

		mButtonLoginLogoutSoundcloud.setOnClickListener(new OnClickListener() {
		public void onClick(View v) 
		{
			// The one button toggles: when logged in it logs out, clears the stored SoundCloud
			// data and redraws the status views; otherwise it opens the SoundCloud login dialog.
			if(MibedorSoundcloud.isLoggedIn())
			{
				MibedorSoundcloud.logout();
				mActivity.resetSoundcloudUserData();

				Utils.Toast(mActivity,R.string.logging_out_user);

				updateSoundcloudLoginStatusViews();
			}
			else
			{
				enableSoundCloudLoginDialog();
			}
		}});

		final Button button_cancel = d.findViewById(R.id.user_account_options_button_back);		
        // The session check is asynchronous, so the status label, the login/logout label and the
        // register button's enabled state are set only when a callback fires. The email and
        // user-name rows below are filled at once without waiting. Registering is disabled while a
        // session is live.
        MibedorUserTransactionsManager.tryRefreshLoginSession(mActivity, OFActivity.getMibedorUserData(), new ListenerUserTransactions()
		{ public void onSuccess(String msg)
			{
				login_info_text.setText(R.string.logged_in);
				mButtonLoginLogoutMibedorCommunity.setText(R.string.logout);
		        mButtonRegisterDialog.setEnabled(false);
			}
			public void onFailure(String msg)
			{
				login_info_text.setText(R.string.not_logged_in);
				mButtonLoginLogoutMibedorCommunity.setText(R.string.login);
		        mButtonRegisterDialog.setEnabled(true);
			}
		});
	        
	    UserData user_data = mActivity.getMibedorUserData();
		if(user_data.mEmailAddress.length() > 0)
		{
			login_info_email.setVisibility(View.VISIBLE);
			login_info_email.setText(Utils.getString(mActivity, R.string.email) + ": " + user_data.mEmailAddress);
		}
		else
		{
			login_info_email.setVisibility(View.GONE);
		}

	    if(user_data.mUserName.length() > 0)
		{
	    	login_info_username.setVisibility(View.VISIBLE);
			login_info_username.setText(Utils.getString(mActivity, R.string.user_name) + ": " + user_data.mUserName);
		}
		else
		{
			login_info_username.setVisibility(View.GONE);
		}
	        
		mButtonLoginLogoutMibedorCommunity.setOnClickListener(new OnClickListener() {
			
		    public void onClick(View v) 
		    {
		    	Log.d("OF", "TRYING TO LOGIN...");
		    	
            	// Offline clicks only show a toast and never reach the server.
            	if(!OFAndroid.isOnline())
                {
                	Utils.Toast(mActivity,R.string.not_connected_to_internet);
                }
                else
                {
                	// The session is checked again at click time, so the action follows the server
                	// state rather than the button label. On success the user is asked to confirm
                	// logout; on failure the login dialog opens.
                	MibedorUserTransactionsManager.tryRefreshLoginSession(mActivity, OFActivity.getMibedorUserData(), new ListenerUserTransactions()
					{ public void onSuccess(String msg)
						{
							Utils.YesNoCancelDialog(mActivity, Utils.getString(mActivity, R.string.logout), 
								Utils.getString(mActivity, R.string.logout_really_question) + " ?" + "\n" +
								mActivity.getMibedorCommunityUserEmail(), true, 
								new ListenerYesNoCancel()
			    		    {
								public void onYesPressed(Context con)
								{
									Utils.Toast(mActivity, "Logging out user " + mActivity.getMibedorCommunityUserName() +  
										" (" + mActivity.getMibedorCommunityUserEmail() + ")");
									
									// Logout order: the cookies are cleared and the stored user
									// data is reset before the dialog is rebuilt. This way the
									// session refresh in the rebuild finds no session and the
									// labels switch to the logged-out state.
									MibedorUserTransactionsManager.clearCookies(mActivity);
									
									mActivity.resetMibedorUserData();
									
									// The rebuild runs the whole update again, including a fresh
									// session check and new listeners.
									updateUserAccountOptionsDialog();								    								
								} 
								public void onNoPressed(Context con) 
								{
								}
			    		        public void onCancel(Context con) {}
			    		    });
						}
						public void onFailure(String msg)
						{
							enableMibedorUserAccountLoginDialog();
						}
					});
					
                }}});
		
		mButtonRegisterDialog.setOnClickListener(new OnClickListener() {      
			public void onClick(View v) 
		    {
	               Log.d("OF", "NEW USER!");
	               
	                // As with login, registration needs a connection, so offline clicks only show
	                // a toast.
	                if(!OFAndroid.isOnline())
	                {
	                        Utils.Toast(mActivity,R.string.not_connected_to_internet);
	                }
	                else
	                {
	                        registerNewUserDialog();
	                } 
	        }});
		
		
		button_forgot_pwd.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
		        Log.d("OF", "button_forgot_password pressed");
		       
		        // The forgot-password dialog opens only when online, because its send button goes
		        // straight to the server.
		        if(!OFAndroid.isOnline())
		        {
		        	Utils.Toast(mActivity,R.string.not_connected_to_internet);
		        }
		        else
		        {
					enableForgotPasswordDialog();
		        }
			}
		});
		
		button_cancel.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
	        Log.d("OF", "FORGET CANCELLED");
			// The back button only dismisses the options dialog; stored user data is left as it
			// is.
			mUserAccountOptionsDialog.dismiss();
			}
		});
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public void updateSoundcloudLoginStatusViews()
	{
		// This relies on the options dialog field and on the SoundCloud button field that
		// updateUserAccountOptionsDialog assigns. It is also called from the SoundCloud login
		// success callback to redraw after login.
		final Dialog d = mUserAccountOptionsDialog;
		final Context c = mActivity;

		if(MibedorSoundcloud.isLoggedIn())
		{
			// The button shows the action available, not the state: when logged in it reads
			// "<soundcloud>: <logout>".
			String txt = Utils.getString(c, R.string.soundcloud) + ": " + Utils.getString(c, R.string.logout);
			mButtonLoginLogoutSoundcloud.setText(txt);

			TextView stsl = d.findViewById(R.id.user_account_options_soundcloud_login_status);
			stsl.setText(R.string.logged_in);
			
			TextView tv = d.findViewById(R.id.user_account_options_soundcloud_login_details_username);
			tv.setVisibility(View.VISIBLE);
			String user_name = mActivity.getSoundCloudUserName();
    		tv.setText(Utils.getString(mActivity, R.string.user_name) + ": " + user_name);
		}
		else
		{
			String txt = Utils.getString(c, R.string.soundcloud) + ": " + Utils.getString(c, R.string.login);
			mButtonLoginLogoutSoundcloud.setText(txt);

			TextView stsl = d.findViewById(R.id.user_account_options_soundcloud_login_status);
			stsl.setText(R.string.not_logged_in);

    		TextView tv = d.findViewById(R.id.user_account_options_soundcloud_login_details_username);
    		// The user-name text is cleared as well as hidden, so a name from an earlier session
    		// is not left in the view.
    		tv.setText(R.string.empty);
    		tv.setVisibility(View.GONE);
		}
		
	}
	
	////////////////////////////////////////////////////////////////////////
	public void enableUserAccountOptionsDialog()
	{
		// Each call builds a new dialog and stores it in the field, and the update methods act on
		// whichever dialog the field holds.
		mUserAccountOptionsDialog = new Dialog(mActivity);

		mUserAccountOptionsDialog.setContentView(R.layout.dialog_user_account_options);
		mUserAccountOptionsDialog.setTitle(R.string.user_account_manager);
		mUserAccountOptionsDialog.setCancelable(true);
		
		// The views are filled before show so the dialog never appears with layout defaults, apart
		// from the labels that wait for the asynchronous session check.
		updateUserAccountOptionsDialog();
		
		mUserAccountOptionsDialog.show();
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public void enableSoundCloudLoginDialog() 
	{
		// A new dialog is built on each call; it uses the same layout as the community login, with
		// the first field labelled as user name instead of email.
		final Dialog d = new Dialog(mActivity);

		d.setContentView(R.layout.dialog_user_login);
		
		d.setTitle("Soundcloud Login");
		d.setCancelable(true);
		
		// Both fields are prefilled from the stored SoundCloud data, so a retry needs no retyping.
		UserData scud = mActivity.getSoundcloudUserData();

		TextView text_user_or_email = d.findViewById(R.id.login_user_or_email_text_view);
		text_user_or_email.setText(R.string.user_name);

	    final EditText user_login_key = d.findViewById(R.id.user_login_dialog_user_or_email_edit_text);
		ImageView cxle = d.findViewById(R.id.user_login_dialog_user_or_email_edit_text_cancel);
		// Each cancel icon clears only the field next to it.
		cxle.setOnClickListener(new OnClickListener()
		{	public void onClick(View v) { user_login_key.setText(""); } });

	    final EditText user_password = d.findViewById(R.id.user_login_dialog_password_edit_text);
		ImageView cxlp = d.findViewById(R.id.user_login_dialog_password_edit_text_cancel);
		cxlp.setOnClickListener(new OnClickListener()
		{	public void onClick(View v) { user_password.setText(""); } });

		user_login_key.setText(scud.mUserName);
		user_password.setText(scud.mPassword);
	    
		Button button_login = d.findViewById(R.id.user_login_dialog_button_login);
		Button button_cancel = d.findViewById(R.id.user_login_dialog_button_cancel);

		button_login.setOnClickListener(new OnClickListener() 
		{	
			public void onClick(View v) 
			{
				// These lookups return the same views captured above, read at click time so the
				// values are the ones currently typed.
				EditText eml = d.findViewById(R.id.user_login_dialog_user_or_email_edit_text);
		    	String user_name = eml.getText().toString();

		    	EditText pword = d.findViewById(R.id.user_login_dialog_password_edit_text);
		    	String user_password = pword.getText().toString();

		    	boolean is_ok = true;
		    	String error_message = "";
		    	
		    	// Only emptiness is checked here. When both fields are empty, both messages are
		    	// appended with no separator between them.
		    	if(user_name.length() == 0)
		    	{
		    		is_ok = false;
		    		error_message += Login.getStringInvalidUserName();
		    	}
                if(user_password.length() == 0)
		    	{
		    		is_ok = false;
                	error_message += Login.getStringInvalidPassword();
		    	}
		    
		        if(!is_ok)
		        {
		        	Utils.WarningDialog(v.getContext(), Utils.getString(mActivity, R.string.error), error_message, null);
		        }
		        else
		        {
					// The dialog is passed on, so closing it is left to the callee; the views are
					// redrawn here on success.
					MibedorSoundcloud.loginSoundCloud(mActivity, user_name, user_password, 
														null, d, new ListenerUserTransactions(){
						@Override
						public void onSuccess(String msg)
						{
							// On success only the options dialog's SoundCloud views are redrawn;
							// closing the login dialog, which was passed to loginSoundCloud, is
							// left to that call, and failure does nothing here.
							updateSoundcloudLoginStatusViews();
						}
						@Override
						public void onFailure(String msg)
						{
						}
					});
		        }
			}
		});
		
		button_cancel.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
		        Log.d("OF", "SOUNDCLOUD LOGIN CANCELLED");
				// Cancel closes the dialog without touching the stored SoundCloud data.
				d.dismiss();
			}
		});
		d.show();
	}
	

	//////////////////////////////////////////////////////////////////////////
	public void enableMibedorUserAccountLoginDialog()
	{
		final Dialog d = new Dialog(mActivity);

		d.setContentView(R.layout.dialog_user_login);
		
		d.setTitle("Mibedor Community Login");
		d.setCancelable(true);
		
		// The stored community data prefills the email and password fields.
		final UserData user_data = mActivity.getMibedorUserData();

		TextView text_user_or_email = d.findViewById(R.id.login_user_or_email_text_view);
		// The shared login layout's first field is relabelled to email, because the community
		// login identifies users by email.
		text_user_or_email.setText(R.string.email);
		
	    final EditText user_email = d.findViewById(R.id.user_login_dialog_user_or_email_edit_text);
		ImageView cxle = d.findViewById(R.id.user_login_dialog_user_or_email_edit_text_cancel);
		cxle.setOnClickListener(new OnClickListener()
		{	public void onClick(View v) { user_email.setText(""); } });

	    final EditText user_password = d.findViewById(R.id.user_login_dialog_password_edit_text);
		ImageView cxlp = d.findViewById(R.id.user_login_dialog_password_edit_text_cancel);
		cxlp.setOnClickListener(new OnClickListener()
		{	public void onClick(View v) { user_password.setText(""); } });

		user_email.setText(user_data.mEmailAddress);
		user_password.setText(user_data.mPassword);
	    
		Button button_login = d.findViewById(R.id.user_login_dialog_button_login);
		Button button_cancel = d.findViewById(R.id.user_login_dialog_button_cancel);

		button_login.setOnClickListener(new OnClickListener() 
		{	
			public void onClick(View v) 
			{
		    	final EditText eml = d.findViewById(R.id.user_login_dialog_user_or_email_edit_text);
		    	final String user_email = eml.getText().toString();

		    	final EditText pword = d.findViewById(R.id.user_login_dialog_password_edit_text);
		    	final String user_password = pword.getText().toString();

		    	boolean is_ok = true;
		    	String error_message = "";
		    	
		    	// Both checks always run, and their messages are joined with a newline; if both
		    	// fail the warning shows the email message and then the password message on the
		    	// next line.
		    	if(!Login.isValidEmail(user_email))
		    	{
		    		is_ok = false;
		    		error_message += Login.getStringInvalidEmail();
		    	}
		    	
                if(!Login.isValidPasswordLogin(user_password))
		    	{
		    		is_ok = false;
		    		if(error_message.length() > 0) error_message += "\n";
                	error_message += Login.getStringInvalidPassword();
		    	}
		    
		        if(is_ok == false)
		        {
		        	Utils.WarningDialog(v.getContext(), Utils.getString(mActivity, R.string.error), error_message, null);
		        }
		        else
		        {
		        	// The id returned by progressBox is kept so that each callback can dismiss
		        	// that same box.
		        	final int pb = OFAndroid.progressBox(Utils.getString(mActivity, R.string.login));

					MibedorUserTransactionsManager.tryLogin(user_email, user_password, new ListenerUserTransactions()
			    	{   public void onSuccess(String msg)
			    		{
							OFAndroid.dismissProgressBox(pb);
			    			Utils.Toast(mActivity,R.string.logged_in);
			    			d.dismiss();

			    			// Once the login succeeds, the email and password are stored at once
			    			// without a user name, and the options dialog is redrawn; the name is
			    			// filled in by the lookup below.
			    			UserData user_data = new UserData();
			    			user_data.mEmailAddress = user_email;
			    			user_data.mPassword = user_password;
			    			
			    			mActivity.setMibedorUserData(user_data);
		    	        	
			    			updateUserAccountOptionsDialog();

			    			// get user name
			    			updateUserAccountOptionsDialog();
			    			// The user name is fetched by email. On success the callback's msg is
			    			// taken as the name, shown to the user and saved together with the
			    			// email and password, and the options dialog is redrawn again. On
			    			// failure the data saved above stays without a name and only a toast
			    			// appears.
			    			MibedorUserTransactionsManager.tryGetUsernameFromMail(user_email, new ListenerUserTransactions()
			    			{
			    				@Override
								public void onSuccess(String msg)
			    				{
			    					String user_name = msg;
									Utils.WarningDialog(mActivity, Utils.getString(mActivity, R.string.login), 
																   Utils.getString(mActivity, R.string.email) + ": " + user_email + "\n" + 
															       Utils.getString(mActivity, R.string.user_name) + ": " + user_name, null);

									UserData user_data = new UserData();
					    			user_data.mEmailAddress = user_email;
					    			user_data.mUserName = user_name;
					    			user_data.mPassword = user_password;
			    					mActivity.setMibedorUserData(user_data);

			    					updateUserAccountOptionsDialog();
			    				}

			    				@Override
								public void onFailure(String msg)
			    				{
			    					Utils.Toast(mActivity, Utils.getString(mActivity, R.string.failed_getting_user_name) + 
			    						Utils.getString(mActivity, R.string.email) + ": " + user_email);
			    				}
			    			});
			    		}
			    		public void onFailure(String msg)
			    		{
							OFAndroid.dismissProgressBox(pb);
			    			// On a failed login the login dialog stays open, so the user can
			    			// correct the fields and retry.
			    			Utils.WarningDialog(mActivity, R.string.login, R.string.login_error, null);
			    		}
		    		});
		        }
			}
		});
		
		button_cancel.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
		        Log.d("OF", "LOGIN CANCELLED");
				d.dismiss();
			}
		});
		d.show();
	}
	
	////////////////////////////////////////////////////////////////
	void enableForgotPasswordDialog()
	{
		// The dialog is kept in a field because the send callback and the cancel button dismiss it
		// through that field.
		mUserAccountForgotPasswordDialog   = new Dialog(mActivity);
		final Dialog d             = mUserAccountForgotPasswordDialog;
		
		d.setContentView(R.layout.dialog_user_forgot_password);
		d.setTitle("Re-send forgotten password");
		d.setCancelable(true);
		
		final EditText user_email = d.findViewById(R.id.user_forgot_password_email);
	
			ImageView cxle = d.findViewById(R.id.user_forgot_password_email_cancel);
			cxle.setOnClickListener(new OnClickListener()
			{	public void onClick(View v) { user_email.setText(""); } });

	    // Unlike the login dialogs, the email field starts empty and is not prefilled from stored
	    // data.
	    user_email.setText("");
	    
		final Button button_send_password = d.findViewById(R.id.user_forgot_password_button_send_password);
		final Button button_cancel        = d.findViewById(R.id.user_forgot_password_button_cancel);

		button_send_password.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
		        Log.d("OF", "RESEND PWD!");

		        final String email = user_email.getText().toString();

				// An invalid email shows an error and returns before any progress box is opened,
				// so no box is left to dismiss.
				if(!Login.isValidEmail(email))
				{
					Utils.WarningDialog(v.getContext(), "Error", Login.getStringInvalidEmail(), null);
					return;
				}
				
				final int pb = OFAndroid.progressBox(Utils.getString(mActivity, R.string.password_reset));

				// On success the progress box is closed, a notice is shown and the dialog is
				// dismissed. On failure the dialog stays open, and the server's msg is added to
				// the error text.
				MibedorUserTransactionsManager.trySendPasswordReminder(email, new ListenerUserTransactions()
				{
					 public void onSuccess(String msg)
					 {
							OFAndroid.dismissProgressBox(pb);
						    Utils.WarningDialog(mActivity, "Password Reminder", "Password reminder sent to\n" + email, null);
							mUserAccountForgotPasswordDialog.dismiss();
					 }
					 public void onFailure(String msg)
					 {
							OFAndroid.dismissProgressBox(pb);
							Utils.WarningDialog(mActivity, "Error", "Failed to send password reminder for e-mail " + email + "error: " + msg, null);
					 }
				});
			}
		});
		
		button_cancel.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
		        Log.d("OF", "LOGIN CANCELED");
				mUserAccountForgotPasswordDialog.dismiss();
			}
		});
		
		d.show();
	}
	
	////////////////////////////////////////////////////////////////////////
	void registerNewUserDialog()
	{
		// The dialog is kept in a field because the register, cancel and callback code dismiss it
		// and look up its checkboxes through it.
		mUserAccountRegisterDialog   = new Dialog(mActivity);
		final Dialog d = mUserAccountRegisterDialog;
		
		d.setContentView(R.layout.dialog_user_register_new);
		d.setTitle("Register a new user");
		d.setCancelable(true);
		
		final EditText user_screen_name_edit_text = d.findViewById(R.id.user_register_dialog_screen_name);
		ImageView cxlsn = d.findViewById(R.id.user_register_dialog_screen_name_cancel);
		cxlsn.setOnClickListener(new OnClickListener()
		{	public void onClick(View v) { user_screen_name_edit_text.setText(""); } });

		final EditText user_email_edit_text = d.findViewById(R.id.user_register_dialog_email);
		ImageView cxle = d.findViewById(R.id.user_register_dialog_email_cancel);
		cxle.setOnClickListener(new OnClickListener()
		{	public void onClick(View v) { user_email_edit_text.setText(""); } });

		final EditText user_password_edit_text = d.findViewById(R.id.user_register_dialog_password);
		ImageView cxlp = d.findViewById(R.id.user_register_dialog_password_cancel);
		cxlp.setOnClickListener(new OnClickListener()
		{	public void onClick(View v) { user_password_edit_text.setText(""); } });
		
		final EditText user_password_retype_edit_text = d.findViewById(R.id.user_register_dialog_password_retype);
		ImageView cxlpr = d.findViewById(R.id.user_register_dialog_password_retype_cancel);
		cxlpr.setOnClickListener(new OnClickListener()
		{	public void onClick(View v) { user_password_retype_edit_text.setText(""); } });
	    
		// All four fields start empty each time the dialog is built.
		user_screen_name_edit_text.setText("");
	    user_email_edit_text.setText("");
	    user_password_edit_text.setText("");
	    user_password_retype_edit_text.setText("");
	    
		// The register button is kept in a field so the checkbox listener can enable or disable
		// it.
		mButtonRegister = d.findViewById(R.id.user_register_dialog_button_register);
		Button button_cancel   = d.findViewById(R.id.user_register_dialog_button_cancel);

		CheckBox license_agreement_checkbox = mUserAccountRegisterDialog.findViewById(R.id.checkbox_license_agreement);
		
		// The register button is enabled exactly while the license checkbox is checked.
		license_agreement_checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
		        boolean is_license_accepted = isChecked;
		        mButtonRegister.setEnabled(is_license_accepted);
		    }
		});

		// The change listener fires only on later changes, so the button's starting state is
		// copied here from the checkbox's current state.
		if(license_agreement_checkbox.isChecked())
		{
			mButtonRegister.setEnabled(true);
		}
		else
		{
			mButtonRegister.setEnabled(false);
		}

		mButtonRegister.setOnClickListener(new OnClickListener()
		{
            public void onClick(View v)
            {
		    	final String user_email = user_email_edit_text.getText().toString();
		        String user_display_name = user_screen_name_edit_text.getText().toString();
		    	String user_password = user_password_edit_text.getText().toString();
                String user_password_retype = user_password_retype_edit_text.getText().toString();
		    	
		        boolean is_ok = true;
		        String error_message = "";
		        
				// All the checks run, and failures are joined by newlines. The retype is compared
				// only when the password passes the register rule, so "passwords must match" never
				// appears next to the password-rule message. compareTo returning 0 means the
				// strings are equal, with case counted.
				if(!Login.isValidEmail(user_email))
		        {
					is_ok = false;
					error_message += Login.getStringInvalidEmail();
		        }
		        
		        if(!Login.isValidUserName(user_display_name))
		        {
		        	is_ok = false;
		        	if(error_message.length() > 0) error_message += "\n";
		    		error_message += Login.getStringInvalidUserName();
		        }
		        
		        if(!Login.isValidPasswordRegister(user_password))
		        {
		        	is_ok = false;
		        	if(error_message.length() > 0) error_message += "\n";
		    		error_message += Login.getStringInvalidPasswordAtLeast8chars();
		        }
		        else
		        {
		        	if(user_password.compareTo(user_password_retype) != 0)
		        	{
		        		is_ok = false;
		            	if(error_message.length() > 0) error_message += "\n";
		    		    error_message += Login.getStringPasswordsMustMatch();
		        	}
		        }

				if(!is_ok)
		        {
		        	Utils.WarningDialog(v.getContext(), "Error", error_message, null);
		        }
				else
		        {
		        	// The newsletter choice is read when register is pressed, not when the dialog
		        	// is built.
		        	final CheckBox subscribe_to_newsletter = mUserAccountRegisterDialog.findViewById(R.id.checkbox_subscribe_to_newsletter);
					// On success the dialog closes and the user is told to confirm by email. On
					// failure it stays open with the server's msg, so the user can correct the
					// fields and retry.
					MibedorUserTransactionsManager.tryRegisterNewUser(user_display_name, user_email, user_password, user_password_retype, subscribe_to_newsletter.isChecked(), new ListenerUserTransactions()
				    {
					    public void onSuccess(String msg)
						{
					    	mUserAccountRegisterDialog.dismiss();
							Utils.WarningDialog(mActivity, "Registering new Mibedor User", "We sent a confirmation e-mail to\n" + user_email +
									"\nplease click on the link we sent you to activate your account.", null);
					    }
					    public void onFailure(String msg)
					    {
				            Utils.WarningDialog(mActivity, Utils.getString(mActivity, R.string.error), 
														     "There was a problem during the registration process:\n" + 
														     msg + "\n" + "please try again.", null);
					    }
					});
		        }
            }
        }
        );
		
		button_cancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
		        Log.d("OF", "REGISTER CANCELLED");
				// Cancel only dismisses the register dialog; nothing has been sent to the server
				// by then.
				mUserAccountRegisterDialog.dismiss();
			}
		});
		
		d.show();
	}
	
/////////////////////////////////////////////////////////////////////////////////////
	private Dialog mUserAccountRegisterDialog;
	/**
	 * Set by enableUserAccountOptionsDialog and read by both update methods and the back button;
	 * it must be non-null before either update method runs.
	 */
	private Dialog mUserAccountOptionsDialog;
	private Dialog mUserAccountForgotPasswordDialog;
	/**
	 * This and the next button fields are reassigned on every updateUserAccountOptionsDialog call,
	 * so they refer to the views of the current options dialog.
	 */
	private Button mButtonLoginLogoutSoundcloud;
	private Button mButtonLoginLogoutMibedorCommunity;	
	private Button mButtonRegisterDialog;
	/**
	 * Assigned in registerNewUserDialog and toggled by the license checkbox listener.
	 */
	private Button mButtonRegister;
	/**
	 * This is the owning activity. It is the Context for every dialog and toast, and the getter
	 * and setter of both accounts' user data.
	 */
	private OFActivity mActivity;
	private DialogsUserAccountManager mDialogsUserAccountManager;
}
