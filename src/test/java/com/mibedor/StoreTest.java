/*
 * Robolectric tests of the in-app store list, its purchase flows and the encrypted ProductsCache.
 * The store is opened through the menu, and the list is read back through rows(). Each row is
 * rendered fresh from the adapter and tagged by kind, so a whole list compares as one string list.
 * Purchases are staged with OpenIabHelper.recordPurchaseForTest, and their effects are checked in
 * the list, in N's purchased SKUs and in push subscriptions.
 */
package com.mibedor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibedor.dialogs.Header;
import com.mibedor.dialogs.Placeholder;
import com.mibedor.iab.InAppProduct;
import com.mibedor.iab.ProductsCache;
import com.mibedor.jni.N;
import com.parse.PushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * The SKUs double as the names shown in product rows, so rows() returns them directly.
	 */
	private static final String SYNTHS = "com.mibedor.pack.synths", EFFECTS = "com.mibedor.pack.effects";
	private static final String FM = "com.mibedor.object.fm", WAVETABLE = "com.mibedor.object.wavetable";

	private OFActivity mActivity;
	/**
	 * Set by openStore; rows() and row() need openStore to have run first.
	 */
	private ListView mList;

	@Before
	public void setUp() {
		AppHost.newDevice();
		mActivity = AppHost.launch();
	}

	private void openStore() {
		AppHost.tapMenuItem(mActivity, R.string.inapp_store);
		mList = (ListView) mActivity.findViewById(R.id.mibedor_store_listview);
		// The adapter is attached only after the store query completes, so the wait is required
		// before reading rows.
		AppHost.waitFor(() -> mList.getAdapter() != null);
	}

	/** The rows as shown: "# " section header, "- " placeholder, or the product's name. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = mList.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			String prefix = item instanceof Header ? "# " : item instanceof Placeholder ? "- " : "";
			// A null convertView forces a fresh view for each row. Header and placeholder rows are
			// bare TextViews, while product rows hold a name view inside.
			View row = adapter.getView(i, null, mList);
			TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.inapp_product_item_name);
			rows.add(prefix + text.getText());
		}
		return rows;
	}

	private View row(String name) {
		// The name must match rows() exactly, including any "# " or "- " prefix, since indexOf
		// selects the position.
		return mList.getAdapter().getView(rows().indexOf(name), null, mList);
	}

	@Test
	public void theStoreListsPacksObjectsAndPurchasesWithTheEnginesIcons() {
		openStore();

		assertEquals(asList("# Available Packs", SYNTHS, EFFECTS, "# Available Objects", FM, WAVETABLE,
				"# Purchased Objects", "- no purchases yet"), rows());
		ImageView icon = row(EFFECTS).findViewById(R.id.inapp_product_item_icon);
		assertEquals(R.drawable.pack_effects, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon = row(WAVETABLE).findViewById(R.id.inapp_product_item_icon);
		assertEquals(R.drawable.object_wavetable, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Opening the store shows no dialog of its own.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// a bought pack leaves its objects out of those on sale, and a section with none left shows a placeholder
	@Test
	public void restoringPurchasesQueriesTheStoreAgainAndRebuildsTheList() {
		openStore();
		// The purchase exists only in the test store until restore queries it again; the list does
		// not change before then.
		OpenIabHelper.recordPurchaseForTest(SYNTHS);

		mActivity.findViewById(R.id.dialog_mibedor_store_restore_purchases).performClick();
		AppHost.waitFor(() -> rows().contains(SYNTHS) && rows().indexOf(SYNTHS) > rows().indexOf("# Purchased Objects"));

		// Owning the synths pack removes both objects from sale, so that section shows its
		// placeholder, while the effects pack stays available.
		assertEquals(asList("# Available Packs", EFFECTS, "# Available Objects", "- no objects left to purchase",
				"# Purchased Objects", SYNTHS), rows());
		assertEquals(asList(SYNTHS), asList(N.getAllPurchasedFeaturesSKUs()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void buyingAnObjectFailsUnpaidAndEnablesItOnceTheStoreHoldsThePurchase() {
		openStore();

		// FM has no recorded purchase, so the buy fails with an error dialog and enables nothing.
		row(FM).performClick();
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Error during purchase.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(0, N.getAllPurchasedFeaturesSKUs().length);
		assertTrue(PushService.getSubscriptions(mActivity).isEmpty());

		OpenIabHelper.recordPurchaseForTest(FM);
		// Once the purchase is recorded, the same click succeeds. It adds the push subscription,
		// records the SKU in N, marks the product purchased and moves FM to the last row.
		row(FM).performClick();
		AppHost.waitFor(() -> !PushService.getSubscriptions(mActivity).isEmpty());

		assertEquals(asList("object_fm"), new ArrayList<String>(PushService.getSubscriptions(mActivity)));
		assertEquals(asList(FM), asList(N.getAllPurchasedFeaturesSKUs()));
		assertTrue(OFActivity.getInAppBilling().getProductForSku(FM).isPurchased());
		assertEquals(FM, rows().get(rows().size() - 1));
	}

	// a product row handed the view of another product row takes its own purchase state
	@Test
	public void aRecycledProductRowBuysNothingOnceItsProductIsPurchased() {
		OpenIabHelper.recordPurchaseForTest(SYNTHS);
		openStore();
		Dialog last_dialog = ShadowDialog.getLatestDialog();

		// Row EFFECTS' view is passed as convertView for the SYNTHS row, which must rebind to
		// SYNTHS' purchased state.
		View recycled = mList.getAdapter().getView(rows().indexOf(SYNTHS), row(EFFECTS), mList);
		recycled.performClick();
		AppHost.waitFor(() -> false, 200);

		// No new dialog means the click started no purchase.
		assertEquals(last_dialog, ShadowDialog.getLatestDialog());
		assertEquals(3, mList.getAdapter().getViewTypeCount());
	}

	@Test
	public void theProductsCacheKeepsProductsEncryptedAndTheEngineFollowsItsPurchasedFlags() {
		ProductsCache cache = new ProductsCache(mActivity);
		cache.storeProductInCache(new InAppProduct(FM, "FM", "an oscillator", "0.99", false, mActivity));
		cache.storeProductInCache(new InAppProduct(SYNTHS, "Synths", "two objects", "1.99", true, mActivity));

		// A second cache instance reads the product back, so the data outlives the instance that
		// stored it.
		InAppProduct fm = new ProductsCache(mActivity).getCachedProductForSku(FM);
		assertEquals(asList("FM", "an oscillator", "0.99"), asList(fm.getName(), fm.getDescription(), fm.getLocalizedPrice()));
		assertFalse(fm.isPurchased());
		assertEquals(R.drawable.object_fm, fm.getIconDrawableId());
		assertNull(cache.getCachedProductForSku(EFFECTS));
		// The stored preferences never contain the plain description text.
		assertFalse(mActivity.getSharedPreferences("uif", Context.MODE_PRIVATE).getAll().toString().contains("oscillator"));

		N.enableFeature(EFFECTS);
		// The refresh replaces N's purchased set with the cache's flags: EFFECTS, enabled directly
		// but not cached, drops out and only SYNTHS remains.
		N.refreshFeaturesPurchaseStateFromCache(cache);
		assertEquals(asList(SYNTHS), asList(N.getAllPurchasedFeaturesSKUs()));

		cache.setSkuPurchased(SYNTHS, false);
		cache.setSkuPurchased(FM, true);
		// Flipping both flags moves the purchased set from SYNTHS to FM.
		N.refreshFeaturesPurchaseStateFromCache(cache);
		assertEquals(asList(FM), asList(N.getAllPurchasedFeaturesSKUs()));

		cache.clear();
		assertNull(cache.getCachedProductForSku(FM));
	}
}
