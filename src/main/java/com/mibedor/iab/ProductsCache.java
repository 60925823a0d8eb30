/*
 * Persists product data in a SecurePreferences file as four string entries per SKU, each keyed by
 * the SKU with a suffix appended: name, description, localized_price and purchased ("YES" or
 * "NO"). A product reads back only when all four entries exist. Listing walks the SKUs from
 * N.getAllFeaturesSKUs, so a stored SKU outside that list is never returned.
 */
package com.mibedor.iab;

import android.content.Context;

import com.mibedor.jni.N;

import java.util.ArrayList;

public class ProductsCache {
	
	private static final String TAG = "ProductsCache";
	private static final boolean DEBUG = false;
	
	private SecurePreferences mSecurePreferences = null;
	private Context mContext; 
	
	private static final String kUserInventoryFile = "uif"; // user inventory file.
	
	public ProductsCache(final Context c) {
		mContext = c;

		String salty = "{F=e^T`=ZAx+Xd~~kJ;ZNq%ulm+w,x?G$/w<^Iy,LE<hrQ?l)*7K@yZ>LuAUiIO)";
		// The salt handed to SecurePreferences is the file name prefixed to the fixed string.
		salty = "uif" + salty;
		mSecurePreferences = new SecurePreferences(c, kUserInventoryFile, salty, true);
	}

	public void clear() {
		mSecurePreferences.clear();
	}

	public InAppProduct getCachedProductForSku(final String sku) {
		// Keys are plain concatenation; e.g. SKU "a.b" uses "a.bname" and "a.bpurchased".
		final String name = mSecurePreferences.getString(sku + "name");
		final String description = mSecurePreferences.getString(sku + "description");
		final String localized_price = mSecurePreferences.getString(sku + "localized_price");
		final String is_purchased_str = mSecurePreferences.getString(sku + "purchased");
	
		final boolean does_entry_exist = (name != null && description != null && localized_price != null && is_purchased_str != null);
		
		// Any stored value other than exactly "YES" reads as not purchased.
		return does_entry_exist ? new InAppProduct(sku, name, description, localized_price, is_purchased_str.equals("YES"), mContext) : null;
	}

	public void storeProductInCache(final InAppProduct product) {
		final String sku = product.getSku();
		
		mSecurePreferences.put(sku + "name", product.getName());
		mSecurePreferences.put(sku + "description", product.getDescription());
		mSecurePreferences.put(sku + "localized_price", product.getLocalizedPrice());
		mSecurePreferences.put(sku + "purchased", product.isPurchased() ? "YES" : "NO");
	}

	public void setSkuPurchased(String purchase_sku, boolean is_purchased) {
		// Only the purchased key is written, so the other three fields keep their values or stay
		// missing.
		mSecurePreferences.put(purchase_sku + "purchased", is_purchased ? "YES" : "NO");
	}

	public ArrayList<InAppProduct> getAllCachedInAppProducts() {
		ArrayList<InAppProduct> cached_products = new ArrayList<InAppProduct>();
		
		final String[] all_existing_skus = N.getAllFeaturesSKUs(); 
		// SKUs with incomplete entries are skipped, so the list may be shorter than the SKU list.
		for (String sku : all_existing_skus) {
			final InAppProduct product = getCachedProductForSku(sku);
			if (product != null) {
				cached_products.add(product);
			}
		}
		return cached_products;
	}
	
}
