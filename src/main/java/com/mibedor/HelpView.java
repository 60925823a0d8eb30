/*
 * Fills a list from the help_options string array and shows the help frame. A tap on a row hides
 * the help and about views and re-enables ofApp touch events, then acts on the row: rows 1 and 2
 * open web pages through an ACTION_VIEW intent, and row 3 shows the about view.
 */
package com.mibedor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class HelpView {

	OFActivity activity;
	ClickListener clickListener;

	HelpView(final OFActivity activity) {
		this.activity = activity;
	}

	void enable() {
		clickListener = new ClickListener();
		String[] help_menu_options =  activity.getResources().getStringArray(R.array.help_options);
		View helpFrame = activity.findViewById(R.id.help_view_frame);
		ListView helpView = helpFrame.findViewById(R.id.help_view);
		helpView.setAdapter(new ArrayAdapter(activity, R.layout.help_item_layout, help_menu_options));
		helpView.setOnItemClickListener(clickListener);
		activity.findViewById(R.id.help_view_frame).setVisibility(View.VISIBLE);
	}

	void disable() {
		activity.findViewById(R.id.help_view_frame).setVisibility(View.GONE);
		activity.findViewById(R.id.about_view).setVisibility(View.GONE);
		activity.ofApp.enableTouchEvents();
	}

	class ClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View button, int position, long id) {
			// disable runs first and also hides about_view, so row 3 has to make it visible again
			// afterwards. Row 0 and any other row only close the menu.
			disable();
			switch(position) {
			case 1:
				Uri uri = Uri.parse("http://www.vendor.example/mobile/manual/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
				break;
			case 2:
				uri = Uri.parse("http://www.vendor.example/home/blog/");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
				break;
			case 3:
				activity.findViewById(R.id.about_view).setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}

		}
	}

}
