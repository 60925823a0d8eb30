/*
 * Wraps an OpenIAB helper to set up in-app billing against one chosen store, query inventory, run
 * purchase and consume flows, and serve filtered views of a persisted product cache. initIabHelper
 * must run first: it picks Amazon or Google Play, starts setup, and on success moves the shared
 * state tracker to INITIALIZED and refreshes inventory on the UI thread. Each public flow checks
 * that state and reports failure to the optional listener if setup has not finished. Inventory
 * results rewrite the ProductsCache, which the data helpers at the bottom read back, and results
 * reach callers only through ListenerUserTransactions callbacks.
 */
package com.mibedor.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.mibedor.jni.N;
import com.mibedor.listeners.ListenerUserTransactions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.onepf.oms.Appstore;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class InAppBilling {
	
	private static final String TAG = "InAppBilling";	
	private static final boolean IS_DEBUG_BUILD = false;
	
	//
	// Public key for the Play Store
	//
	private static final String kGooglePlayBase64EncodedPublicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	
	/**
	 * Message passed to the listener by each flow that is called before the state reaches
	 * INITIALIZED.
	 */
	private static String kErrorSetupDidNotComplete = "In-app Billing Setup is not yet complete.";
	
	private OpenIabHelper mHelper;
	/**
	 * Shared by the setup callback and every flow guard; its set and get are synchronized on the
	 * tracker, so callbacks and callers read one consistent value.
	 */
	OpenIabStateTracker mState = new OpenIabStateTracker();
	/**
	 * The one store handed to the helper as its only available store; replaced on every
	 * initIabHelper call.
	 */
	private Appstore mActiveAppstore = null;
	
	private Activity mActivity;
	
	// (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = (new Random()).nextInt();

    /// The In-App products cache.
   	ProductsCache mProductsCache;

	public InAppBilling(final Activity activity) {
		mActivity = activity;
		
		// Construct the products cache
		mProductsCache = new ProductsCache(mActivity);
		
		// The cache is read right away, so data stored by earlier runs is handed to
		// N.refreshFeaturesPurchaseStateFromCache before initIabHelper is ever called.
		N.refreshFeaturesPurchaseStateFromCache(mProductsCache);
	}

    public void onDestroy() {
    	Log.d(TAG, "Destroying IAB helper.");
    	// A second call finds mHelper null and only logs.
    	if (mHelper != null) {
    		Log.e(TAG, "Disposing IAB helper...");
    		mHelper.dispose();
    		mHelper = null;
    	} else {
    		Log.e(TAG, "IAB helper is currently null.");
    	}
    }

	/**
	 * True if either the installer is the Amazon store package or Amazon classes are present, so a
	 * device with Amazon classes routes to Amazon whatever the installer.
	 */
	public static boolean isAppFromAmazonStore(final Context context) {
		final boolean is_installer_amazon = OpenIabHelper.isPackageInstaller(context, "com.amazon.venezia");
		final boolean is_operating_system_amazon = AmazonAppstore.hasAmazonClasses();
		return is_installer_amazon || is_operating_system_amazon;
	}

	synchronized public void initIabHelper(final Activity activity, final ListenerUserTransactions lut) {
		// If setup fails the state stays INITIALIZING, so every flow keeps rejecting calls until a
		// later successful setup.
		mState.set(OpenIabState.INITIALIZING);
		
		OpenIabHelper.enableDebugLogging(IS_DEBUG_BUILD); // very important: don't enable indiscriminately or in release mode
		// Disposing the old helper before building a new one lets this method be called again to
		// restart setup with a single live helper.
		if (mHelper != null) { mHelper.dispose(); mHelper = null; }
		
		Log.d(TAG, "Creating IAB helper...");
		final OpenIabHelper.Options options = new OpenIabHelper.Options();
		
		// If we are on Amazon, then relegate to Amazon.
		if (isAppFromAmazonStore(mActivity)) {
			// The Amazon branch sets only a preferred store name and registers no public key.
			mActiveAppstore = new AmazonAppstore(mActivity);
			String[] prefferedStoreNames ={ "com.amazon.apps" };
			options.prefferedStoreNames = prefferedStoreNames;
		}
		else {
			// The key is given both to the store object and to options.storeKeys under the Google
			// Play store name.
			mActiveAppstore = new GooglePlay(mActivity, kGooglePlayBase64EncodedPublicKey);		
			
			final Map<String, String> storeKeys = new HashMap<String, String>();
			storeKeys.put("com.google.play", kGooglePlayBase64EncodedPublicKey);
			options.storeKeys = storeKeys;
			
			// Stick to Google Play.
			options.prefferedStoreNames = new String[] { "com.google.play" };
		}
		
		// Listing only the chosen store as available keeps the helper from selecting any other
		// installed store.
		options.availableStores = new ArrayList<Appstore>();
		options.availableStores.add(mActiveAppstore);		
		
		mHelper = new OpenIabHelper(activity, options);
		
		// Hook up to the service through the helper
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					if (lut != null) lut.onFailure("Problem setting up in-app billing:\n" + result.getMessage());
				} else {
					// The state is set before the refresh is posted, so the INITIALIZED check
					// inside refreshInventoryFromInternet passes when the posted task runs.
					mState.set(OpenIabState.INITIALIZED);
					Log.d(TAG, "Setup successful. Querying inventory.");
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							refreshInventoryFromInternet(lut);
						}
					});
				}
			}
		});		
	}

    /**
     * Asks for owned items plus details for every SKU from N.getAllFeaturesSKUs, then rebuilds the
     * cache from the result; on failure the cache is left as it was and the listener gets an empty
     * message.
     */
    public synchronized void refreshInventoryFromInternet(final ListenerUserTransactions lut) {
    	if (mState.get() != OpenIabState.INITIALIZED) {
    		// The helper must be set up before any operation.
    		if (lut != null) { lut.onFailure(kErrorSetupDidNotComplete); }
    		return;
    	}
    	
        // Here we can retrieve prices for non purchased items, to reflect them properly to the user.
    	final String[] all_existing_skus = N.getAllFeaturesSKUs();
    	
    	final ArrayList<String> more_skus = new ArrayList<String>();
    	more_skus.addAll(Arrays.asList(all_existing_skus));
		boolean do_query_sku_details = true;    	
		mHelper.queryInventoryAsync(do_query_sku_details, more_skus, new IabHelper.QueryInventoryFinishedListener() {			
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					// Handle failure
					if (lut != null) { lut.onFailure(""); }
					return;
				} else {
					// Cleared only after a successful query, so entries for SKUs the store no
					// longer returns are dropped, while a failed query keeps the previous cache.
					mProductsCache.clear();

					// Take new info
					Iterator<Map.Entry<String, SkuDetails>> entries = inventory.mSkuMap.entrySet().iterator();
					while (entries.hasNext()) {
						Map.Entry<String, SkuDetails> item= (Map.Entry<String, SkuDetails>)entries.next();
						String sku = item.getKey();
						SkuDetails skd = inventory.getSkuDetails(sku);
					    // Removes a fixed suffix from the store title so only the product name is
					    // cached.
					    String clean_title = skd.getTitle().replace(" (Mibedor mobile)", "");			
						
						// Every detail entry is first stored as not purchased.
						InAppProduct product = new InAppProduct(sku, clean_title, skd.getDescription(), skd.getPrice(), false, mActivity);		
						
						mProductsCache.storeProductInCache(product);
					}
					
					// Also, store all the purchased items in the cache
					Iterator<Map.Entry<String, Purchase>> purchase_entries = inventory.mPurchaseMap.entrySet().iterator();
					while (purchase_entries.hasNext()) {
						Map.Entry<String, Purchase> item= (Map.Entry<String, Purchase>)purchase_entries.next();
						String sku = item.getKey();
						SkuDetails skd = inventory.getSkuDetails(sku);
					    String clean_title = skd.getTitle().replace(" (Mibedor mobile)", "");
						InAppProduct owned_product = new InAppProduct(item.getKey(), clean_title, skd.getDescription(), skd.getPrice(), true, mActivity);
						mProductsCache.storeProductInCache(owned_product);
					}					
					// Runs after both loops so it reads the final purchased flags.
					N.refreshFeaturesPurchaseStateFromCache(mProductsCache);
					
					if (lut != null) lut.onSuccess("");	// inform the listener that all went well
				}
			}
		});    	
    }

	private void printSkuDetails(String sku, SkuDetails skd) {
		Log.d(TAG, "SKU = " + sku); 
		Log.d(TAG, " type        = " + skd.getItemType());
		Log.d(TAG, " title       = " + skd.getTitle());
		Log.d(TAG, " description = " + skd.getDescription());
		Log.d(TAG, " price       = " + skd.getPrice());		
	}

    /**
     * Must be fed from the activity's onActivityResult for purchase callbacks to fire; returns
     * what the helper returns for whether it handled the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

	
	/**
	 * Passes only when the purchase payload equals the local payload string; a null payload fails
	 * and shows a toast.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
        final String remote_payload = p.getDeveloperPayload();
        boolean ret = false;
        if (remote_payload == null) {
			Toast.makeText(mActivity, "Remote payload is null...", Toast.LENGTH_LONG).show();
        	ret = false;
        } else {
        	ret = remote_payload.equals(getLocalDeveloperPayloadString());
        }
        return ret;
	}

	
	/**
	 * Launches a one-time "inapp" purchase carrying the local payload; both a store failure and a
	 * payload mismatch end at the listener's onFailure.
	 */
	synchronized public void launchItemPurchaseFlow(final String item_sku, final ListenerUserTransactions lut) {
    	if (mState.get() != OpenIabState.INITIALIZED) {
    		// The helper must be set up before any operation.
    		if (lut != null) { lut.onFailure(kErrorSetupDidNotComplete); }
    		return;
    	}
		
        String payload = getLocalDeveloperPayloadString();
        mHelper.launchPurchaseFlow(mActivity, item_sku, "inapp", RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
		   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		          if (result.isFailure()) {
		        	  // Handle error
		        	  if (lut != null) lut.onFailure("Error during purchase.");
		        	  return;
		          } else if (!verifyDeveloperPayload(purchase)) {
		        	  // Handle authentication error
		        	  if (lut != null) lut.onFailure("Error during purchase: authenticity verification failed.");
		        	  return;
		          }

	        	  final String purchase_sku = purchase.getSku();
	        	  
	        	  // The feature is enabled and the cache flag set before
	        	  // N.refreshFeaturesPurchaseStateFromCache reads the cache, so that call sees the
	        	  // new purchase.
	        	  N.enableFeature(purchase_sku);
	        	  setProductCachePurchased(purchase_sku, true);
	        	  N.refreshFeaturesPurchaseStateFromCache(mProductsCache);
	        		
	        	  N.loadDefaultEmptyTable();
	        		
	      		// The listener receives the SKU reported by the purchase, not the requested one.
	      		if (lut != null) lut.onSuccess(purchase_sku);	        		
		   }		   
		   
		}, payload);
	}
	
	synchronized public void launchSubscriptionPurchaseFlow(final String item_sku, final ListenerUserTransactions lut) {
		if (mState.get() != OpenIabState.INITIALIZED) {
    		// The helper must be set up before any operation.
    		if (lut != null) { lut.onFailure(kErrorSetupDidNotComplete); }
    		return;
    	}			
		
		// Checked before launching, so devices without subscription support fail at once without
		// opening the store UI.
		boolean ready_for_subscription_purchase = mHelper.subscriptionsSupported();
		if(!ready_for_subscription_purchase) {
			if (lut != null) lut.onFailure("Subscriptions are not supported on your device yet. Sorry!");
			return;
		}
		
		
		Log.d(TAG, "Launching subscription purchase flow for SKU: " + item_sku);
		String payload = getLocalDeveloperPayloadString(); 
		
		final String item_type = "subs";
	        // Uses the "subs" item type; store failures and payload mismatches reach the listener
	        // as failures.
	        mHelper.launchPurchaseFlow(mActivity, item_sku, item_type, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				      Log.d(TAG, "Subscription purchase finished: " + result + ", purchase: " + purchase);
				       
			          if (result.isFailure()) {
			        	  if (lut != null) lut.onFailure("Error purchasing subscription: " + result);
			        	  return;
			          }
			          else if (!verifyDeveloperPayload(purchase)) {
			        	  if (lut != null) lut.onFailure("Error purchasing subscription. Authenticity verification failed.");
			        	  return;
			          }

			          Log.d(TAG, "Purchase successful for subscription item SKU '" + purchase.getSku() + "'");
			}
		}, payload);
	}
	
	/**
	 * Finds the owned purchase for the SKU in a fresh inventory query and consumes it; a SKU not
	 * owned fails with "Consumable item not found." and nothing is consumed.
	 */
	synchronized public void launchCunsumeItemFlow(final String cunsumable_item_sku, final ListenerUserTransactions lut) {
    	if (mState.get() != OpenIabState.INITIALIZED) {
    		// The helper must be set up before any operation.
    		if (lut != null) { lut.onFailure(kErrorSetupDidNotComplete); }
    		return;
    	}		
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log.d(TAG, "onQueryInventoryFinished()");

				// Is it a failure?
				if (result.isFailure()) {
					if (lut != null) lut.onFailure("Error retrieving user inventory.");
					return;
				}

				Purchase purchased_consumable = inventory.getPurchase(cunsumable_item_sku);
				if (purchased_consumable == null) {
					if (lut != null) { lut.onFailure("Consumable item not found."); }
					return;
				}

				// Consume the item.
				mHelper.consumeAsync(purchased_consumable, new IabHelper.OnConsumeFinishedListener() {
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						final String consumed_item_sku = purchase.getSku(); 
						Log.d(TAG, "Consumption finished for SKU '" + consumed_item_sku + "' Purchase: " + purchase + ", result: " + result);

						if (result.isSuccess()) {
							Log.d(TAG, "Consumption successful. Provisioning.");
						} else {
							// Consumption errors reach the listener with the result text.
							if (lut != null) lut.onFailure("Error while consuming: " + result);
						}
						Log.d(TAG, "End consumption flow.");
					}
				});
			}
		});
	}
	
	/**
	 * The same string is attached to every purchase and compared in verifyDeveloperPayload.
	 */
	private String getLocalDeveloperPayloadString() {
		return "do_good_deed";
	}	

	//
	//
	// Data helpers
	//
	//
	
	public Collection<InAppProduct> getProductsPacksAvailableForPurchase() {
		// Keeps cached products that are unpurchased, have ".pack" in their SKU and appear in
		// N.getAvailablePacksSKUs.
		Collection<InAppProduct> packs_list = new ArrayList<InAppProduct>();
		
		final Collection<InAppProduct> all_inapp_products = mProductsCache.getAllCachedInAppProducts();
		for (InAppProduct p : all_inapp_products) {
				if (!p.isPurchased() && p.isPack() && p.isPackVisible()) {
					packs_list.add(p);
				}
			}		
		return packs_list;
	}

	public Collection<InAppProduct> getProductsFeaturesAvailableForPurchase() {
		// Skips packs, then keeps unpurchased SKUs listed by N.getAvailableFeaturesSKUs(true); the
		// static check rebuilds that list for each product.
		Collection<InAppProduct> products_for_purchase = new ArrayList<InAppProduct>();
		
		// Keep only features that are not purchased and are visible.
		Collection<InAppProduct> all_products_cached = mProductsCache.getAllCachedInAppProducts(); 
		
		for (InAppProduct p : all_products_cached) {
			
			// features only
			if (p.isPack()) {
				continue; // pack
			}

			final boolean is_visible = InAppProduct.isFeatureVisible(p.getSku());

			if (!p.isPurchased() && is_visible) {
				products_for_purchase.add(p);
			}
		}
		return products_for_purchase;
	}	

	public Collection<InAppProduct> getPurchasedFeatures() {
		// Filters only on the purchased flag, so packs and features are both returned.
		Collection<InAppProduct> purchased_features_list = new ArrayList<InAppProduct>();
		for (InAppProduct p : mProductsCache.getAllCachedInAppProducts()) {
			final boolean purchased = p.isPurchased();
			if (purchased) {
				purchased_features_list.add(p);
			}
		}		
		
		return purchased_features_list;
	}	
	
	/**
	 * Returns null when any of the four cached fields for the SKU is missing.
	 */
	public InAppProduct getProductForSku(String sku) {
		return mProductsCache.getCachedProductForSku(sku);
	}

	/**
	 * Writes only the purchased flag; a SKU with no other cached fields still yields null from
	 * getProductForSku.
	 */
	public void setProductCachePurchased(String product_sku, boolean is_purchased) {
		mProductsCache.setSkuPurchased(product_sku, is_purchased);
	}

	//
	//
	// State tracking
	//
	//	
	class OpenIabStateTracker {
		/**
		 * Starts UNINITIALIZED; only initIabHelper changes it.
		 */
		private OpenIabState mCurrentState = OpenIabState.UNINITIALIZED;
		private synchronized void set(OpenIabState state) {
			mCurrentState = state;
		}
		private synchronized OpenIabState get() {
			return mCurrentState;
		}
	}

	/**
	 * UNINITIALIZED until the first initIabHelper call, INITIALIZING from each call until its
	 * setup succeeds, INITIALIZED after that.
	 */
	enum OpenIabState
	{
		UNINITIALIZED,
		INITIALIZING,
		INITIALIZED,		
	}	
}
