// Stand-in for OpenIAB (a billing service), answering unpaid; written for this project.
// No store, no network, no key or signature checks. Every listener is posted to the main looper.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OpenIabHelper {

    public static class Options {
        public List<Appstore> availableStores;
        public String[] prefferedStoreNames;
        public Map<String, String> storeKeys;
    }

    private static final Map<String, Purchase> sPurchases = new LinkedHashMap<String, Purchase>();

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile boolean mSetUp;

    public OpenIabHelper(Context context, Options options) {
    }

    /** Test-only: the store now holds a purchase of this in-app SKU (no payload). */
    public static void recordPurchaseForTest(String sku) {
        synchronized (sPurchases) {
            sPurchases.put(sku, new Purchase(IabHelper.ITEM_TYPE_INAPP, sku, null));
        }
    }

    public static void enableDebugLogging(boolean enabled) {
    }

    public static boolean isPackageInstaller(Context context, String installer) {
        String name = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer.equals(name);
    }

    /**
     * Setup always succeeds at once with no store connected, unlike the library, where setup can
     * fail.
     */
    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        mSetUp = true;
        post(new Runnable() {
            public void run() { listener.onIabSetupFinished(ok("Setup successful.")); }
        });
    }

    /**
     * This is fixed at true without asking any store.
     */
    public boolean subscriptionsSupported() {
        return true;
    }

    public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * The inventory comes from the shared static map, and each SKU gets placeholder details (the
     * title is the SKU, with an empty price and description) rather than store data.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final IabHelper.QueryInventoryFinishedListener listener) {
        if (!mSetUp) { postInventory(listener, notSetUp(), null); return; }
        final Inventory inv = new Inventory();
        List<String> skus = new ArrayList<String>();
        synchronized (sPurchases) {
            inv.mPurchaseMap.putAll(sPurchases);
            skus.addAll(sPurchases.keySet());
        }
        if (moreSkus != null) skus.addAll(moreSkus);
        if (querySkuDetails) {
            for (String sku : skus) {
                inv.mSkuMap.put(sku, new SkuDetails(IabHelper.ITEM_TYPE_INAPP, sku, sku, "", ""));
            }
        }
        postInventory(listener, ok("Inventory refreshed."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   final IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
        IabResult result;
        Purchase purchase = null;
        // No purchase screen is shown. Only a SKU that is already recorded succeeds, and any other
        // SKU is reported as user-cancelled, whereas the library opens the store's purchase
        // activity.
        synchronized (sPurchases) {
            if (!mSetUp) {
                result = notSetUp();
            } else if (sPurchases.containsKey(sku)) {
                // The store returns the developer payload given with this purchase request.
                purchase = new Purchase(itemType, sku, payload);
                sPurchases.put(sku, purchase);
                result = ok("Purchase successful.");
            } else {
                result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED,
                        "Purchase not completed: no billing service (unpaid).");
            }
        }
        final IabResult r = result;
        final Purchase p = purchase;
        post(new Runnable() {
            public void run() { listener.onIabPurchaseFinished(r, p); }
        });
    }

    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        boolean owned;
        synchronized (sPurchases) {
            owned = mSetUp && sPurchases.remove(purchase.getSku()) != null;
        }
        final IabResult r = owned ? ok("Consumed.")
                : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.");
        post(new Runnable() {
            public void run() { listener.onConsumeFinished(purchase, r); }
        });
    }

    /** No purchase activity is ever started, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mSetUp = false;
    }

    private static IabResult ok(String message) {
        return new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, message);
    }

    private static IabResult notSetUp() {
        return new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up.");
    }

    private void postInventory(final IabHelper.QueryInventoryFinishedListener listener,
                               final IabResult result, final Inventory inv) {
        post(new Runnable() {
            public void run() { listener.onQueryInventoryFinished(result, inv); }
        });
    }

    private void post(Runnable r) {
        mMain.post(r);
    }
}
