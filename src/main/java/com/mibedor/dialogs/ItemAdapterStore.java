/*
 * Supplies Item rows to a list, letting each Item report its row type and build or reuse its own
 * view from the shared inflater.
 */
package com.mibedor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Store list adapter: each Item inflates its own kind of row; rows are recycled per RowType.
 */
public class ItemAdapterStore extends ArrayAdapter<Item> {

	public enum RowType {
		ITEM_HEADER, ITEM_PRODUCT, ITEM_PLACEHOLDER
	}

	private LayoutInflater mInflater;

	public ItemAdapterStore(Context context, List<Item> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// Three types, one per RowType; each Item's getViewType must lie between 0 and 2 for the
		// list to recycle rows by type.
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(mInflater, convertView);
	}
}
