/*
 * Contract for rows in a mixed list: a view-type id and a view built or recycled.
 */
package com.mibedor.dialogs;

import android.view.LayoutInflater;
import android.view.View;

public interface Item 
{
	
	public int getViewType();
	public View getView(LayoutInflater inflater, View convertView);
}
