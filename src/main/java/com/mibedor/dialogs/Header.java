/*
 * A list row that shows a section heading. getViewType reports ItemAdapterStore's ITEM_HEADER
 * type, and getView fills list_item_section with the name. A recycled view's ViewHolder is reused
 * from its tag; otherwise the layout is inflated and tagged.
 */
package com.mibedor.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibedor.R;

public class Header implements Item 
{
	private final String name;
	
	class ViewHolder
	{
		public TextView mName;
	}
	
	public Header(String name)
	{
		this.name = name;
	}
	
	@Override
	public int getViewType() 
	{
		return ItemAdapterStore.RowType.ITEM_HEADER.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) 
	{
		ViewHolder view_holder;
				
		if (convertView != null) 
		{
			view_holder = (ViewHolder) convertView.getTag();
		}
		else 
		{
			view_holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_section, null);
			view_holder.mName = convertView.findViewById(R.id.list_item_section_text);
			convertView.setTag(view_holder);
		}
		
		view_holder.mName.setText(name);
		
		return convertView;
	}
}
