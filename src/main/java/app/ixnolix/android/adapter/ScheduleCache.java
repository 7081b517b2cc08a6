/*
 * Holds the seven labels of the channel list's tool menu, fixed at construction, and shows each as
 * a text row. The caller tells the actions apart only by position, so the order of the labels must
 * not change.
 */
package app.ixnolix.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ixnolix.app.R;

/**
 * The menu tools of the channel list. The activity acts by position: 0 groups, 1 favourite add or
 * remove, 2 the row's guide, 3 sort, 4 all channels, 5 recent channels, 6 external player.
 */
public class ScheduleCache extends BaseAdapter {

	private final String[] items;

	/**
	 * Inside the Favourites group, or on a row that is a favourite, item 1 removes it.
	 */
	public ScheduleCache(boolean favouriteGroup, Boolean favourite) {
		// favourite is unboxed only when favouriteGroup is false, so it may be null only inside
		// the Favourites group.
		items = new String[] {"Groups", favouriteGroup || favourite ? "Remove from favourites" : "Add to favourites",
				"Programme guide", "Sort", "All channels", "Recent channels", "External player"};
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public String getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_tools, parent, false);
		}
		((TextView) convertView.findViewById(R.id.toolsItem)).setText(items[position]);
		return convertView;
	}
}
