/*
 * Immutable value for one store product: SKU, name, description, localized price and purchased
 * flag, plus an icon drawable id resolved once in the constructor. Pack status is read from the
 * SKU text, while the icon file and visibility come from N lookups that the visibility checks
 * repeat on every call.
 */
package com.mibedor.iab;

import android.content.Context;
import android.util.Log;

import com.mibedor.R;
import com.mibedor.jni.N;
import com.mibedor.utils.Utils;

import java.util.HashMap;

public class InAppProduct {

	final private int mIconDrawableId;
	
	final private String mSku;
	final private String mName;
	final private String mDescription;
	final private String mLocalizedPrice;
	
	final private boolean mIsPurchased;	
	
	private static final String TAG = "InAppProduct";

	
	public InAppProduct(String sku, String name, String description, String localized_price, boolean is_bought, final Context context) {
		mSku = sku;
		mName = name;
		mDescription = description;
		mLocalizedPrice = localized_price;
		mIsPurchased = is_bought;
		// Resolved here so each later getIconDrawableId call is only a field read.
		mIconDrawableId = getIconDrawableId(context); // cache it after resolution
	}

	private int getIconDrawableId(final Context context) {
		final String product_icon_filename = getIconFilename();

		// deduce the drawable id from the filename.		
		int drawable_resource_id = R.drawable.default_artwork_100;
		if (product_icon_filename.length() > 0)
		{
			final String drawable_name = Utils.fileRemoveExtension(product_icon_filename);
			drawable_resource_id = context.getResources().getIdentifier(drawable_name 
					 														  , "drawable" 
					 														  , context.getPackageName());
		}
		return drawable_resource_id;
	}

	public String getSku() {
		return mSku;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getLocalizedPrice() {
		return mLocalizedPrice;
	}

	public String getIconFilename() {
		return N.getIconFilenameForFeature(mSku);
	}

	/**
	 * A SKU counts as a pack whenever ".pack" appears anywhere in it; e.g. "x.pack.1" and
	 * "a.packed" both match.
	 */
	public boolean isPack() {
		return mSku.contains(".pack");
	}
	
	
	public boolean isPurchased() {
		return mIsPurchased;
	}

	public int getIconDrawableId() {
		return mIconDrawableId;
	}

	
	public static boolean isFeatureVisible(String sku) {
		final boolean DEBUG = false;
		
		if (DEBUG) {
			Log.w(TAG, "isFeatureVisible() SKU = " + sku);
		}
		
		// The map works as a set, with each key equal to its value.
		HashMap<String, String> visible_skus = new HashMap<String, String>();
		
		final String[] visible_available_objects_packs_skus = N.getAvailableFeaturesSKUs(true); // this already filters only visible objects
		
		for (String s : visible_available_objects_packs_skus) {
			if (DEBUG) {
				Log.e(TAG, " DEBUG '" + s + "'");
			}
			visible_skus.put(s, s);
		}
		
		// Membership is an exact, case-sensitive string match on the SKU.
		boolean is_visible = visible_skus.containsKey(sku); // is SKU visible?
				
		Log.d(TAG, "static isFeatureVisible() SKU: " + sku + ", is_visible = " + is_visible);		
		return is_visible;
	}	
	
	/**
	 * Same test as the static version for this product's SKU, with the purchased flag added to the
	 * log.
	 */
	public boolean isFeatureVisible() {
		HashMap<String, String> visible_skus = new HashMap<String, String>();
		final String[] visible_available_objects_packs_skus = N.getAvailableFeaturesSKUs(true); // this already filters only visible objects
		for (String s : visible_available_objects_packs_skus) {
			visible_skus.put(s, s);
		}
		
		boolean is_visible = visible_skus.containsKey(getSku()); // is SKU visible?
				
		Log.d(TAG, "isFeatureVisible() SKU: " + getSku() + ", purchased = " + isPurchased() + ", is_visible = " + is_visible);		
		return is_visible;
	}

	boolean isPackVisible() {
		HashMap<String, String> visible_skus = new HashMap<String, String>();
		// Uses the packs list rather than the features list used by isFeatureVisible.
		final String[] visible_available_objects_packs_skus = N.getAvailablePacksSKUs();
		for (String s : visible_available_objects_packs_skus) {
			visible_skus.put(s, s);
		}
		return visible_skus.containsKey(getSku()); // is SKU visible?
	}
	
}
