/*
 * Builds a popup bar of caption-over-icon buttons at the bottom of the anchor's window from a list
 * of CustomMenuItem, starts a new row every mMaxItemsPerLine items, and reports taps to the
 * listener. show creates one TextView per item and keeps it in mItemViews at the same index as its
 * item in mMenuItems. refreshItemImages relies on that pairing to switch each button's top icon
 * between normal and highlighted. The item list can only be replaced while the bar is hidden,
 * which keeps the pairing valid while it shows.
 */
package com.mibedor;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A bar of menu buttons (icon over caption) shown at the bottom of the screen, over the table.
 * The selected item shows its highlighted icon.
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		public void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	private Context mContext;
	private OnMenuItemSelectedListener mListener;
	private ArrayList<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
	private ArrayList<TextView> mItemViews = new ArrayList<TextView>();
	private PopupWindow mPopupWindow;
	private boolean mIsShowing = false;
	/**
	 * When true, a tap closes the bar; when false, the bar stays open and the tapped item becomes
	 * the highlighted one.
	 */
	private boolean mHideOnSelect = true;
	private int mMaxItemsPerLine = 4;
	/**
	 * Id of the item drawn with its highlighted icon; -1 highlights none, as long as no item uses
	 * that id.
	 */
	private int mHighlightedItemId = -1;

	public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater inflater) {
		mContext = context;
		mListener = listener;
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public void setHideOnSelect(boolean hide_on_select) {
		mHideOnSelect = hide_on_select;
	}

	public void setMaxItemsPerLine(int max_items_per_line) {
		mMaxItemsPerLine = max_items_per_line;
	}

	/**
	 * Refused while showing, because the built TextViews stay paired by index with the current
	 * list.
	 */
	public void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
		if (mIsShowing)
			throw new Exception("Menu is showing: items can't be changed.");
		mMenuItems = items;
	}

	public void show(View anchor) {
		if (mIsShowing)
			return;
		LinearLayout menu = new LinearLayout(mContext);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu.setBackgroundColor(Color.rgb(32, 32, 32));
		mItemViews.clear();
		LinearLayout row = null;
		for (int i = 0; i < mMenuItems.size(); i++) {
			// A new row starts at every multiple of mMaxItemsPerLine: with 6 items and 4 per line,
			// items 0 to 3 fill the first row and items 4 and 5 the second.
			if (i % mMaxItemsPerLine == 0) {
				row = new LinearLayout(mContext);
				menu.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			final CustomMenuItem item = mMenuItems.get(i);
			TextView item_view = new TextView(mContext);
			item_view.setText(item.getCaption());
			item_view.setTextColor(Color.WHITE);
			item_view.setGravity(Gravity.CENTER);
			item_view.setPadding(4, 8, 4, 8);
			item_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When mHideOnSelect is set the bar closes, otherwise the tapped item is
					// highlighted; in both cases the listener is told afterwards, once the menu
					// has already changed.
					if (mHideOnSelect)
						hide();
					else
						switchItemHighlightTo(item.getId());
					mListener.MenuItemSelectedEvent(item);
				}
			});
			// Width 0 with weight 1 shares a row equally among its buttons: four in a full row get
			// a quarter each, and the two in a last row of two get half each.
			row.addView(item_view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			mItemViews.add(item_view);
		}
		// Icons are set only after every view exists, since refreshItemImages walks mItemViews and
		// reads the item at the same index.
		refreshItemImages();
		mPopupWindow = new PopupWindow(menu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		mIsShowing = true;
	}

	public void hide() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		mIsShowing = false;
	}

	public void switchItemHighlightTo(int item_id) {
		mHighlightedItemId = item_id;
		refreshItemImages();
	}

	public void deselectCurrentItem() {
		switchItemHighlightTo(-1);
	}

	private void refreshItemImages() {
		for (int i = 0; i < mItemViews.size(); i++) {
			CustomMenuItem item = mMenuItems.get(i);
			int image = (item.getId() == mHighlightedItemId) ? item.getImageWithHighlight() : item.getImage();
			mItemViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, image, 0, 0);
		}
	}
}
