/*
 * Implements a list row that shows one fixed text and reuses a recycled row's ViewHolder when one
 * is given.
 */
package com.mibedor.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibedor.R;

public class Placeholder
	implements Item
{
	private final String mText;

	public Placeholder(final String text) {
		mText = text;
	}

	@Override
	public int getViewType() {
		// The adapter uses this RowType ordinal to choose a view type. The getTag cast below
		// relies on a recycled view of this type always being one inflated by this class.
		return ItemAdapterStore.RowType.ITEM_PLACEHOLDER.ordinal();
	}

	@Override
	public View getView(final LayoutInflater inflater, View convertView) {
		ViewHolder view_holder;
		if (convertView != null) {
			view_holder = (ViewHolder) convertView.getTag();
		} else {
			view_holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_placeholder, null);
			view_holder.mText = convertView.findViewById(R.id.list_item_placeholder_text);
			convertView.setTag(view_holder);
		}
		
		view_holder.mText.setText(mText);
		
		return convertView;
	}

	class ViewHolder {
		public TextView mText;
	}
}
