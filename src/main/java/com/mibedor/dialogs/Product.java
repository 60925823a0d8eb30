/*
 * Implements a shop list row for one in-app product, showing its icon, name, description and
 * localized price. Tapping a row whose product is not yet purchased starts the purchase flow on
 * the FragmentMibedorShop with the product's SKU. Rows for purchased products have no click
 * action. A recycled row's ViewHolder, stored in its tag, is reused to avoid repeated lookups.
 */
package com.mibedor.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibedor.R;
import com.mibedor.iab.InAppProduct;

public class Product implements Item {
	private static final String TAG = "Product";

	private final InAppProduct mInAppProduct;
	private final FragmentMibedorShop mMibedorShop;

	public Product(final InAppProduct iap, final FragmentMibedorShop mibedorShop) {
		mInAppProduct = iap;
		mMibedorShop = mibedorShop;
	}

	@Override
	public int getViewType() {
		return ItemAdapterStore.RowType.ITEM_PRODUCT.ordinal();
	}

	@Override
	public View getView(final LayoutInflater layoutInflater, View convertView) {
		ViewHolder view_holder;
		// This cast holds only if the view was inflated by this class. The ITEM_PRODUCT view type
		// returned above keeps other row kinds from being passed in.
		if (convertView != null) {
			view_holder = (ViewHolder) convertView.getTag();
		} else {
			view_holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_layout_product, null);
			view_holder.mProductIcon = convertView.findViewById(R.id.inapp_product_item_icon);
			view_holder.mProductName = convertView.findViewById(R.id.inapp_product_item_name);
			view_holder.mProductDescription = convertView.findViewById(R.id.inapp_product_item_description);
			view_holder.mProductPrice = convertView.findViewById(R.id.inapp_product_item_price);
			convertView.setTag(view_holder);
		}

		// set the product to trigger the purchase
		if (!mInAppProduct.isPurchased()) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					// The listener captures this Product's own product rather than reading a tag.
					// Each bind replaces it, so the row always purchases the product it currently
					// shows.
					final InAppProduct product = mInAppProduct;
					mMibedorShop.launchItemPurchaseFlow(product.getSku());
				}
			});
		} else {
			convertView.setOnClickListener(null);
		}
		
		// Each view is checked for null so that a layout lacking one of these ids still binds the
		// remaining fields.
		if (view_holder.mProductIcon != null) {
			view_holder.mProductIcon.setImageResource(mInAppProduct.getIconDrawableId());
		}
		if (view_holder.mProductName != null) {
			view_holder.mProductName.setText(mInAppProduct.getName());
		}
		if (view_holder.mProductDescription != null) {
			view_holder.mProductDescription.setText(mInAppProduct.getDescription());
		}
		if (view_holder.mProductPrice != null) {
			view_holder.mProductPrice.setText(mInAppProduct.getLocalizedPrice());
		}
		
		return convertView;
	}

	class ViewHolder {
		public ImageView mProductIcon;
		public TextView mProductName;
		public TextView mProductDescription;
		public TextView mProductPrice;
	}
}
