/*
 * Fragment for the in-app store, listing purchasable packs, purchasable objects and purchased
 * objects in three sections built from the billing object that OFActivity provides. When the view
 * is created and no billing instance exists, one is created and its helper initialized before the
 * list is built from cache; otherwise the list is built at once. The restore button queries the
 * inventory online and rebuilds the list, and a successful purchase subscribes the device to a
 * Parse push channel derived from the SKU. One OFAndroid progress box at a time is tracked in
 * mProgressBoxId, and errors appear as a toast on Amazon builds and as an alert dialog elsewhere.
 */
package com.mibedor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cc.openframeworks.OFAndroid;

import com.actionbarsherlock.app.SherlockFragment;
import com.parse.ParseAnalytics;
import com.parse.PushService;
import com.mibedor.MyCallback;
import com.mibedor.OFActivity;
import com.mibedor.R;
import com.mibedor.iab.InAppBilling;
import com.mibedor.iab.InAppProduct;
import com.mibedor.jni.N;
import com.mibedor.listeners.ListenerUserTransactions;
import com.mibedor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The store screen, listing the In App products available for purchase
 * as well as the ones already purchased.
 */
public class FragmentMibedorShop extends SherlockFragment implements MyCallback   {
	
	private final static String TAG = "FragmentMibedorShop";
	/**
	 * With DEBUG false, the only log lines written are the unconditional ones in initInAppBilling.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * Set to this fragment in onCreateView, before setupDialog, and passed to each Product row.
	 */
	FragmentMibedorShop mFragmentMibedorShop; 
	/**
	 * Our Root View
	 */
	View mRootView;
	
	ListView mProductsList;
	
	
	/**
	 * The Dialog we are shown from
	 */
	Dialog mDialogMibedorShop;
	
	
	/**
	 * The Progress box to cover up the screen when loading
	 */
	private int mProgressBoxId = -1;
	
	/**
	 * 
	 * @param lut 		Listener to notify whether the initialization was succesful or not
	 */
	public void initInAppBilling(final ListenerUserTransactions lut){
		// Does nothing, and calls no listener, when there is no activity or a billing instance
		// already exists. The new instance is stored in cInAppBilling only after its helper
		// reports success, so a failed candidate is dropped and the next call tries again.
		final Activity act = this.getActivity();
		if(act == null){
			Log.e(TAG, "getActivity() returned null !");
		} else {
			if(OFActivity.cInAppBilling == null){
				showWaitScreen("Loading...");
				Log.d(TAG, "Creating InAppBilling instance");
				final InAppBilling candidate_iab = new InAppBilling(act);

				
				candidate_iab.initIabHelper(act, new ListenerUserTransactions() {
					
					@Override
					public void onSuccess(String msg) {
						OFActivity.cInAppBilling = candidate_iab;
						if(lut != null){
							closeWaitScreen();
							lut.onSuccess("");
						}
					}
					
					@Override
					public void onFailure(String msg) {
						if(lut != null){
							closeWaitScreen();
							lut.onFailure("");
						}
					}
				});
				
				
			}
		}
	}
	
	

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning to the store counts as a new entry.
        ParseAnalytics.trackEvent("User entered Store");
    }
	
	

	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		mFragmentMibedorShop = this;
		View v = inflater.inflate(R.layout.dialog_mibedor_store,
								container, false);
		setupDialog(v);
		return v;
	}
	
	
	
	private void hideActivityCustomMenu(){
		OFActivity activity = (OFActivity) this.getActivity();
		if(activity != null){
			activity.hideCustomMenu();
		}
	}
	
	/**
	 * When no dialog is set, the store is hidden by hiding the activity's custom menu instead.
	 */
	protected void dismissDialog(){
		if(mDialogMibedorShop != null){
			mDialogMibedorShop.dismiss();
		} else {
			hideActivityCustomMenu();
		}
	}
	
	
	private void setupDialog(View v)
    {
		mRootView = v;
		
		
		OFActivity activity = (OFActivity) this.getActivity();
		if(activity != null){
			activity.hookSettingsButton(mRootView);
		}
		
		
		mProductsList = mRootView.findViewById(R.id.mibedor_store_listview);
		
		Button restore_button = v.findViewById(R.id.dialog_mibedor_store_restore_purchases);
		restore_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshContentsFromInternet();
				}
		});
		
		// The list is built only once a billing instance exists, either right away or after
		// initialization succeeds.
		if(OFActivity.cInAppBilling == null){
			initInAppBilling(new ListenerUserTransactions() {
				
				@Override
				public void onSuccess(String msg) {
					// getActivity() is null if the fragment was detached before billing
					// finished initializing: its next view lists the products from the cache.
					Activity act = FragmentMibedorShop.this.getActivity();
					if (act != null) act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Posted to the UI thread because building the list sets the ListView
							// adapter.
							refreshContentsFromCache();
						}
					});
					
				}
				
				@Override
				public void onFailure(String msg) {
					complain("Error initializing In App Billing");
				}
			});
		} else {
			refreshContentsFromCache();
		}
		
    }
	
	/**
	 * Rebuilds the product list from the cached inventory.
	 */
	public void refreshContentsFromCache()
	{
		refreshProductsList();
	}
	
	/**
	 * Each section adds a header and then its products, or one placeholder when it is empty. With
	 * 2 packs, no objects and 1 purchase the list has 3 headers + 2 + 1 placeholder + 1 = 7 rows;
	 * a new adapter replaces the old one on each call.
	 */
	public void refreshProductsList()
	{
		List<Item> items = new ArrayList<Item>();
		InAppBilling iab = OFActivity.getInAppBilling();
		if(iab == null){
			Utils.Toast(this.getActivity(), "error");
		} else {
			
			items.add(new Header("Available Packs"));
			if(iab.getProductsPacksAvailableForPurchase().size() == 0){
				items.add(new Placeholder("no packs left to purchase"));
			} else {
				for (InAppProduct product : iab.getProductsPacksAvailableForPurchase()) {
					items.add(new Product(product, mFragmentMibedorShop));
				}
			}
			
			items.add(new Header("Available Objects"));
			if(iab.getProductsFeaturesAvailableForPurchase().size() == 0){
				items.add(new Placeholder("no objects left to purchase"));
			} else {
				for (InAppProduct product : iab.getProductsFeaturesAvailableForPurchase()) {
					items.add(new Product(product, mFragmentMibedorShop));
				}
			}
			
			items.add(new Header("Purchased Objects"));
			if(iab.getPurchasedFeatures().size() == 0){
				items.add(new Placeholder("no purchases yet"));
			} else {
				for (InAppProduct product : iab.getPurchasedFeatures()) {
					items.add(new Product(product, mFragmentMibedorShop));
				}
			}
			mProductsList.setAdapter(new ItemAdapterStore(getActivity(), items));
			
			
			
		}
		
	}
	
	
	public void refreshContentsFromInternet()
	{
		// When offline, only the connectivity prompt is shown and no query is made.
		if(!OFAndroid.isOnline()){
			Utils.askConnectivitySetup(getActivity());
		} else {
			InAppBilling iab = OFActivity.getInAppBilling();
			if(iab == null){
				Utils.Toast(this.getActivity(), "error");
			} else {
				// Both callbacks close this wait screen before doing anything else.
				showWaitScreen("Refreshing inventory...");
				iab.refreshInventoryFromInternet(new ListenerUserTransactions() {
					
					@Override
					public void onSuccess(String msg) {
						closeWaitScreen();
						refreshProductsList();
					}

					@Override
					public void onFailure(String msg) {
						closeWaitScreen();
						complain("Error querying Inventory.");
					}
				});
			}
		}
		
	}
	
	/**
	 * The Parse channel is derived from the SKU that was requested, product_sku, not from the
	 * purchased_sku passed to the callback.
	 */
	public void launchItemPurchaseFlow(final String product_sku)
	{
		InAppBilling iab = OFActivity.getInAppBilling();
		if(iab == null){
			Utils.Toast(this.getActivity(), "error");
		} else {
			iab.launchItemPurchaseFlow(product_sku, new ListenerUserTransactions() {
				
				@Override
				public void onSuccess(String purchased_sku) {
					if(DEBUG) Log.d(TAG, "Purchase successful for item SKU '" + purchased_sku + "'");
					String parse_channel_name = N.getPARSEChannelNameFromGenericSku(product_sku);

					//We must subscribe the device to the push notification channel
					if(DEBUG) Log.d(TAG, "PARSE: subscribing to channel: '" + parse_channel_name + "' ...");
					// The list is rebuilt from the cached inventory right after subscribing.
					PushService.subscribe(getActivity(), parse_channel_name, OFActivity.class);
					refreshContentsFromCache();
				}
				
				@Override
				public void onFailure(String purchase_failed_message) {
					complain(purchase_failed_message);
				}
			});
		}

	}
	
	
	/**
	 * If a box is still tracked it is dismissed first, so at most one box id is held at a time.
	 */
	private synchronized void showWaitScreen(String message)
	{
		
    	if(mProgressBoxId != -1)
    	{
    		if(DEBUG) Log.w(TAG, "showWaitScreen() was called before of hiding a previous ProgressBox: dismissing it.");
    		OFAndroid.dismissProgressBox(mProgressBoxId);
    	}
    	mProgressBoxId = OFAndroid.progressBox(message);
    	
	}

	private synchronized void closeWaitScreen()
	{
		
    	//*CAUTION* We assume this is never called when mProgressBoxId == -1
    	OFAndroid.dismissProgressBox(mProgressBoxId);
    	// Resetting to -1 stops the next showWaitScreen from dismissing this box a second time.
    	mProgressBoxId = -1;
		
	}

	private void complain(String message) {
	    if (DEBUG) Log.e(TAG, "Error: " + message);
	    alert(message);
	}
	
	private void alert(String message) {
	    Activity activity = this.getActivity();
	    // Amazon builds show a long toast; all other builds show an alert with a single OK button.
	    if(InAppBilling.isAppFromAmazonStore(activity)){
	    	Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	    } else {
		    AlertDialog.Builder bld = new AlertDialog.Builder(activity);
		    bld.setMessage(message);
		    bld.setNeutralButton(android.R.string.ok, null);
		    if (DEBUG) Log.d(TAG, "Showing alert dialog: " + message);
		    bld.create().show();
	    }
	}
	
	ProgressDialog mProgressDialog = null;

	@Override
	public void onComplete(Boolean was_execution_successful) {
		// Dismisses mProgressDialog only when it is set and currently showing.
		if(mProgressDialog!=null && mProgressDialog.isShowing()){
		    mProgressDialog.dismiss();
		}
	}
	

	
}
