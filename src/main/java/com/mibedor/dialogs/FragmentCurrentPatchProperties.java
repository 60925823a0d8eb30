/*
 * Builds and wires the properties panel for the current table, used either as a fragment view
 * inflated in onCreateView or as a standalone Dialog that enableDialog builds from the same
 * layout. Both paths go through setupDialog, which stores the root view in mRootView and reads the
 * current patch. It then fills the text views, shows or hides the save, export, share and
 * recording controls depending on whether saving the patch is allowed, and attaches click
 * handlers. refreshCurrentPatchViews and refreshCurrentPatchLists redraw labels, artwork and list
 * counts from mPatch and mRootView, so setupDialog must have run first. Several handlers close the
 * panel through dismissDialog, and some rebuild it through setupDialog once another dialog closes.
 */
package com.mibedor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.openframeworks.OFAndroid;

import com.actionbarsherlock.app.SherlockFragment;
import com.mibedor.K;
import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.MibedorUserTransactionsManager;
import com.mibedor.UserData;
import com.mibedor.iab.InAppBilling;
import com.mibedor.iab.InAppProduct;
import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.jni.PatchPerformance;
import com.mibedor.jni.PatchRecordingWrapper;
import com.mibedor.listeners.ListenerEditTextDialog;
import com.mibedor.listeners.ListenerOkCancel;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.Utils;

import java.io.File;
import java.util.List;

public class FragmentCurrentPatchProperties extends SherlockFragment {
	private static final String TAG = "OF";

	private Button mButtonExportToSD;
	private Button mButtonNotLoggedIn;
	private Button mButtonSaveTable;
	private Button mButtonTableShare;
	private Button mButtonGotoTablePage;
	private Button mRecAndControlPerformanceButton;
	private Button mRecButton;
	/**
	 * Set only by the table-page lookup's success callback and cleared on its failure; the
	 * go-to-page click does nothing while it is null.
	 */
	private String mCurrentTableUrl;
	/**
	 * Non-null only after enableDialog has run; dismissDialog uses it to tell the
	 * standalone-dialog mode from the embedded-panel mode.
	 */
	private Dialog mDialogPatchProperties;
	private Patch mPatch;
	/**
	 * Re-read in setupDialog and in refreshCurrentPatchLists; the two list sizes become the counts
	 * shown on the performances and recordings buttons.
	 */
	PatchPerformance[] mPatchPerformancesList;
	List<PatchRecordingWrapper> mPatchRecordingsList;
	
	/**
	 * Every view lookup outside setupDialog searches this view, so the refresh methods and
	 * savePatchWithName work only after setupDialog has stored it.
	 */
	private View mRootView;
	
	/**
	 * Passed to the manage-recordings dialog; when that dialog closes it reopens the properties
	 * tab and rebuilds this panel, so the recording count and buttons reflect the recordings as
	 * they now are.
	 */
	DialogInterface.OnDismissListener mDialogOnDismissListener = new DialogInterface.OnDismissListener() {	    	
		@Override
		public void onDismiss(DialogInterface dialog) {
    	    OFActivity act = (OFActivity) mRootView.getContext(); // the tab was closed for the panel: no getActivity() now
    	    if (act != null){
    	    	act.switchToCurrentTablePropertiesTab(true);
    	    }
			// setupDialog returns at once if the fragment is no longer added, so this rebuild is
			// harmless after detachment.
			setupDialog(mRootView);
		}
	};
	
	private DialogPatchSave              mDialogPatchSave = new DialogPatchSave();
	private DialogSaveRecordingForSamples mDialogPatchSaveRecordingForSamples = new DialogSaveRecordingForSamples();
	private DialogSaveRecordingForSharing mDialogPatchSaveRecordingForSharing = new DialogSaveRecordingForSharing();
	private DialogCurrentPatchPerformances mDialogCurrentPatchPerformances = new DialogCurrentPatchPerformances();
	private DialogCurrentPatchShare mDialogCurrentPatchShare = new DialogCurrentPatchShare();
	/**
	 * Lets anonymous listeners pass the fragment itself, since inside them this refers to the
	 * listener object.
	 */
	FragmentCurrentPatchProperties mThisClass = this;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // attachToRoot is false because the fragment returns the view and the framework attaches
	    // it to the container.
	    View v = inflater.inflate(R.layout.dialog_table_properties, container, false);
	    setupDialog(v);
	    return v;
	}	
	
	
	/**
	 * True only for a logged-in user who is the patch author: an empty user name gives false even
	 * when the author is also empty and the two compare equal, while a non-empty user name equal
	 * to the author gives true.
	 */
	private boolean isTableSharingAllowed(){
		UserData user_data = OFActivity.getMibedorUserData();
		boolean is_same_artist = user_data.mUserName.compareTo(mPatch.getAuthor()) == 0;
		boolean table_sharing_allowed = user_data.mUserName.length() > 0 ? is_same_artist : false;
		return table_sharing_allowed;
	}
	
	
	/**** RECORDING OPTION DIALOG ***/
	
	void showRecordedSampleOptionsDialog(final Patch patch) {
		// The chooser's entries come from the recorded_sample_options array, so the order of that
		// array decides which dialog each index opens below.
		final OFActivity activity = (OFActivity) getActivity();
		String[] options = activity.getResources().getStringArray(R.array.recorded_sample_options);
		new AlertDialog.Builder(activity)
		.setTitle(R.string.recorded_sample_options_title)
		.setCancelable(true)
		.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 opens the save-as-sample dialog and index 1 the save-for-sharing dialog;
				// any other index does nothing.
				switch(which){
				case 0:
					dialog.dismiss();
					// TODO: Make this dialog stop being displayed when screen rotates
					mDialogPatchSaveRecordingForSamples.enableDialog(activity, patch);					
					break;
				case 1:
					dialog.dismiss();
					mDialogPatchSaveRecordingForSharing.enableDialog(activity, patch, mThisClass);
					break;
				}

			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}    	
		}).show();	
	}
	
	public void enableDialog(OFActivity activity) {
		
		
		// Standalone mode: a separate Dialog shows the same layout that onCreateView inflates for
		// the fragment.
		mDialogPatchProperties = new Dialog(activity, R.style.MibedorDialog);
		mDialogPatchProperties.setContentView(R.layout.dialog_table_properties);
		mDialogPatchProperties.setTitle(R.string.current_table);
		mDialogPatchProperties.setCancelable(true);
		// android.R.id.content is the dialog's content frame, so the view lookups in setupDialog
		// find this layout's children just as they would in the fragment view.
		setupDialog(mDialogPatchProperties.findViewById(android.R.id.content));
		mDialogPatchProperties.show();
		
		
	}
	
	public void refreshCurrentPatchViews(){
		
		// Both guards stop the refresh when the fragment is detached, because the text-appearance
		// calls below need an activity context.
		if (!isAdded()) return;
		
		OFActivity activity = (OFActivity) getActivity(); 
		if (activity == null) return;
		
		// Re-read on each refresh so that title, author and other changes made by saving or
		// sharing appear.
		mPatch = N.getCurrentPatch();
		
        // TODO: Not highly optimized we have to do it even if the file does not change ID... 
		ImageView screenshot_image_view = mRootView.findViewById( R.id.table_properties_screenshot);
		// The artwork is decoded in full on every call; if the file does not exist, the image view
		// keeps whatever it showed before.
		File imgFile = mPatch.getArtworkFile();
		if(imgFile.exists() && screenshot_image_view != null){
			Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			screenshot_image_view.setImageBitmap(bmp);
		}

		// Populate textviews
		TextView table_description_tv = mRootView.findViewById(R.id.table_properties_description_text);
		String table_description = mPatch.description;
		// An empty field shows the shared empty placeholder in italics instead of blank text; tags
		// follow the same rule, and author and title use fixed placeholder text.
		if (table_description.length() > 0){
			table_description_tv.setText(table_description);
			table_description_tv.setTextAppearance(activity, R.style.styleTextNormal);
		}else{
			table_description_tv.setText(R.string.empty);
			table_description_tv.setTextAppearance(activity, R.style.styleTextItalic);			
		}
		
		TextView table_tags_tv = mRootView.findViewById(R.id.table_properties_tags_text);
		String table_tags = mPatch.tags;
		if (table_tags.length() > 0){
			table_tags_tv.setText(table_tags);
			table_tags_tv.setTextAppearance(activity, R.style.styleTextNormal);
		}else{
			table_tags_tv.setText(R.string.empty);
			table_tags_tv.setTextAppearance(activity, R.style.styleTextItalic);			
		}
		
		
		TextView author_tv = mRootView.findViewById(R.id.table_properties_author_text);
		String author_name = mPatch.getAuthor();
		if (author_name.length() > 0){
			author_tv.setText(author_name);
			author_tv.setTypeface(null, Typeface.NORMAL);
			author_tv.setTextAppearance(activity, R.style.styleTextNormal);
		}else{
			author_tv.setText("no author");
			author_tv.setTypeface(null, Typeface.ITALIC);
			author_tv.setTextAppearance(activity, R.style.styleTextItalic);			
		}
		
		TextView title_tv = mRootView.findViewById(R.id.table_properties_table_title_text);		
		String table_title = mPatch.getTitle();
		if (table_title.length() > 0){
			title_tv.setText(table_title);
			title_tv.setTypeface(null, Typeface.NORMAL);
			title_tv.setTextAppearance(activity, R.style.styleTextNormal);
		}else{
			title_tv.setText("no title");
			title_tv.setTypeface(null, Typeface.ITALIC);
			title_tv.setTextAppearance(activity, R.style.styleTextItalic);			
		}
		
	}
	
	public void refreshCurrentPatchLists(){
		// Needs mRootView and mPatch from setupDialog, and an attached fragment, because activity
		// is used below without a null check.
		final OFActivity activity = (OFActivity) getActivity(); 
		
		
		// Populate the performances and recording listviews and lists
		
		mPatchPerformancesList   = N.getCurrentPatchPerformances();
		
		
		Button performances_list_button = mRootView.findViewById(
				R.id.table_properties_button_performances_list);
		int performances_count = mPatchPerformancesList.length;
		// The label is the resource string followed by the count in brackets, so three
		// performances give the performances_list text followed by " (3)".
		String performances_count_string = activity.getString(R.string.performances_list) + " (" + performances_count  + ")";
		performances_list_button.setText(performances_count_string);
		// With no performances the button is disabled; a listener set by an earlier call stays
		// attached but cannot fire while the button is disabled.
		if (performances_count <= 0){
			performances_list_button.setEnabled(false);
		}else{
			performances_list_button.setEnabled(true);
			performances_list_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.i(TAG,"Show Performances list");
					mDialogCurrentPatchPerformances.enableDialog(activity, mThisClass);
				}
			});
		}
		
		// Populate audio recordings list

		mPatchRecordingsList = mPatch.getAudioRecordings();
		
		Button recordings_list_button = mRootView.findViewById(
				R.id.table_properties_button_manage_and_share_recordings);
		int recordings_count = mPatchRecordingsList.size();
		String recordings_count_string = activity.getString(R.string.manage_and_share_recordings) + " (" + recordings_count + ")";
		recordings_list_button.setText(recordings_count_string);
		
		if (recordings_count <= 0){
			recordings_list_button.setEnabled(false);
		}else{
			recordings_list_button.setEnabled(true);
			// Replaces the listener that setupDialog attached to this same button; both close the
			// panel and open the manage-recordings dialog with the rebuild listener.
			recordings_list_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					dismissDialog();
					activity.mDialogManageRecordings.enableDialog(activity, mPatch, mDialogOnDismissListener);
					
				}
			});
		}
	}
	
	private TextView generateMissingItemTextView(String text, Context c) {
		// These params only supply width and height; they are copied into LinearLayout params so
		// that margins can be set on each row of the missing-features list.
		ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
		lp.width = ViewPager.LayoutParams.MATCH_PARENT;
		lp.height = ViewPager.LayoutParams.WRAP_CONTENT;

		// Convert 8dip to inpixels
		float margin_size_in_dp = 8;
		float display_scale = getResources().getDisplayMetrics().density; // 0.75, 1, 1.5, 2... for 120dpi ldpi, 160dpi  mdpi, 240dpi hdpi, 360dpi  tvdpi...
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 8 * 1.5 + 0.5
		// = 12.5, which truncates to 12 pixels on each side.
		final int dpAsPixels = (int) (margin_size_in_dp*display_scale + 0.5f);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( lp );
		final int lm = dpAsPixels;
		llp.setMargins(lm,lm,lm,lm);

		TextView tv = new TextView(c);
		tv.setLayoutParams(llp);
		tv.setText(text);
		final float kPatchPropertiesSectionTextSize = 18.0f;
		// The size is in sp, so it follows the user's font-scale setting as well as screen
		// density.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, kPatchPropertiesSectionTextSize);
		return tv;
	}
	
	// TODO: put in utils
	private void showView(View view){
		view.setVisibility(View.VISIBLE);
	}
	
	// TODO: put in utils
	private void hideView(View view){
		view.setVisibility(View.GONE);
	}
	
	private void setupDialog(View d){
		// Returns before touching any view when the fragment is not attached, so a rebuild started
		// by a late dismiss listener does nothing.
		if(!isAdded()) return;
		
		// In reduced mode, used when saving the current patch is not allowed, the save button,
		// performance-recording button, save/export/share section and export button are hidden,
		// and the missing-features list is shown instead.
		final boolean is_reduced_interface = !N.isCurrentPatchSavingAllowed();

		// NOTE: Keep in mind this Dialog box is treated as a fragment
		mRootView = d;
		// We hook the settings button
		OFActivity activity = (OFActivity) getActivity();
		if (activity != null){
			activity.hookSettingsButton(mRootView);
		}
		
		
		mPatch = N.getCurrentPatch();

		// With no current patch only the root view and the settings hook are updated; no field is
		// filled and no button gets a handler.
		if (mPatch != null){

			mPatchPerformancesList   = N.getCurrentPatchPerformances();
			mPatchRecordingsList = mPatch.getAudioRecordings(); 
			
			refreshCurrentPatchViews();

			UserData user_data = OFActivity.getMibedorUserData();
			boolean is_user_logged_in = user_data.mUserName.length() > 0;
			mButtonNotLoggedIn = 
					(Button)d.findViewById(R.id.login_to_save_tables_with_your_name);
			// The login prompt appears only in full mode for a user with an empty user name; once
			// the account dialog closes the whole panel is rebuilt so the new login state takes
			// effect.
			if (!is_reduced_interface && !is_user_logged_in){
				showView(mButtonNotLoggedIn);
				mButtonNotLoggedIn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OFActivity activity = (OFActivity) getActivity();
						if(activity != null){
							activity.showUserAccountOptionsDialog(new DialogInterface.OnDismissListener() {		
								@Override
								public void onDismiss(DialogInterface dialog) {
									setupDialog(mRootView);
								}
							});
						}	
					}
				});				
			}else{
				hideView(mButtonNotLoggedIn);
			}

			
			
			//*****************************************************
			// MISSING FEATURES TABLE
			//*****************************************************

			LinearLayout missing_features_list = d.findViewById(R.id.missing_features_listview);
			if (is_reduced_interface){
				InAppBilling iab = OFActivity.getInAppBilling();
				showView(missing_features_list);
				// rows of an earlier setup go; the first child is the list's heading
				missing_features_list.removeViews(1, missing_features_list.getChildCount() - 1);
				String missing_skus[] = N.getNonPurchasedFeaturesForCurrentPatch();
				// Without a billing object a single "-" row fills the list; otherwise each missing
				// SKU gets a row named after its product, or the raw SKU when no product is found.
				if (iab == null){
					 missing_features_list.addView(generateMissingItemTextView("-", activity));
				}else{
					for(String sku:missing_skus){
						Log.d(TAG,"Missing SKU: "+sku) ;
						InAppProduct product = iab.getProductForSku(sku);
						TextView missing_item_textview = generateMissingItemTextView(product != null ? product.getName() : sku, activity);
						missing_features_list.addView(missing_item_textview);
					} 	
				}

				// Tapping the list opens the store tab when online and otherwise asks the user to
				// set up connectivity.
				missing_features_list.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OFActivity activity = (OFActivity) getActivity();
						if(activity != null){
							if(!OFAndroid.isOnline()){
                            	Utils.askConnectivitySetup(activity);
							}else{
								activity.switchToMibedorStoreTab();
							}
						}					
					}
				});
			}else{
				hideView(missing_features_list);

			}


			// Save Table
			mButtonSaveTable = d.findViewById( R.id.table_properties_button_table_save);
			if (is_reduced_interface){
				hideView(mButtonSaveTable);
			}else{
				showView(mButtonSaveTable);
				mButtonSaveTable.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						savePatchWithName();
					}
				});				
			}

			// Start/stop audio recording
			mRecAndControlPerformanceButton = d.findViewById( R.id.table_properties_button_start_stop_recording_performance);
			if (is_reduced_interface){
				hideView(mRecAndControlPerformanceButton);
			}else{
				showView(mRecAndControlPerformanceButton);
			}

			mRecButton = d.findViewById( R.id.table_properties_button_start_stop_recording);
			int rec_button_string_id;

			// Label and icon show the recording state at build time; the click handler checks the
			// state again instead of trusting the label.
			if (OFActivity.isRecordingAudio()){
				rec_button_string_id = R.string.stop_recording;
				mRecButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
			}else{
				rec_button_string_id = R.string.start_recording_audio;;
				mRecButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec, 0, 0, 0);
			}
			mRecButton.setText(rec_button_string_id);
			mRecButton.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starting writes to the temporary recording path and closes the panel;
					// stopping opens the chooser that keeps the recording as a sample or for
					// sharing.
					if (!OFActivity.isRecordingAudio()){						
						mRecButton.setText(R.string.stop_recording);
						mRecButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
						OFActivity.startRecordingAudio(K.mibedor_filepath_temp_recording);
						dismissDialog();
					}else{
						mRecButton.setText(R.string.start_recording_audio);
						mRecButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec, 0, 0, 0);
						OFActivity.stopRecordingAudio();
						showRecordedSampleOptionsDialog(mPatch);
					}
				}
			});


			// This listener is later replaced by refreshCurrentPatchLists when there are
			// recordings, or left inert when that method disables the button.
			Button manage_and_share_recordings = d.findViewById( R.id.table_properties_button_manage_and_share_recordings);
			manage_and_share_recordings.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					OFActivity activity = (OFActivity) getActivity();
					dismissDialog();
					activity.mDialogManageRecordings.enableDialog(activity, mPatch, mDialogOnDismissListener);
				}
			});
			
			
			// Must follow the lookup of mRecAndControlPerformanceButton above, which this method
			// sets up.
			updatePerformanceControlButtons(d);

			Button remove_all_objects = d.findViewById(R.id.table_properties_button_remove_all_objects);
			remove_all_objects.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The table is cleared at once with no confirmation, then the panel closes.
					N.clearTable();
					dismissDialog();
				}
			});

			Button delete_table = d.findViewById(R.id.table_properties_button_table_delete);
			delete_table.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Removal goes through a confirmation dialog; no listener is passed, so this
					// panel is not refreshed afterwards.
					OFActivity.showConfirmRemovePatchDialog(FragmentCurrentPatchProperties.this.getActivity(), mPatch, null);
				}
			});
			
			mButtonGotoTablePage = d.findViewById(R.id.table_properties_button_visit_table_page);	
			// Stays disabled until the asynchronous lookup below returns a URL; when offline no
			// lookup runs and the button stays disabled.
			mButtonGotoTablePage.setEnabled(false);
			
			if (OFAndroid.isOnline()){
			
				MibedorUserTransactionsManager.tryGetTablePage(mPatch.getAuthor(), mPatch.getTitle(), 
							new ListenerUserTransactions(){
						
								@Override
								public void onSuccess(String msg) {
									Log.d(TAG, "URL retrieved for current table: "+msg);
									mCurrentTableUrl = msg;
									mButtonGotoTablePage.setEnabled(true);
								}            		
		            			
								@Override
								public void onFailure(String msg) {
									Log.d(TAG, "Unable to retrieve URL for current table: "+msg);
									mCurrentTableUrl = null;
									mButtonGotoTablePage.setEnabled(false);
		            			}	
						}
				);	
			}

			
			mButtonGotoTablePage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					OFActivity activity = (OFActivity) getActivity();
					if(mCurrentTableUrl != null && activity != null){
						activity.switchToWebviewTab(mCurrentTableUrl);
					}            		
				}
			});
			
			// Show/hide save/export/share button
			LinearLayout table_save_export_share_section = d.findViewById(R.id.table_save_export_share_section);
			if (is_reduced_interface){
				hideView(table_save_export_share_section);
			}else{
				showView(table_save_export_share_section);
			}
			
			// Share button
			mButtonTableShare = d.findViewById(R.id.table_properties_button_table_share);
			mButtonTableShare.setEnabled(false);
			// Share starts disabled and is enabled only if the login check succeeds and the
			// logged-in user is the patch author.
			MibedorUserTransactionsManager.isLoggedIn( getActivity(), new ListenerUserTransactions() {
				@Override
				public void onSuccess(String msg) {
					if(isTableSharingAllowed())
						mButtonTableShare.setEnabled(true);
					else
						mButtonTableShare.setEnabled(false);
				}
				@Override
				public void onFailure(String msg) {
					mButtonTableShare.setEnabled(false);
				}});
			mButtonTableShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click repeats the online and login checks because either may have
					// changed since the panel was built; a logged-in user who is not the author
					// gets no dialog and no message.
					if (!OFAndroid.isOnline()){
                    	Utils.askConnectivitySetup(FragmentCurrentPatchProperties.this.getActivity());
                    	return;
                    }
					
					MibedorUserTransactionsManager.isLoggedIn( getActivity(), new ListenerUserTransactions() {
						@Override
						public void onSuccess(String msg) {

							if(isTableSharingAllowed()){
								final OFActivity activity = (OFActivity) getActivity();
								mDialogCurrentPatchShare.enableDialog(activity, 
									new DialogInterface.OnDismissListener() {		
										@Override
										public void onDismiss(DialogInterface dialog) {
											// Views are refreshed after the share dialog closes so
											// that changes made while sharing appear.
											refreshCurrentPatchViews();
										}
									});
							}
						}
						
						@Override
						public void onFailure(String msg) {
							Utils.WarningDialog(FragmentCurrentPatchProperties.this.getActivity(), R.string.error, 
									R.string.you_are_not_currently_logged_in, null);						
						}

					});
				}
			});

			// Export button
			mButtonExportToSD = d.findViewById(R.id.table_properties_button_export_patch_to_sd);
			if (is_reduced_interface){
				hideView(mButtonExportToSD);
			}else{
				showView(mButtonExportToSD);
				mButtonExportToSD.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						String tags_string = null;
						String comment_string = null; 
						// Tags and comment are passed as null, and the author is the community
						// user name.
						mPatch.exportAsync(FragmentCurrentPatchProperties.this.getActivity(), tags_string, comment_string, OFActivity.getMibedorCommunityUserName());
					}
				});
			}
			// Runs last so the count labels, enabled state and listeners it sets win over the
			// recordings-button listener attached above.
			refreshCurrentPatchLists();
		}
	}
	
	/**
	 * In dialog mode it dismisses the dialog; in panel mode it asks the activity to hide its
	 * custom menu, and does nothing if the fragment is detached.
	 */
	protected void dismissDialog(){
		if (mDialogPatchProperties != null){
			mDialogPatchProperties.dismiss();
		}else{
			OFActivity activity = ((OFActivity)getActivity());
			if (activity != null){
				activity.hideCustomMenu();
			}
		}
	}
	
	private void savePatchWithName(){
		// Re-read so the title and author checks below use the patch as it is now.
		mPatch = N.getCurrentPatch();
		
		final OFActivity activity = (OFActivity) getActivity();
		final TextView text_view_title = mRootView.findViewById( R.id.table_properties_table_title_text ); 
		String initial_text = mPatch.getTitle();
		Utils.showEditTextDialog(activity, Utils.getString(activity, R.string.save_table), 
				Utils.getString(activity, R.string.table_title), initial_text, true,
				new ListenerEditTextDialog(){
			@Override
			public void onTextEntered(String entered_text, DialogInterface d) {
				String s = entered_text.trim(); 
				// The title is trimmed first, so a title made only of spaces is rejected like an
				// empty one.
				if (s.length() == 0){
					Utils.WarningDialog(FragmentCurrentPatchProperties.this.getActivity(), R.string.error, R.string.title_must_not_be_empty, null);
				}else{
					
					String logged_in_username = OFActivity.getMibedorCommunityUserName();
					// Blocks overwriting another author's table under the same title: with author
					// A, logged-in user B and current title "Loop", entering "Loop" is rejected,
					// while "Loop2" is saved with B as author.
					if (mPatch.getAuthor().length() > 0 && 
							mPatch.getAuthor().compareTo(logged_in_username) != 0 &&
							mPatch.getTitle().compareTo(s) == 0 ){
						Utils.WarningDialog(FragmentCurrentPatchProperties.this.getActivity(), R.string.error, R.string.table_already_existing, null);
					}else{					
						// The author is replaced only when someone is logged in, so a save without
						// a login keeps the existing author.
						if (logged_in_username.length() != 0){
							mPatch.setAuthor(OFActivity.getMibedorCommunityUserName());
						}
						text_view_title.setText(s);
						// Artwork is regenerated from the icon file before the save, then the edit
						// dialog closes and the views redraw.
						mPatch.GenerateAndSetArtworkFile(mPatch.getIconFile());
						mPatch.saveWithTitle(s);
						d.dismiss();
						refreshCurrentPatchViews();
					}



				}
			}
			@Override
			public void onCancelPressed(String entered_text, DialogInterface d) {
			}
		});
	}
	
	/**
	 * Confirms through the save dialog, then sets the author if logged in, regenerates the
	 * artwork, saves and reloads the saved file; only a successful reload refreshes the views and
	 * closes the panel.
	 */
	private void savePatchAfterConfirm(){
		String target_user_name = OFActivity.getMibedorUserData().mUserName;
		mDialogPatchSave.enableDialog(getActivity(), mPatch, target_user_name, new ListenerOkCancel() {
			@Override
			public void onOkPressed() {
				UserData user_data = OFActivity.getMibedorUserData();
				if (user_data.mUserName.length() > 0){
					mPatch.setAuthor(user_data.mUserName);
				}
				
				mPatch.GenerateAndSetArtworkFile(mPatch.getIconFile());
				mPatch.save();
				// mPatch is re-read after saving so the reload uses the current patch's file path.
				mPatch = N.getCurrentPatch();
				N.loadPatchAsync(getActivity(), mPatch.getPatchFilepath(false), false, new ListenerUserTransactions(){
					@Override
					public void onSuccess(String msg) {
						refreshCurrentPatchViews();
						dismissDialog();
					}

					@Override
					public void onFailure(String message) {
						Utils.Toast(getActivity(), R.string.error);
					}

				});
			}

			@Override
			public void onCancelPressed() {
				//Nothing
			}
		});
	}	
	
	/**
	 * PERFORMANCE UTILS
	 */
	
	private void updatePerformanceControlButtons(final View d){
		// Each call replaces the button's listener and, at the end, its label, so the button
		// matches the state at the time of the last call.
		int button_control_performance_string_id;
		// Playback comes first: while a performance plays, the button only stops it.
		if (N.isPerformancePlaying()){
			button_control_performance_string_id = R.string.stop_performance_playback;
			mRecAndControlPerformanceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);;
			mRecAndControlPerformanceButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {


							if (N.isPerformancePlaying()){
								N.stopPerformance();            			
								updatePerformanceControlButtons(d);
							}else{
								// If playback already ended on its own, the click just redraws the
								// button into its recording mode.
								updatePerformanceControlButtons(d);
							}
						}
					});
		}else{

			
			if (OFActivity.isRecordingPerformance()){
				button_control_performance_string_id = R.string.stop_recording_performance;
				mRecAndControlPerformanceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
			}else{
				button_control_performance_string_id = R.string.start_recording_performance;
				mRecAndControlPerformanceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec, 0, 0, 0);
			}
			mRecAndControlPerformanceButton.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Starting records a performance, sets the activity's flag and closes
							// the panel; label and icon are changed here because this handler does
							// not call back into this method.
							if (!OFActivity.isRecordingPerformance()){						 
								mRecAndControlPerformanceButton.setText(R.string.stop_recording_performance);
								mRecAndControlPerformanceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
								N.startRecordingPerformance();
								OFActivity.setIsRecordingPerformance(true);
								dismissDialog();
							}else{
								final Activity activity = getActivity();
								mRecAndControlPerformanceButton.setText(R.string.start_recording_performance);
								mRecAndControlPerformanceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec, 0, 0, 0);
								OFActivity.setIsRecordingPerformance(false);
								// Stopping clears the flag and sets the stop time first, then asks
								// for a name prefilled with the patch title.
								N.setPerformanceStopTime();
								// Show edit box and record this title;
								String performance_save_dialog_title = activity.getString(R.string.performance);
								Utils.showEditTextDialog(activity, performance_save_dialog_title, "",
										mPatch.getTitle(), false,
										new ListenerEditTextDialog(){
									@Override
									public void onTextEntered(String entered_text, DialogInterface d) {
										// Saving with the entered name refreshes the lists so the
										// performance count includes the new one; cancelling still
										// saves, with an empty name, and skips the refresh.
										N.stopRecordingPerformanceAndSave(entered_text);
										refreshCurrentPatchLists();
										d.dismiss();
									}
									@Override
									public void onCancelPressed(String entered_text,
											DialogInterface d) {
										N.stopRecordingPerformanceAndSave("");
										d.dismiss();
									}
								});
							}
						}
					});
		}
		// The label id chosen in either branch is applied here, after the listener has been set.
		mRecAndControlPerformanceButton.setText(button_control_performance_string_id);
	}
}
