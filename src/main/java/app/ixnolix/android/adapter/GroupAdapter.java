/*
 * Feeds the group chooser from the playlist's group array. Each row shows a group's name and a
 * count taken from the gap between neighbouring group positions.
 */
package app.ixnolix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ixnolix.app.R;

/**
 * The group chooser: row p is group p + 1 with its name and channel count. A group runs from its
 * "pos" to the next group's "pos", the last one to channelCount.
 */
public class GroupAdapter extends BaseAdapter {

	private final Context context;
	private final JSONArray groups;
	private final int channelCount;

	public GroupAdapter(Context context, JSONArray groups, int channelCount) {
		this.context = context;
		this.groups = groups;
		this.channelCount = channelCount;
	}

	@Override
	public int getCount() {
		return groups.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return groups.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.line_group, parent, false);
		}
		// Example: groups at pos 0 and 3 with channelCount 7 give counts 3 and 4. The last row
		// always counts up to channelCount, so the caller's value decides where it ends.
		int end = position + 1 < groups.length() ? groups.optJSONObject(position + 1).optInt("pos") : channelCount;
		((TextView) convertView.findViewById(R.id.groupItem)).setText(getItem(position).optString("name"));
		((TextView) convertView.findViewById(R.id.groupItemCount)).setText(String.valueOf(end - getItem(position).optInt("pos")));
		return convertView;
	}
}
