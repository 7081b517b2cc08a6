/*
 * Shows channel names from a map in a plain list. The keys are copied once into a list that fixes
 * the row order, while names are read from the map at each bind. The id of a row leads the caller
 * back to the channel.
 */
package app.ixnolix.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ixnolix.app.R;

/**
 * The recent channels list, in the map's order (channel index to channel name). The item id is
 * the channel index, so the activity plays a row by its id.
 */
public class ChannelNameAdapter extends BaseAdapter {

	private final ArrayList<Integer> ids;
	private final HashMap<Integer, String> names;

	public ChannelNameAdapter(HashMap<Integer, String> names) {
		this.names = names;
		// The keys are a snapshot: keys added or removed later do not change the rows, but a
		// changed name does show.
		this.ids = new ArrayList<>(names.keySet());
	}

	@Override
	public int getCount() {
		return ids.size();
	}

	@Override
	public String getItem(int position) {
		return names.get(ids.get(position));
	}

	@Override
	public long getItemId(int position) {
		return ids.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_history, parent, false);
		}
		((TextView) convertView.findViewById(R.id.historyItem)).setText(getItem(position));
		return convertView;
	}
}
