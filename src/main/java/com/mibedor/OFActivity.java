/*
 * Hosts the native app inside a fragment activity and builds the Android side around it: a custom
 * tab menu whose items add fragments to one container, back-key handling, patch loading from
 * incoming intents, image picking, stored account data and recording flags. onCreate starts native
 * setup through normalStartup, and the native side then calls back in order:
 * handleInstanceCreated, handleSetupComplete and handleMibedorStartupComplete. A patch path that
 * arrives before the native instance exists is parked in a static field until handleSetupComplete.
 * The menu is built only once startup completes, and cNativeInitDone lets onResume rebuild it
 * later. Preferences, version info, the pending path and recording flags are static, so they
 * outlive a recreated activity within the same process.
 */
package com.mibedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;

import cc.openframeworks.OFAndroid;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.parse.ParseAnalytics;
import com.parse.PushService;
import com.mibedor.dialogs.DialogManageRecordings;
import com.mibedor.dialogs.DialogOfflineMibedorManual;
import com.mibedor.dialogs.DialogQuickHelp;
import com.mibedor.dialogs.DialogsUserAccountManager;
import com.mibedor.dialogs.FragmentCurrentPatchProperties;
import com.mibedor.dialogs.FragmentMibedorShop;
import com.mibedor.dialogs.FragmentMibedorWebView;
import com.mibedor.dialogs.FragmentSettings;
import com.mibedor.dialogs.FragmentTablesLibrary;
import com.mibedor.iab.InAppBilling;
import com.mibedor.jni.N;
import com.mibedor.jni.Patch;
import com.mibedor.jni.MibedorNativeListener;
import com.mibedor.listeners.ListenerConnectivityCheck;
import com.mibedor.listeners.ListenerOkCancel;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Receives native events through MibedorNativeListener and menu taps through CustomMenu's
 * listener. Nearly every menu path, whether from a tap, a key or a public switch method, ends in
 * performItemAction.
 */
public class OFActivity extends SherlockFragmentActivity implements MibedorNativeListener, CustomMenu.OnMenuItemSelectedListener {

	private static final String TAG = "OFActivity";

	/**
	 * Set to this in onCreate, so anonymous listeners and runnables can reach the activity without
	 * writing OFActivity.this.
	 */
	OFActivity mActivity;

	/**
	 * Stays null when the SD card check fails, which is why onPause and onResume test it before
	 * use.
	 */
	OFAndroid ofApp;

	public MibedorUserTransactionsManager mUserTransactionsManager;
	public CookieManager mCookieManager;
	public DialogManageRecordings mDialogManageRecordings;
    private DialogOfflineMibedorManual mDialogMibedorManual;
	private DialogsUserAccountManager mUserAccountManagerDialogs;
	
    private FragmentMibedorWebView mFragmentMibedorCommunity;
    private FragmentTablesLibrary mFragmentTablesLibrary;
    private FragmentCurrentPatchProperties mFragmentCurrentPatchProperties;
    private FragmentMibedorShop mFragmentMibedorShop;
	private FragmentSettings mFragmentMibedorSettings;
    
	/**
	 * Created once by the first onCreate and kept across activity instances. The static user-data
	 * accessors dereference it, so they must not run before any onCreate.
	 */
	private static MibedorSharedPreferences cMibedorPreferences;

	/**
	 * Becomes true only at the end of the startup-complete runnable. Before that, onResume must
	 * not build the menu.
	 */
	private static boolean cNativeInitDone = false;
    
	/**
	 * Released and set to null in onDestroy. onActivityResult offers every result to it before its
	 * own handling.
	 */
	public static InAppBilling cInAppBilling = null;

    private CustomMenu mCustomMenu;
    ImageButton mSettingsButton;
    /**
     * -1 means no tab yet. Holds the tab whose fragment stack was last reset; performItemAction
     * compares it with mMenuItemIdLatest to decide whether to pop the back stack.
     */
    int mMenuItemIdOld=-1;
    /**
     * Last tab picked other than back-to-table. It is re-highlighted when the menu opens and
     * reopened by setLatestTab.
     */
    int mMenuItemIdLatest=-1;

	private static String cAppVersionName = "";
	static int cAppVersionCode = 0;
	/**
	 * An empty string means no patch is waiting. It holds an intent's file path when the native
	 * instance did not exist yet, and handleSetupComplete consumes it.
	 */
	private static String cInstallPatchOnLoadFilepath = "";
	/**
	 * Only startRecordingAudio and stopRecordingAudio change this flag, so it tracks calls made
	 * through them and nothing else.
	 */
	private static boolean cIsRecordingAudio;
	private static boolean cIsRecordingPerformance;

    /**
     * This array and the three below run in parallel: index i of each describes the same menu
     * item. loadMenuItems walks all four up to cMenuIds.length, so they must keep the same length
     * and order.
     */
    private static int cMenuIds[] = {
    		R.id.menu_option_home,
    		R.id.menu_option_current_table,
    		R.id.menu_option_back_to_table,
    		R.id.menu_option_library,
            R.id.menu_option_store,
    };

    private static int cMenuTextIds[] = {
    		R.string.community,
    		R.string.current_table,
    		R.string.table,
    		R.string.library,
            R.string.inapp_store,
    };

    private static int cMenuIconsActive[] = {
    		R.drawable.ic_menu_community_active,    		
    		R.drawable.ic_menu_current_active,
    		R.drawable.ic_menu_back_to_table_active,
    		R.drawable.ic_menu_library_active,
            R.drawable.ic_menu_store_active
    };    

    private static int cMenuIconsInactive[] = {
    		R.drawable.ic_menu_community,    		
    		R.drawable.ic_menu_current,
    		R.drawable.ic_menu_back_to_table,
    		R.drawable.ic_menu_library,
            R.drawable.ic_menu_store
    };    

    /**
     * Watches global layout of the content view's first child and calls the listener only when the
     * computed keyboard state flips. wasOpened starts false, so the first report is always "open".
     */
    public final void setKeyboardListener(final SoftKeyboardVisibilityListener listener) {
		final View activityRootView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);

		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect r = new Rect();
			private boolean wasOpened;

			@Override
			public void onGlobalLayout() {
				activityRootView.getWindowVisibleDisplayFrame(r);
				// Counts the space not covered by the visible frame as keyboard. For example, a
				// 1280 px root with a visible frame from 0 to 720 leaves 560 px, which is over
				// 100, so the keyboard counts as open.
				final boolean isOpen = (activityRootView.getRootView().getHeight() - (r.bottom - r.top)) > 100;
				if (isOpen != wasOpened) {
					wasOpened = isOpen;
					listener.onVisibilityChanged(isOpen);
				}
			}
		});
	}

	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selected_item) {
        int item_id = selected_item.getId();
        // Handle item selection
		performItemAction(item_id);    	
	}

    /**
     * Runs after native startup and again on every later onResume, rebuilding the items each time.
     * Hide-on-select is off, so the menu stays up while tabs swap fragments below it.
     */
    private void setupCustomMenu(){
        mCustomMenu.setHideOnSelect(false);

        // number of custom menu buttons per row:
        int num_items = cMenuIds.length;
        // Puts every item on a single row.
        mCustomMenu.setMaxItemsPerLine(num_items);

        // load all buttons:
        loadMenuItems();

        // hook settings button:
        mSettingsButton = (ImageButton)findViewById(R.id.button_settings);
        // The settings button reopens the last tab (current table on the first use) and then shows
        // the menu, which hides the button itself.
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select latest tab when settings button is pressed:
                setLatestTab();
                showCustomMenu();
            }
        });
        mSettingsButton.setVisibility(View.VISIBLE);
    }

    // create and load all buttons:
    private void loadMenuItems(){
    	CustomMenuItem menu_item;

        ArrayList<CustomMenuItem> menuitems = new ArrayList<CustomMenuItem>();
        for (int i = 0; i < cMenuIds.length; i++){
            menu_item = new CustomMenuItem();
            menu_item.setCaption(getString(cMenuTextIds[i]));
            menu_item.setImage(cMenuIconsInactive[i]);
            menu_item.setImageWithHighlight(cMenuIconsActive[i]);
            menu_item.setId(cMenuIds[i]);
            menuitems.add(menu_item);
        }
        // Put the menu items into the popup
        if (!mCustomMenu.isShowing()){
            try{
                mCustomMenu.setMenuItems(menuitems);
            } catch (Exception e){
				// Any exception from setMenuItems is shown to the user as a dialog carrying its
				// message instead of being thrown.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Menu error");
				alert.setMessage(e.getMessage());
				alert.show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean key_handled;
        // The hardware menu key toggles the custom menu and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleCustomMenu();
            key_handled = true;
        } else
            key_handled = super.onKeyDown(keyCode, event);
        return key_handled;
    }

    /**
     * Does nothing until onCreate has created the menu.
     */
    private void toggleCustomMenu() {
        if (mCustomMenu != null){
            if (mCustomMenu.isShowing())
                hideCustomMenu();
            else
                showCustomMenu();
        }
    }

	public CustomMenu getCustomMenu() {
		return mCustomMenu;
	}

    /**
     * Returns true only when the fragment back stack was already empty, meaning nothing was
     * closed. onKeyUp relies on this to tell whether a back press still had work to do. The count
     * is read before the pop is posted, so the result reflects the state before closing.
     */
    public synchronized boolean hideCustomMenu(){

		if (mSettingsButton != null)
			mSettingsButton.setVisibility(View.VISIBLE);

		boolean any_fragments_present = (getSupportFragmentManager().getBackStackEntryCount() > 0);

		if (any_fragments_present) {
			// Popping with a null name and INCLUSIVE clears the whole back stack, so every tab
			// fragment goes at once. runOnUiThread runs the pop directly when already on the UI
			// thread, and posts it otherwise.
			runOnUiThread(new Runnable () {
				@Override
				public void run() {
					// NOTE: this pops ALL fragments
					getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			});
		}

        if (mCustomMenu != null && mCustomMenu.isShowing()){
            mCustomMenu.hide();
        }

		// return true if no menu items in the fragment are visible
		return !any_fragments_present;
    }

    /**
     * Anchors the menu to the main layout and highlights mMenuItemIdLatest. The value -1 is passed
     * as is before any tab has been chosen.
     */
    public void showCustomMenu(){
        View main_layout = findViewById(R.id.main_view_relative_layout);

		if (mSettingsButton != null)
			mSettingsButton.setVisibility(View.GONE);
		
		
		if (mCustomMenu != null) {
			mCustomMenu.show(main_layout);
			mCustomMenu.switchItemHighlightTo(mMenuItemIdLatest);		
		}
    }    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		mActivity = this;

		if (cMibedorPreferences == null)
			cMibedorPreferences = new MibedorSharedPreferences(this);

		// The Sherlock action bar is hidden; navigation goes through the custom menu and the
		// settings button.
		getSupportActionBar().hide();

		PushService.setDefaultPushCallback(this, OFActivity.class);
        ParseAnalytics.trackAppOpened(getIntent());		
		
	    mSettingsButton = (ImageButton)findViewById(R.id.button_settings );

	    mCustomMenu = new CustomMenu(this, this, getLayoutInflater());
        mCustomMenu.hide();
		
		N.setMibedorNativeListener(this);		            

		// Clears a path left by an earlier activity instance, since the static field survives
		// activity recreation.
		cInstallPatchOnLoadFilepath = "";
        
		// Must run before onPause and onResume call CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);		
        CookieManager cookieManager = CookieManager.getInstance();		
        cookieManager.setAcceptCookie(true);
		
		// If the package lookup fails, the version name stays "" and the code stays 0.
		// handleInstanceCreated then passes "" to native.
		try {
		    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		    setAppVersionName(pi.versionName);
		    cAppVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		    Log.v(TAG, e.toString());
		}

		// With no SD card, only the error dialog appears. No native app, fragments or dialogs are
		// created, so later calls that use them without a null check need normal startup to have
		// run.
		if (!OFAndroid.checkSDCardMounted()) {
			showSdCardError();
		}
		else { // normal startup ...

			normalStartup();

		}
	}

	/**
	 * The dialog cannot be cancelled; its only button finishes the activity.
	 */
	private void showSdCardError() {
		final OFActivity activity = this;
		new AlertDialog.Builder(this)
			.setTitle("Mibedor: "+Utils.getString(mActivity, R.string.error))
			.setMessage(R.string.sd_card_or_ums_warning)
			.setCancelable(false)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					activity.finish();
				}
			}).show();
	}

	/**
	 * Around the OFAndroid constructor, the default soundfont is always moved to the temp folder
	 * and back afterwards. Settings get the same treatment only when this is not a newer version,
	 * so after an upgrade the settings file left after construction stays in place.
	 */
	private void normalStartup() {

		String soundfont_original_path = K.mibedor_folder_soundfonts + "default.sf2";
		String soundfont_temp_path =        K.mibedor_folder_temp + "default.sf2";
		String settings_original_path = K.mibedor_folder_resources + "settings_android.xml";
		String settings_temp_path =           K.mibedor_folder_temp + "settings_android.xml";

		boolean preserving_soundfont = false;
		boolean preserving_settings  = false;

		if (Utils.fileExists(soundfont_original_path)) {
			Utils.fileMoveRename(soundfont_original_path, soundfont_temp_path, null);
			preserving_soundfont = true;
		}

		// isNewerVersion also stores the current version code, so a second call in the same
		// startup would return false. It must be called exactly once here.
		if (!isNewerVersion()) {
			if (Utils.fileExists(settings_original_path)) {
				Log.i(TAG, "preserving settings...");
				Utils.fileMoveRename(settings_original_path, settings_temp_path, null);
				preserving_settings  = true;
			}
		}
		
		// The native app is constructed between the two move-aside steps. Its constructor runs
		// while the kept files sit in the temp folder.
		ofApp = new OFAndroid(this.getPackageName(), this);		

		if (preserving_soundfont) {
			Utils.fileMoveRename(soundfont_temp_path, soundfont_original_path, null);
		}

		if (preserving_settings) {
			Utils.fileMoveRename(settings_temp_path,  settings_original_path, null);
		}
		
		mUserTransactionsManager = new MibedorUserTransactionsManager(this);
		
		// Each fragment and dialog is created once per activity. performItemAction adds these same
		// instances every time a tab is shown.
		mFragmentMibedorShop = new FragmentMibedorShop();
		mFragmentMibedorCommunity = new FragmentMibedorWebView();
		mFragmentTablesLibrary = new FragmentTablesLibrary();
		mFragmentCurrentPatchProperties = new FragmentCurrentPatchProperties();
		mFragmentMibedorSettings = new FragmentSettings();

		mDialogManageRecordings = new DialogManageRecordings();

        mDialogMibedorManual = new DialogOfflineMibedorManual(this);        		
		mUserAccountManagerDialogs = new DialogsUserAccountManager(this,mUserTransactionsManager);

		// Login refresh runs first and patch intent handling second. Both return quickly because
		// their work is asynchronous or deferred.
		refreshUserSession();

		// load patch if intent requires it 
		handleLoadPatchIntent();
	}

	// load patch if intent passes a filepath to us
	private void handleLoadPatchIntent() {
		if (getIntent().getData() != null) {
			String filepath = getIntent().getData().getPath();
			if (!"".equals(filepath)) {
				String lps = getIntent().getData().getLastPathSegment();
				if (!TextUtils.equals(filepath, OFAndroid.toDataPath(lps))) {
					Log.d(TAG, "onCreate(): load patch Intent received, loading: '"+filepath+"'...");
					handleLoadPatchIntent(filepath);
				}
			}		
		}
	}

	// load patch intent is used to load a patch from outside source:
	private void handleLoadPatchIntentOnResume() {		
		if (cInstallPatchOnLoadFilepath.length() == 0) {
			// nothing has been pushed: let's check for installation Intent
			if (getIntent().getData() != null) {  
				String filepath = getIntent().getData().getPath();
				if (!"".equals(filepath)) {
					String lps = getIntent().getData().getLastPathSegment();
					if (!TextUtils.equals(filepath, OFAndroid.toDataPath(lps))) {
						Log.d(TAG, "onResume(): load patch Intent received, loading: '"+filepath+"'...");
						handleLoadPatchIntent(filepath);
					}
				}		
			}
		}
	}

	/**
	 * Called from onCreate, onResume and onNewIntent. While the native instance is missing, a
	 * later path overwrites one that is still pending, so only the newest is loaded.
	 */
	private void handleLoadPatchIntent(String filepath) {
		// the sent file is taken: a later resume doesn't install the start intent's file again
		getIntent().setData(null);

		if (N.isInstanceCreated()) {
			// the instance has been created: the patch can be loaded right away
			cInstallPatchOnLoadFilepath = "";
			N.installAndLoadPatchAsync(mActivity, filepath, true, null);
		} else {
			// the instance hasn't been created yet: we can only set the cInstallPatchOnLoadFilepath variable,
			// the patch is loaded later from handleSetupComplete
			Log.d(TAG, "Mibedor Native instance not created yet, storing path for later loading");            
			cInstallPatchOnLoadFilepath = filepath;
		}
	}

	// return true if this version is newer than what was previously installed
	private boolean isNewerVersion() {
        boolean is_newer = false;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            int this_app_version_code = pi.versionCode;
            int previous_version_code = cMibedorPreferences.getLastInstalledVersionNumber();
            is_newer = (this_app_version_code > previous_version_code);
            // Set latest used version code to this version:
            cMibedorPreferences.setLastInstalledVersionNumber(this_app_version_code);
            Log.d(TAG, "this_app_version_code = "+this_app_version_code+", previous_version_code = "+previous_version_code);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return is_newer;
    }

	/**
	 * Checks connectivity without prompting. On success, it logs in again with stored credentials
	 * only when they are non-empty. The empty callbacks leave any feedback to tryUserLogin's own
	 * dialog and toast.
	 */
	private void refreshUserSession() {

		// check for connectivity with no ask and with automatic success action:
		Utils.ConnectivityCheck(
				this, 
				false,   // don't ask 
				true,    // check mobile connectivity 
				true,    // check offline mibedor 
				new ListenerConnectivityCheck() {			
					@Override
					public void onConnectOk() {
						// if there is preference for a logged-in user, then refresh its session
						UserData user_data = getMibedorUserData();
						if (user_data != null && !user_data.hasEmptyCredentials()) {
							Log.d(TAG, "STARTUP: Trying to login with credentials of: " + user_data.mEmailAddress);
							mActivity.tryUserLogin(user_data.mEmailAddress, user_data.mPassword, new ListenerUserTransactions() {
								@Override
								public void onSuccess(String msg) {
								}
								@Override
								public void onFailure(String msg) {
								}
							});
						}								
					}
					@Override
					public void onCancel() {
					}
				}
		);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the community fragment is told about the new configuration, and only when it is the
		// last chosen tab.
		super.onConfigurationChanged(newConfig);		
		getSherlock().dispatchInvalidateOptionsMenu();
		if (mMenuItemIdLatest == R.id.menu_option_home)
			mFragmentMibedorCommunity.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Billing is released and the static reference cleared, so getInAppBilling returns null
		// after this.
		if (cInAppBilling != null) {
			cInAppBilling.onDestroy();
			cInAppBilling = null;        
		}

	}

	@Override
    protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent(), Intent received: " + intent.getAction());

		// if caused by link intent, this will load a specific patch:
		// if we use a 'normal' icon touch instead, the intent will have an action
        // AND an url set to an empty string, so avoid this case here as well
        if (intent.getData() != null &&
			!"".equals(intent.getData().getPath()) &&
				!TextUtils.equals(intent.getData().getPath(), OFAndroid.toDataPath(intent.getData().getLastPathSegment()))) {
			String filepath = intent.getData().getPath();
			Log.d(TAG, "onCreate(): load patch Intent received, loading: '"+filepath+"'...");
			handleLoadPatchIntent(filepath);
        }

		super.onNewIntent(intent);
    }

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}


	/**
	 * Saves the current patch before the native app pauses, and only when a native instance
	 * exists. This covers the user leaving the app in any way.
	 */
	@Override
    protected void onPause(){
        super.onPause();
		
        CookieSyncManager.getInstance().stopSync();

		// save patch when we're leaving the app:
		if (N.isInstanceCreated()) {
			N.saveLatestPatch();
		}
        
		if (ofApp != null)
			ofApp.pause();
    }

	@Override
    protected void onResume(){
        super.onResume();        

        CookieSyncManager.getInstance().startSync();
		
		Log.i(TAG, "onResume()");

		if (ofApp != null)
			ofApp.resume();			

		// load patch if intent requires it 
		handleLoadPatchIntentOnResume();
		
		if (cNativeInitDone)
			setupCustomMenu();
    }

	/**
	 * Stops a playing performance and any recording, then stops native. moveTaskToBack sends the
	 * task to the background instead of finishing the activity.
	 */
	public void quit() {
		if (N.isInstanceCreated()) {
			if (N.isPerformancePlaying())
				N.stopPerformance();
			N.stopRecording();
			N.mibedorStop();
		}
		moveTaskToBack(true);
	}

	/**
	 * Adds the fragment to the shared menus area on top of what is there, and records it on the
	 * back stack so hideCustomMenu and performItemAction can pop it. commitAllowingStateLoss lets
	 * this commit run even after the activity state was saved.
	 */
	private void showFragment(FragmentManager fragment_manager, SherlockFragment fragment) {
		FragmentTransaction ft = fragment_manager.beginTransaction();
		ft.add(R.id.fragment_menus_area, fragment);
		ft.addToBackStack(null);
		
        ft.commitAllowingStateLoss();        
    }
    
    /**
     * Reopens whatever mMenuItemIdLatest holds. On the first use, -1 is replaced by the
     * current-table tab.
     */
    public void setLatestTab() {
        // when back_to_table item is selected, the saved value 
        // previously set will be reselected, so we can
        // select the latest menu item regardless of the value:    
        if (mMenuItemIdLatest == -1){
            // set to correct value when none is set (at the first start):   
            mMenuItemIdLatest = R.id.menu_option_current_table;
        }
        performItemAction(mMenuItemIdLatest);    
    }
    
    public void dismissCommunityDialog() {
		mFragmentMibedorCommunity.dismiss();		
	}

	public void switchToCurrentTablePropertiesTab(boolean force_reload) {
		performItemAction(R.id.menu_option_current_table, force_reload);
	}

	/**
	 * The URL is set before the tab switch so the community fragment has it when shown. If the
	 * device is offline, the URL is stored but the tab does not open.
	 */
	public void switchToWebviewTab(String url) {		
        mFragmentMibedorCommunity.setUrlToLoad(url);
		performItemAction(R.id.menu_option_home);
	}

	public void switchToMibedorStoreTab() {
        performItemAction(R.id.menu_option_store);
	}

    /**
     * Settings is not in the menu arrays, so the visible highlight is cleared before its fragment
     * is shown.
     */
    public void switchToSettingsTab() {
        mCustomMenu.deselectCurrentItem();
        performItemAction(R.id.menu_option_settings);
    }
    
    private boolean performItemAction(int item_id) {
		return performItemAction(item_id, false);
    }

    /**
     * Returns false only for the home tab while offline, which shows the connectivity prompt and
     * changes no state. Otherwise it returns true. For example, with library last chosen (Old =
     * Latest = library), picking store sets Latest to store. Old then differs, so all fragments
     * are popped, Old becomes store and the shop fragment is added.
     */
    private boolean performItemAction(int item_id, boolean force_fragment_reload) {
		boolean menu_item_visible = true;
        if (item_id == R.id.menu_option_home && !OFAndroid.isOnline()) {

        	Utils.askConnectivitySetup(mActivity);

			menu_item_visible = false;

		} else {

			// Back-to-table never becomes the latest tab, so setLatestTab and the menu highlight
			// keep pointing at a real tab.
			if (item_id != R.id.menu_option_back_to_table)
				mMenuItemIdLatest = item_id;

			FragmentManager fm = getSupportFragmentManager();

			// A pop happens when the tab changes or the caller forces a reload. Picking
			// back-to-table sets Old to -1, so the next real tab always triggers a reset.
			if (mMenuItemIdOld != mMenuItemIdLatest || force_fragment_reload){
				// pop all fragments from stack:
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// save latest menu item for detecting new item in the next call:
				if (item_id != R.id.menu_option_back_to_table)
					mMenuItemIdOld = item_id;
				else
					mMenuItemIdOld = -1;    // reset old value so latest can be set to new item in the next call

			}

			// Native is told of every selection that gets this far, including back-to-table, after
			// any pop and before the fragment is added.
			OFAndroid.menuItemSelected(item_id);

			// Handle item selection
			switch (item_id) {
				case R.id.menu_option_home:
					showFragment(fm, mFragmentMibedorCommunity);
					break;

				case R.id.menu_option_current_table:
					showFragment(fm, mFragmentCurrentPatchProperties);
					break;

				case R.id.menu_option_back_to_table:
					hideCustomMenu();
					break;

				case R.id.menu_option_library:
					showFragment(fm, mFragmentTablesLibrary);
					break;

				case R.id.menu_option_store:
					showFragment(fm, mFragmentMibedorShop);
					break;

				case R.id.menu_option_settings:
					showFragment(fm, mFragmentMibedorSettings);
					break;

				default:
					break;
			}

		}

		return menu_item_visible;
	}

	@Override   
	public boolean onKeyUp(int keyCode, KeyEvent event)   {
		boolean key_handled;
		if(keyCode == KeyEvent.KEYCODE_BACK)   {

			boolean all_android_menus_closed = false;
			boolean all_tabs_closed = false;

			boolean all_native_menus_closed = !OFAndroid.onBackPressed();

			all_android_menus_closed = !mDialogManageRecordings.dismissDialog();

			if (all_android_menus_closed)
				all_tabs_closed = hideCustomMenu();


			// exit only if ALL menus were already closed:
			if (all_native_menus_closed && all_android_menus_closed && all_tabs_closed) {
				Log.d(TAG, "All Mibedor menus where already closed, showing exit dialog");
				confirmExit();
			} else {
				// if any menu was closed, it is needed to try to detect another back key press to exit mibedor
				Log.d(TAG, "...Mibedor menus where closed");
			}

			key_handled = true;

		} else
			key_handled = super.onKeyUp(keyCode, event);

		return key_handled;   
	}

	/**
	 * Always posted to the UI thread. Yes calls quit, which moves the task back rather than
	 * finishing; No just cancels the dialog.
	 */
	private void confirmExit() {
		
		final OFActivity activity = this;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {				
				new AlertDialog.Builder(activity)
				.setMessage(R.string.quit)
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						quit();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.show();

			}
		});
	}
	
	/**
	 * Static, so any activity can use it. OK shows a toast and asks native to remove the patch
	 * file only if an instance exists, then calls onOkPressed either way. Cancel calls
	 * onCancelPressed. loc may be null.
	 */
	public static void showConfirmRemovePatchDialog(final Activity activity, final Patch patch, final ListenerOkCancel loc) {
        String remove = Utils.getString(activity, R.string.delete);

		new AlertDialog.Builder(activity)
		.setTitle(remove)
		.setCancelable(true)
		.setMessage(patch.getPatchString())
		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Utils.Toast(activity, Utils.getString(activity, R.string.delete)+"\n"+patch.getPatchFilepath(false));	
				if (N.isInstanceCreated())
					N.removePatch(patch.getPatchFilepath(false));
				if (loc != null)
					loc.onOkPressed();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (loc != null)
					loc.onCancelPressed();
			}
		})
		.show();

	}

	/**
	 * The manual dialog exists only after normalStartup, hence the null check here and in the hide
	 * method.
	 */
	public void showOfflineMibedorManualView() {
        if (mDialogMibedorManual != null) {
            mDialogMibedorManual.enableDialog();
        }
	}

    public void hideOfflineMibedorManualView() {
        if (mDialogMibedorManual != null) {
            mDialogMibedorManual.disableDialog();
        }
    }

    /**
     * Passes the dismiss listener on to the account dialogs created in normalStartup.
     */
    public void showUserAccountOptionsDialog(DialogInterface.OnDismissListener odl) {
    	mUserAccountManagerDialogs.enableUserAccountOptionsDialog(odl);    	
    }    
    
    /**
     * Kept until the next gimmeImage call replaces it; onActivityResult reports both image request
     * codes to it.
     */
    private ListenerUserTransactions mGimmeImageListener;
    private static final int REQ_CODE_PICK_IMAGE = 10;
    private static final int REQ_CODE_GIMME_IMAGE = 11;
	/**
	 * Stores the listener and opens the platform picker for any image type. The result arrives in
	 * onActivityResult under REQ_CODE_PICK_IMAGE.
	 */
	public void gimmeImage(String target_file_path, ListenerUserTransactions lut) {

		mGimmeImageListener = lut;

		// Launch the Gallery to select a photo
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		
		startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);		
	}

	/**
	 * Only logs the intent and request code, then delegates unchanged.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		Log.d(TAG, "startActivityForResult() intent: "+intent+" requestCode: "+requestCode);
	    super.startActivityForResult(intent, requestCode);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {      
        
        Uri selectedImage;
        boolean is_inapp_billing_result;

        is_inapp_billing_result = cInAppBilling.handleActivityResult(requestCode, resultCode, intent);
        if (!is_inapp_billing_result) {
            super.onActivityResult(requestCode, resultCode, intent);
            
            // caputure image response:
            switch (requestCode) {
                case REQ_CODE_PICK_IMAGE:
                    if(resultCode == RESULT_OK && mGimmeImageListener != null){
                        selectedImage = intent.getData();
                        // Resolves the picked content URI to a file path through the MediaStore
                        // DATA column of the first row. The cursor is closed in finally even when
                        // reading fails.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        String filePath = null;
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    filePath = cursor.getString(columnIndex);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
    					// The picked image is resized to 100 by 100 into a fixed temp path, and
    					// that temp path, not the original, is passed to onSuccess. A missing row,
    					// a null path or a failed resize all lead to onFailure with an empty
    					// message.
    					boolean resize_ok = filePath != null && Utils.GenerateResizedImage(new File(filePath), K.mibedor_filepath_temp_artwork, 100, 100, true);
                        if (resize_ok)
                            mGimmeImageListener.onSuccess(K.mibedor_filepath_temp_artwork);
                        else
                            mGimmeImageListener.onFailure("");
                    }
                    else if (mGimmeImageListener != null)
                        mGimmeImageListener.onFailure("");
                    break;
                    
                // For this code, the path of the returned URI is passed on directly, without a
                // MediaStore lookup or a resize.
                case REQ_CODE_GIMME_IMAGE:
                    if (mGimmeImageListener != null) {
        				if (resultCode == RESULT_OK){
        				    // return the path of the received image as the result:
        				    selectedImage = intent.getData();
                            mGimmeImageListener.onSuccess(selectedImage.getPath());
        				}   					    
        				else    
        					mGimmeImageListener.onFailure("");
        			}
                    break;                    
            }
        } 

    }

    /**
     * Chains two calls: login, then a user-name lookup by email. Credentials are stored and
     * lut.onSuccess called only when both succeed. A login failure shows a warning dialog and a
     * name failure shows a toast; lut.onFailure is never called here.
     */
    public void tryUserLogin(final String user_email, final String user_password, final ListenerUserTransactions lut) {
		
		MibedorUserTransactionsManager.tryLogin(user_email, user_password, new ListenerUserTransactions() {
			@Override
			public void onSuccess(String msg) {
				// when login is successfull, retrieve user data from e-mail:
				MibedorUserTransactionsManager.tryGetUsernameFromMail(user_email, new ListenerUserTransactions() {			
					@Override
					public void onSuccess(String user_name) {
						// keep latest successful connection credentials:
						UserData user_data = new UserData();
						user_data.mEmailAddress = user_email;
						user_data.mUserName = user_name;
						user_data.mPassword = user_password;
						setMibedorUserData(user_data);					
						
						// exit from dialog
						if (lut != null)
							lut.onSuccess("");
					}
						
					@Override
					public void onFailure(String msg) {
						Utils.Toast(mActivity, Utils.getString(mActivity, R.string.failed_getting_user_name) + Utils.getString(mActivity, R.string.email)+": "+user_email);
					}
				});
			}
			
			@Override
			public void onFailure(String msg) {
				Utils.WarningDialog(mActivity, R.string.login, R.string.login_error, null);
			}
		});

	}
  
	/**
	 * These static accessors read and write through cMibedorPreferences, so onCreate must have
	 * created it first.
	 */
	public static void setMibedorUserData(UserData user_data) {
		cMibedorPreferences.setUserDataMibedorCommunity(user_data);
	}

	public static UserData getMibedorUserData() {
		return cMibedorPreferences.getUserDataMibedorCommunity();
	}

	/**
	 * Resetting stores a new, default UserData rather than deleting the entry. refreshUserSession
	 * then finds empty credentials and skips login.
	 */
	public static void resetMibedorUserData() {
		UserData empty_user_data = new UserData();
		setMibedorUserData(empty_user_data);
	}

	public static void setSoundcloudUserData(UserData scud) {
		cMibedorPreferences.setUserDataSoundcloud(scud);
	}

	public static UserData getSoundcloudUserData() {
		return cMibedorPreferences.getUserDataSoundcloud();
	}

	public static void resetSoundcloudUserData() {
		UserData empty_user_data = new UserData();
		setSoundcloudUserData(empty_user_data);
	}    

	/**
	 * These getters dereference the stored UserData directly, so they depend on the preferences
	 * returning an object.
	 */
	public static String getMibedorCommunityUserName() {
		return getMibedorUserData().mUserName;
	}
	
	public static String getMibedorCommunityUserEmail() {
		return getMibedorUserData().mEmailAddress;
	}
	
	public static String getSoundCloudUserName() {
		return getSoundcloudUserData().mUserName;
	}
	
	public static String getSoundcloudCommunityUserEmail() {
		return getSoundcloudUserData().mEmailAddress;
	}

	/**
	 * The flag blocks a second native start while one recording is active. Stopping only reaches
	 * native when the flag is set.
	 */
	public static void startRecordingAudio(String target_file_absolute_path) {
		if (!cIsRecordingAudio) {
			N.startRecording(target_file_absolute_path);
			cIsRecordingAudio = true;
		}
	}
	
	public static void stopRecordingAudio() {
		if (cIsRecordingAudio) {
			N.stopRecording();
			cIsRecordingAudio = false;
		}
		
	}

	public static boolean isRecordingAudio() {
		return cIsRecordingAudio;
	}

	public static boolean isRecordingPerformance() {
		return cIsRecordingPerformance;
	}
	
	/**
	 * Plain storage; in this file only isRecordingPerformance reads it back.
	 */
	public static void setIsRecordingPerformance(boolean is_recording_performance) {
		cIsRecordingPerformance = is_recording_performance;
	}
	
	public void backToTable() {
		hideCustomMenu();		
	}

	@Override
	public void handleInstanceCreated() {
		Log.w(TAG, "######### handleInstanceCreated() #########");     
        N.setMibedorVersionString(getAppVersionName());        
	}

	@Override
	public void handleSetupComplete() {		
    	// load patch if a path to a rtp file was stored
    	// before the native instance was created
        final OFActivity activity = this;
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			Log.d(TAG, "######### handleSetupComplete() #########");
                // load patch if one is passed as Intent:
                if (cInstallPatchOnLoadFilepath.length() > 0) {
                    Log.d(TAG, "cInstallPatchOnLoadFilepath = '"+cInstallPatchOnLoadFilepath+"'");
                    Log.d(TAG, "calling installAndLoadPatch('"+cInstallPatchOnLoadFilepath+"') ...");
                    N.installAndLoadPatchAsync(activity, cInstallPatchOnLoadFilepath, true, null);
                    cInstallPatchOnLoadFilepath = "";
                } else {
                    Log.d(TAG, "cInstallPatchOnLoadFilepath = <empty>");
                }
    		}
    	});
	}

	/**
	 * Looks up hasPermanentMenuKey by reflection. A missing method counts as a permanent key
	 * (true); a failed call leaves the result false.
	 */
	private static boolean hasPermanentMenuKey(ViewConfiguration viewConfiguration) {
		boolean result = false;
		Method hasPermanentMenuKeyMethod;

		Class<ViewConfiguration> viewConfigurationClass = ViewConfiguration.class;
		try {
			 hasPermanentMenuKeyMethod = viewConfigurationClass.getMethod("hasPermanentMenuKey");
		}
		catch (NoSuchMethodException e) {
			return true;
		}

		try {
			result = (Boolean)hasPermanentMenuKeyMethod.invoke(viewConfiguration);
		} 
		catch (InvocationTargetException e) {
		} 
		catch (IllegalAccessException e) {
		}

		return result;
	}

	/**
	 * K.isDeviceKindleFire() returning true means keys on the bottom. Below Honeycomb it means
	 * none. Otherwise the answer is the reverse of hasPermanentMenuKey: no physical menu key means
	 * on-screen keys at the bottom.
	 */
	public boolean deviceHasSoftwareMenuKeysOnTheBottom() {
		boolean has_menu_keys_on_the_bottom;

		if (K.isDeviceKindleFire()) {
			has_menu_keys_on_the_bottom = true;
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			has_menu_keys_on_the_bottom = false;
		}
		else {
			ViewConfiguration vc = ViewConfiguration.get(this);
			if (hasPermanentMenuKey(vc)) {
				has_menu_keys_on_the_bottom = false;
			}
			else {
				has_menu_keys_on_the_bottom = true;
			}
		}
		
		return has_menu_keys_on_the_bottom;
	}
	
	@Override
	public void handleMibedorStartupComplete() {
		if (deviceHasSoftwareMenuKeysOnTheBottom())
			N.setDockVerticalOffset(0.88f);
						
        final OFActivity activity = this;		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// now it's safe to call native calls that need the Mibedor instance to be created:
				setupCustomMenu();

				if (!cMibedorPreferences.getIsFirstRun()) {
					// load last used patch
					N.loadLatestPatch(activity);
				}
				else { // this is the first run
					
					/********************************/
					/* first run initialization ... */
					/********************************/					
					
					// 1) load default Loop patch
					String rtp_path = "Loopdemo.rtp";
					// The first-run flag is cleared only when the demo patch loads, so a failed
					// load repeats the first-run path on the next startup.
					N.loadPatchAsync(activity, rtp_path, false, new ListenerUserTransactions() {					
						@Override
						public void onSuccess(String absolute_patch_file_path) {							
							showQuickHelpDialog();
							// 2) set flag indicating that it is not first run anymore:
							cMibedorPreferences.setIsFirstRun(false); 
						}
						
						@Override
						public void onFailure(String msg) {}
					});
				}

				cNativeInitDone = true;				
			}
		});
	}

	// quick help dialog (once) on the first start
    DialogQuickHelp mDialogQuickHelp;
	/**
	 * A new dialog object is created on each call and replaces the field.
	 */
	public void showQuickHelpDialog() {
		mDialogQuickHelp = new DialogQuickHelp();
		mDialogQuickHelp.enableDialog(this);
	}

	
	@Override
	public void showLowVersionWarning() {
		Utils.WarningDialog(mActivity, "Low Version Warning", "Your version of mibedor does not allow you to load this table.\nPlease update your software to the latest version", null);
	}

	public static String getAppVersionName() {
		return cAppVersionName;
	}

	public static void setAppVersionName(String app_version_name) {
		cAppVersionName = app_version_name;
	}
	
	/**
	 * Expects root_view to contain the header settings button and makes a tap on it open the
	 * settings tab.
	 */
	public void hookSettingsButton(View root_view) {        
        View settings_button = root_view.findViewById(R.id.settings_button_for_header);
        settings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToSettingsTab();
            }
        });		
	}
	
	/**
	 * Returns null after onDestroy has released billing.
	 */
	public static InAppBilling getInAppBilling() {
		return cInAppBilling;
	}

}
