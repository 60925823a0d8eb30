/*
 * Builds and runs the current-table properties dialog. enableDialog fetches the current patch, its
 * performances and its recordings from N, inflates the layout and lets setupDialog wire every
 * button. refreshCurrentPatchAndViews repaints the artwork and text fields from a freshly fetched
 * patch, while refreshCurrentPatchDialog recounts performances and recordings and relabels their
 * buttons; both read mDialogPatchProperties, so enableDialog must run before either. The buttons
 * start and stop audio and performance recording, save, rename, clear, delete, export and share
 * the table, and open child dialogs that are handed this object back. Login state and the table's
 * web page are looked up asynchronously, and their buttons are enabled only when the callbacks
 * arrive.
 */
package com.mibedor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.openframeworks.OFAndroid;

import java.io.File;
import java.util.List;

import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.jni.PatchPerformance;
import com.mibedor.jni.PatchRecordingWrapper;
import com.mibedor.listeners.ListenerOkCancel;
import com.mibedor.listeners.ListenerUserTransactions;

public class DialogCurrentPatchProperties
{
	private static final String TAG = "OF";
	
	private OFActivity mActivity;

	/**
	 * Public and replaced by a new Dialog on each enableDialog call; every refresh method looks
	 * its views up in it, so it must be assigned before they run.
	 */
	public Dialog mDialogPatchProperties;
	/**
	 * Child dialogs are created once per instance and reused each time this dialog is opened.
	 */
	private DialogPatchSave mDialogPatchSave = new DialogPatchSave();
	private DialogSaveRecordingForSamples mDialogPatchSaveRecordingForSamples = new DialogSaveRecordingForSamples();
	private DialogSaveRecordingForSharing mDialogPatchSaveRecordingForSharing = new DialogSaveRecordingForSharing();
	private DialogCurrentPatchPerformances mDialogCurrentPatchPerformances = new DialogCurrentPatchPerformances();
	private DialogCurrentPatchShare mDialogCurrentPatchShare = new DialogCurrentPatchShare();
	private DialogMibedorWebview mDialogMibedorCommunity = new DialogMibedorWebview();

	/**
	 * Lets the anonymous listeners below pass this instance on, since inside them this names the
	 * listener itself.
	 */
	DialogCurrentPatchProperties mThisClass = this;
	
	/**
	 * Returns true only when a user name is known and matches the patch author exactly. compareTo
	 * is case-sensitive, so user "ana" with author "Ana" gives false. An empty user name is
	 * refused even when the author is empty too.
	 */
	private boolean isTableSharingAllowed()
	{
		boolean authors_match = false;
		
		UserData user_data = mActivity.getMibedorUserData();
		if (user_data.mUserName.compareTo(mPatch.getAuthor()) == 0)
			authors_match = true;
		
		boolean allowed = true;
		if (user_data.mUserName.length() <= 0 || authors_match == false)
			allowed = false;
		
		return allowed;
	}

	/**
	 * Offered after audio recording stops. Item 0 saves the recording as a sample, item 1 saves it
	 * for sharing with this dialog as parent, and any other index does nothing. The chooser is
	 * dismissed before the next dialog opens, so only one of them is shown.
	 */
	void showRecordedSampleOptionsDialog(final Patch patch)
	{
		String[] listItems = mActivity.getResources().getStringArray(R.array.recorded_sample_options);
		
		new AlertDialog.Builder(mActivity)
			.setTitle(R.string.recorded_sample_options_title)
			.setCancelable(true)
			.setItems(listItems, new DialogInterface.OnClickListener()
			{ 
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	switch (which)
		        	{
		        		case 0:
		        		    dialog.dismiss();
		        			mDialogPatchSaveRecordingForSamples.enableDialog(mActivity, patch);
		        		    break;
		        		case 1:
		        		    dialog.dismiss();
		        		    mDialogPatchSaveRecordingForSharing.enableDialog(mActivity, patch, mThisClass);
		        		    break;
		        	}
		        }
			})
	        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
	        {
		        public void onClick(DialogInterface dialog, int id)
		        {
		            dialog.dismiss();
		        }
	        }).show();
	}

	/**
	 * Cached current patch. It is re-read from N when the dialog opens, on each view refresh and
	 * after every save or rename.
	 */
	private Patch mPatch;

	/**
	 * Snapshots that refreshCurrentPatchDialog renews; their sizes drive the button labels and
	 * enabled states.
	 */
	PatchPerformance[] mPatchPerformancesList;
	List<PatchRecordingWrapper> mPatchRecordingsList;
	
	/**
	 * Entry point. It sets the activity and patch that every other method relies on, so it must be
	 * called before any of them.
	 */
	public void enableDialog(OFActivity activity)
	{	
		mActivity = activity;
		mPatch = N.getCurrentPatch();
		
		mPatchPerformancesList = N.getCurrentPatchPerformances();
		mPatchRecordingsList = mPatch.getAudioRecordings();
		
		// A new Dialog on each call, so listeners wired by setupDialog belong to one opening only.
		mDialogPatchProperties = new Dialog(mActivity);
		mDialogPatchProperties.setContentView(R.layout.dialog_table_properties);
		mDialogPatchProperties.setTitle(R.string.current_table);
		K.dialogSetDefaults(mDialogPatchProperties, true);
		mDialogPatchProperties.setCancelable(true);
		// Views are filled and buttons wired before show, so the dialog never appears
		// half-populated.
		setupDialog(mDialogPatchProperties);
		mDialogPatchProperties.show();
		mDialogPatchProperties.getWindow().setWindowAnimations(R.style.DialogFade);
	}
	
	public void refreshCurrentPatchAndViews()
	{
		// Re-fetches the patch so changes made by saving, renaming or sharing appear in the
		// fields.
		mPatch = N.getCurrentPatch();
		
		// Update screenshot
		{
			ImageView screenshot_image_view = mDialogPatchProperties.findViewById(R.id.table_properties_screenshot);
			File imgFile = mPatch.getArtworkFile();
			
			// When the artwork file is missing, the previously shown image stays. A layout without
			// the image view is tolerated here, but the text views below are assumed present.
			if (imgFile.exists() && screenshot_image_view != null)
			{
				Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				screenshot_image_view.setImageBitmap(bmp);
			}
		}
		
		// Update description
		{
			TextView table_description_tv = mDialogPatchProperties.findViewById(R.id.table_properties_description_text);
			String table_description = mPatch.description;
			// An empty value shows the placeholder string in italic instead of a blank field;
			// tags, author and title below follow the same pattern.
			if (table_description.length() > 0)
			{
				table_description_tv.setText(table_description);
				table_description_tv.setTextAppearance(mActivity, R.style.styleTextNormal);
			}
			else
			{
				table_description_tv.setText(R.string.empty);
				table_description_tv.setTextAppearance(mActivity, R.style.styleTextItalic);
			}
		}
		
		// Update tags
		{
			TextView table_tags_tv = mDialogPatchProperties.findViewById(R.id.table_properties_tags_text);
			String table_tags = mPatch.tags;
			if (table_tags.length() > 0)
			{
				table_tags_tv.setText(table_tags);
				table_tags_tv.setTextAppearance(mActivity, R.style.styleTextNormal);
			}
			else
			{
				table_tags_tv.setText(R.string.empty);
				table_tags_tv.setTextAppearance(mActivity, R.style.styleTextItalic);
			}
		}

		// Update author
		{
			TextView author_tv = mDialogPatchProperties.findViewById(R.id.table_properties_author_text);
			String author_name = mPatch.getAuthor();
			if (author_name.length() > 0)
			{
				author_tv.setText(author_name);
				author_tv.setTextAppearance(mActivity, R.style.styleTextNormal);
			}
			else
			{
				author_tv.setText(R.string.empty);
				author_tv.setTextAppearance(mActivity, R.style.styleTextItalic);
			}
		}
		
		// Update title
		{
			TextView title_tv = mDialogPatchProperties.findViewById(R.id.table_properties_table_title_text);
			String table_title = mPatch.getTitle();
			if (table_title.length() > 0)
			{
				title_tv.setText(table_title);
				title_tv.setTextAppearance(mActivity, R.style.styleTextNormal);
			}
			else
			{
				title_tv.setText(R.string.empty);
				title_tv.setTextAppearance(mActivity, R.style.styleTextItalic);
			}
		}
	}
	
	public void refreshCurrentPatchDialog()
	{
		mPatchPerformancesList = N.getCurrentPatchPerformances();
		
		// Update performances list
		{
			Button performances_list_button = mDialogPatchProperties.findViewById(R.id.table_properties_button_performances_list);
			
			// With 3 performances the label reads the performances_list string followed by " (3)".
			// With 0 the button is disabled and keeps any listener it already had.
			int performances_count = mPatchPerformancesList.length;
			
			String performances_count_string = mActivity.getString(R.string.performances_list) + " (" + performances_count + ")";
			performances_list_button.setText(performances_count_string);
			
			if (performances_count <= 0)
				performances_list_button.setEnabled(false);
			else
			{
				performances_list_button.setEnabled(true);
				performances_list_button.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Log.i(TAG, "Show Performances list");
						mDialogCurrentPatchPerformances.enableDialog(mActivity, mThisClass);
					}
				});
			}
		}
		
		// Update recordings list
		{
			// Recordings come from the cached mPatch, which this method does not re-fetch; call
			// refreshCurrentPatchAndViews first if the current patch may have changed.
			mPatchRecordingsList = mPatch.getAudioRecordings();

			Button recordings_list_button = mDialogPatchProperties.findViewById(R.id.table_properties_button_manage_and_share_recordings);
			int recordings_count = mPatchRecordingsList.size();

			String recordings_count_string = mActivity.getString(R.string.manage_and_share_recordings) + " (" + recordings_count + ")";
			recordings_list_button.setText(recordings_count_string);
			
			if (recordings_count <= 0)
				recordings_list_button.setEnabled(false);
			else
			{
				recordings_list_button.setEnabled(true);
				// Replaces the listener that setupDialog attached to the same button. This one
				// opens the recordings manager first and then dismisses; the earlier one dismisses
				// first.
				recordings_list_button.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Log.i(TAG, "Show Recordings list");
						
						new DialogManageRecordings().enableDialog(mActivity, mPatch, mThisClass);
						mThisClass.mDialogPatchProperties.dismiss();
					}
				});
			}
		}
	}

	private void setupDialog(final Dialog d)
	{	
		// Caches mPatch and fills the text views before the buttons below read the patch.
		refreshCurrentPatchAndViews();
		
		UserData user_data = mActivity.getMibedorUserData();
		
		boolean show_login_notice = false;
		
		// An empty user name means nobody is logged in, so the notice about saving tables under
		// your name is shown.
		if (user_data.mUserName.length() == 0)
			show_login_notice = true;
		
		if (show_login_notice)
			d.findViewById(R.id.login_to_save_tables_with_your_name).setVisibility(View.VISIBLE);
		else
			d.findViewById(R.id.login_to_save_tables_with_your_name).setVisibility(View.GONE);
		
		mRecButton = d.findViewById(R.id.table_properties_button_start_stop_recording);
		mRecButtonBackground = d.findViewById(R.id.table_properties_button_start_stop_recording_background);
		int rec_button_string_id = 0;
		if (OFActivity.isRecordingAudio())
		{
			rec_button_string_id = R.string.stop_recording;
			// Same colour and icon pairs as in the click handler below; change both places
			// together.
			mRecButtonBackground.setBackgroundColor(0xafff3f3f);
			mRecButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
		}
		else
		{
			rec_button_string_id = R.string.start_recording_audio;
			mRecButtonBackground.setBackgroundColor(0x3fafafaf);
			mRecButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec, 0, 0, 0);
		}
		mRecButton.setText(rec_button_string_id);
		mRecButton.setOnClickListener(new View.OnClickListener()
		{
					public void onClick(View v)
					{
						// The branch follows the live recording flag, not the label, so a toggle
						// made elsewhere is still honoured. Starting records to the temp path and
						// closes the dialog. Stopping keeps it open and asks what to do with the
						// recording.
						if (OFActivity.isRecordingAudio() == false)
						{
							mRecButton.setText(R.string.stop_recording);
							mRecButtonBackground.setBackgroundColor(0xafff3f3f);
							mRecButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
							OFActivity.startRecordingAudio(K.mibedor_filepath_temp_recording);
							mDialogPatchProperties.dismiss();
						}
						else
						{
							mRecButton.setText(R.string.start_recording_audio);
							mRecButtonBackground.setBackgroundColor(0x3fafafaf);
							mRecButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec, 0, 0, 0);
							OFActivity.stopRecordingAudio();
							showRecordedSampleOptionsDialog(mPatch);
						}
					}
		});
		
		
		Button performance_manage_recordings_button = d.findViewById(R.id.table_properties_button_manage_and_share_recordings);
		{
			performance_manage_recordings_button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mDialogPatchProperties.dismiss();
					
					// Dismisses this dialog before opening the manager, which receives this object
					// so it can call back into it.
					new DialogManageRecordings().enableDialog(mActivity, mPatch, mThisClass);
				}
			});
		}
		
		// Sets the performance button's label, colour and listener from the current playback and
		// recording state.
		updatePerformanceControlButtons(d);
	
		Button clear_table_button = d.findViewById(R.id.table_properties_button_remove_all_objects);
		clear_table_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Clears the table through N and closes the dialog without asking for
				// confirmation.
				N.clearTable();
				mDialogPatchProperties.dismiss();
			}
		});
		
		
		Button save_table_button = d.findViewById(R.id.table_properties_button_table_save);
		save_table_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// An untitled table asks for a name first
				if (mPatch.getTitle().length() == 0)
					savePatchWithName();
				else
					savePatchAfterConfirm();
			}
		});

		
		Button delete_table_button = d.findViewById(R.id.table_properties_button_table_delete);
		delete_table_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Confirmation and removal are left to OFActivity; no callback is passed.
				OFActivity.showConfirmRemovePatchDialog(mActivity, mPatch, null);
			}
		});

		
		mButtonGotoTablePage = d.findViewById(R.id.table_properties_button_visit_table_page);
		// Stays disabled until the async lookup supplies a URL. When offline no lookup is made, so
		// it stays disabled for this opening.
		mButtonGotoTablePage.setEnabled(false);
		
		if (OFAndroid.isOnline())
		{
			MibedorUserTransactionsManager.tryGetTablePage(mPatch.getAuthor(), mPatch.getTitle(), new ListenerUserTransactions()
			{
				@Override
				public void onSuccess(String msg)
				{
					Log.d(TAG, "URL retrieved for current table: " + msg);
					mCurrentTableUrl = msg;
					mButtonGotoTablePage.setEnabled(true);
				}
				
				@Override
				public void onFailure(String msg)
				{
					Log.d(TAG, "Unable to retrieve URL for current table: " + msg);
					mCurrentTableUrl = null;
					mButtonGotoTablePage.setEnabled(false);
				}
			});
		}
		
		mButtonGotoTablePage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Guards the case where the lookup failed or has not answered yet.
				if (mCurrentTableUrl != null)
					mDialogMibedorCommunity.enableDialog(mActivity, mCurrentTableUrl, false, false, true);
			}
		});

		
		mButtonTableShare = d.findViewById(R.id.table_properties_button_table_share);
		// Disabled until the async login check confirms the user may share this table.
		mButtonTableShare.setEnabled(false);
		
		MibedorUserTransactionsManager.isLoggedIn(mActivity, new ListenerUserTransactions()
		{
			@Override
			public void onSuccess(String msg)
			{
				if (isTableSharingAllowed())
					mButtonTableShare.setEnabled(true);
				else
					mButtonTableShare.setEnabled(false);
			}
			
			@Override
			public void onFailure(String msg)
			{
				mButtonTableShare.setEnabled(false);
			}
		});
		
		mButtonTableShare.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Login is checked again at click time, since it may have changed after the dialog
				// opened. A logged-out user gets a warning instead of the share dialog.
				MibedorUserTransactionsManager.isLoggedIn(mActivity, new ListenerUserTransactions()
				{
					@Override
					public void onSuccess(String msg)
					{
						if (isTableSharingAllowed())
							mDialogCurrentPatchShare.enableDialog(mActivity, new DialogInterface.OnDismissListener()
							{
								public void onDismiss(final DialogInterface dialog)
								{
									// Sharing may change the patch's fields, so they are reloaded
									// when the share dialog closes.
									refreshCurrentPatchAndViews();
								}
							});
					}
		
					@Override
					public void onFailure(String msg)
					{
						Utils.WarningDialog(mActivity, R.string.error, R.string.you_are_not_currently_logged_in, null);
					}
				});
			}
		});

		
		Button table_back_button = d.findViewById(R.id.table_properties_button_table_back);
		table_back_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mDialogPatchProperties.dismiss();
			}
		});
		
		mButtonExportToSD = d.findViewById(R.id.table_properties_button_export_patch_to_sd);
		mButtonExportToSD.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Export sends empty tags and comment strings and passes the community user name.
				String tags_string = "";
				String comment_string = "";
				
				String msg = "Exporting into folder:\n" + mPatch.getExportRtpFilePath(true);
				Log.i(TAG, msg);
				Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
				
				// The export runs in the background behind its own progress dialog, so this box is
				// shown only while the export is started.
				int pb = OFAndroid.progressBox(Utils.getString(mActivity, R.string.export_table_to_sd));
				mPatch.exportAsync(mActivity, tags_string, comment_string, mActivity.getMibedorCommunityUserName());
				OFAndroid.dismissProgressBox(pb);
			}
		});
		
		// Runs after the recordings button got its first listener. When recordings exist, that
		// listener is replaced; when none exist, the button is disabled.
		refreshCurrentPatchDialog();
		
		Button edit_title_button = d.findViewById(R.id.table_properties_table_title_edit);
		edit_title_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.i(TAG, "Edit Title");
				
				savePatchWithName();
			}
		});
	}
	
	/**
	 * Prompts for a title. It is used for untitled tables and for the edit-title button.
	 */
	private void savePatchWithName()
	{
		mPatch = N.getCurrentPatch();
		
		final TextView text_view_title = mDialogPatchProperties.findViewById(R.id.table_properties_table_title_text);
		
		String initial_text = mPatch.getTitle();
		
		Utils.showEditTextDialog(mActivity, Utils.getString(mActivity, R.string.edit), Utils.getString(mActivity, R.string.table_title),
				initial_text,											
				true,
				new ListenerEditTextDialog()
				{
					public void onTextEntered(String entered_text)
					{
						// Input is trimmed, so a title of only spaces counts as empty and is
						// rejected.
						String s = entered_text.trim();
						if (s.length() == 0)
							Utils.WarningDialog(mActivity, R.string.error, R.string.title_must_not_be_empty, null);
						else
						{
							String logged_in_username = mActivity.getMibedorCommunityUserName();
							// Refuses to save over another user's table under the same title. For
							// example, author "anna", logged-in user "ben" and an unchanged title
							// give the warning; an unknown author or a changed title passes.
							if (mPatch.getAuthor().length() > 0 && mPatch.getAuthor().compareTo(logged_in_username) != 0 && mPatch.getTitle().compareTo(s) == 0)
							{
								Utils.WarningDialog(mActivity, R.string.error, R.string.table_already_existing, null);
							}
							else
							{
								// With nobody logged in, the existing author is kept.
								if (logged_in_username.length() != 0)
									mPatch.setAuthor(mActivity.getMibedorCommunityUserName());

								text_view_title.setText(s);
									
								// Artwork is regenerated from the icon before the save, so the
								// saved table carries it.
								mPatch.GenerateAndSetArtworkFile(mPatch.getIconFile());
								mPatch.saveWithTitle(s);
								// After saving, the patch is re-fetched and its file reloaded, so
								// the table in use and mPatch match the saved copy.
								mPatch = N.getCurrentPatch();
								N.loadPatchAsync(mActivity, mPatch.getPatchFilepath(false), false, null);
								
								// The dialog stays open after a rename, so its fields are
								// repainted with the new title.
								refreshCurrentPatchAndViews();
								
								Utils.Toast(mActivity, mPatch.getPatchString());
							}
						}
					}
					
					public void onCancelPressed(String entered_text)
					{
					}
				}
			);
	}

	/**
	 * Saves a titled table after DialogPatchSave confirms it; cancelling does nothing.
	 */
	private void savePatchAfterConfirm()
	{
		String target_user_name = mActivity.getMibedorUserData().mUserName;
		mDialogPatchSave.enableDialog(mActivity, mPatch, target_user_name,
				new ListenerOkCancel()
				{
					public void onOkPressed()
					{
						UserData user_data = mActivity.getMibedorUserData();
						
						// Only a logged-in user becomes the author; otherwise the existing author
						// is kept.
						if (user_data.mUserName.length() > 0)
							mPatch.setAuthor(user_data.mUserName);
						mPatch.GenerateAndSetArtworkFile(mPatch.getIconFile());
						mPatch.save();
						mPatch = N.getCurrentPatch();
						N.loadPatchAsync(mActivity, mPatch.getPatchFilepath(false), false, null);
						refreshCurrentPatchAndViews();
						
						Utils.Toast(mActivity, mPatch.getPatchString());
						
						// Unlike a rename, a confirmed save closes the properties dialog.
						mDialogPatchProperties.dismiss();
					}
		
					public void onCancelPressed()
					{
					}
				});
	}
	
	private LinearLayout mRecButtonBackground;
	/**
	 * Views cached by setupDialog and updatePerformanceControlButtons so their listeners can
	 * restyle them in place.
	 */
	private Button mRecAndControlPerformanceButton;

	private LinearLayout mRecAndControlPerformanceButtonBackground;

	private Button mRecButton;
	private Button mButtonExportToSD;
	private Button mButtonTableShare;
	private Button mButtonGotoTablePage;
	/**
	 * Table page URL; null until the lookup succeeds, and reset to null on failure.
	 */
	private String mCurrentTableUrl;
	
	/**
	 * Configures the single button shared by performance playback and performance recording.
	 * Playback takes precedence: while a performance is playing, the button only stops it.
	 */
	private void updatePerformanceControlButtons(final Dialog d)
	{
		mRecAndControlPerformanceButton = d.findViewById(R.id.table_properties_button_start_stop_recording_performance);
		mRecAndControlPerformanceButtonBackground = d.findViewById(R.id.table_properties_button_start_stop_recording_performance_background);
		int button_control_performance_string_id = 0;
		if (N.isPerformancePlaying())
		{
			button_control_performance_string_id = R.string.stop_performance_playback;
			mRecAndControlPerformanceButtonBackground.setBackgroundColor(0x7f3fff3f);
			mRecAndControlPerformanceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
			mRecAndControlPerformanceButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// In both branches the method runs again, re-reading the state and attaching a
					// fresh listener. If playback has already ended, the button switches to
					// recording mode.
					if (N.isPerformancePlaying())
					{
						N.stopPerformance();
						updatePerformanceControlButtons(d);
					}
					else
					{
						updatePerformanceControlButtons(d);
					}
				}
			});
		}
		else
		{
			if (OFActivity.isRecordingPerformance())
			{
				button_control_performance_string_id = R.string.stop_recording_performance;
				mRecAndControlPerformanceButtonBackground.setBackgroundColor(0xaf3fff3f);
				mRecAndControlPerformanceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
			}
			else
			{
				button_control_performance_string_id = R.string.start_recording_performance;
				mRecAndControlPerformanceButtonBackground.setBackgroundColor(0x3fafafaf);
				mRecAndControlPerformanceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec, 0, 0, 0);
			}
			mRecAndControlPerformanceButton.setOnClickListener(new View.OnClickListener()
			{
						public void onClick(View v)
						{
							// The native recorder and the Java-side flag are set together, since
							// the flag is what later clicks and labels consult.
							if (OFActivity.isRecordingPerformance() == false)
							{
								mRecAndControlPerformanceButton.setText(R.string.stop_recording_performance);
								mRecAndControlPerformanceButtonBackground.setBackgroundColor(0xaf3fff3f);
								mRecAndControlPerformanceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
								N.startRecordingPerformance();
								OFActivity.setIsRecordingPerformance(true);
								mDialogPatchProperties.dismiss();
							}
							else
							{
								mRecAndControlPerformanceButton.setText(R.string.start_recording_performance);
								mRecAndControlPerformanceButtonBackground.setBackgroundColor(0x3fafafaf);
								mRecAndControlPerformanceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec, 0, 0, 0);
								OFActivity.setIsRecordingPerformance(false);
								
								// The stop time is fixed now, before the name prompt, not when the
								// user confirms.
								N.setPerformanceStopTime();
								
								// Ask for a performance name, defaulting to the table title
								String performance_save_dialog_title = mActivity.getString(R.string.performance);
								// The prompt is pre-filled with the table title, so accepting it
								// unchanged names the performance after the table.
								Utils.showEditTextDialog(mActivity, performance_save_dialog_title,
										"",											
										mPatch.getTitle(),
										false,
										new ListenerEditTextDialog()
								{
									public void onTextEntered(String entered_text)
									{
											// Saves under the entered name, then recounts
											// performances so the list button shows the new total.
											N.stopRecordingPerformanceAndSave(entered_text);
											Log.d(TAG, "Save performance, patch absolute file path: " + mPatch.getPatchFilepath(true)); 
											
											refreshCurrentPatchDialog();
									}
									
									public void onCancelPressed(String entered_text)
									{
										// Cancelling still saves the recording, with an empty
										// name, but does not refresh the performances button.
										N.stopRecordingPerformanceAndSave("");
									}
								}
										);
							}
						}
					});
		}
		// The label is applied last from the id chosen above; the click handlers set their labels
		// directly.
		mRecAndControlPerformanceButton.setText(button_control_performance_string_id);
	}
}
