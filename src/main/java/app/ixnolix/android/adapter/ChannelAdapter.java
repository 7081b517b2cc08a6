/*
 * Builds the rows of the channel menu list. reload cuts one group's channels out of the playlist
 * array into a private row list, and getView binds each row's number, favourite marks, current
 * guide title, timer mark, catch-up mark and logo. updateSettings can swap the guide later, and
 * each reload replaces the favourites. The checks, timers and icon lists stay as the constructor
 * got them.
 */
package app.ixnolix.android.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ixnolix.app.R;

/**
 * Lists the channels of one group for the channel menu. Element 0 of channels is the group array;
 * a group's "pos" is the position of the channel just before its first one, so group n (1-based)
 * holds the channels after groups[n-1].pos up to groups[n].pos, the last group up to the end.
 * Group 0 is all channels, without the Favourites copies kept at the end.
 */
public class ChannelAdapter extends BaseAdapter {

	private final Activity activity;
	/**
	 * Holds the channels shown, as taken from the playlist at the last reload; getItem and getView
	 * read only this list.
	 */
	private final ArrayList<JSONObject> rows = new ArrayList<>();
	private final String iconChannels, hiResIconChannels;
	private final JSONArray checks;
	private final JSONObject timers;
	/**
	 * Replaced by updateSettings; while it is null, every guide line stays empty.
	 */
	private JSONObject epgData;
	/**
	 * Replaced on each reload; while it is null, no channel is marked as a favourite.
	 */
	private JSONArray favorites;

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		TextView number;
		View favIcon;
		ImageView icon;
		TextView name;
		TextView epg;
		View favItem;
		View timer;
		View arc;
	}

	/**
	 * iconChannels and hiResIconChannels hold the channel numbers that have a logo on the icon
	 * server, each in double quotes. epgData is the several-channel guide keyed by channel number
	 * ({"5":{"epg1":"now title",...}}). checks are the catch-up rules {check:[...], channels:"..."},
	 * timers maps a channel position to its timer start times.
	 */
	public ChannelAdapter(Activity activity, JSONArray channels, JSONArray groups, String iconChannels, String hiResIconChannels, JSONObject epgData, int group, JSONArray checks, JSONArray favorites, JSONObject timers) {
		this.activity = activity;
		this.iconChannels = iconChannels;
		this.hiResIconChannels = hiResIconChannels;
		this.epgData = epgData;
		this.checks = checks;
		this.timers = timers;
		reload(channels, groups, group, favorites);
	}

	// Takes the guide after it was loaded again
	public void updateSettings(JSONObject epgData) {
		// Only rows bound after this call show the new titles; notifyDataSetChanged redraws the
		// visible ones.
		this.epgData = epgData;
	}

	/**
	 * Picks the rows of the group. The rows are kept until the next reload, so a favourite added
	 * at the end of channels does not change the list under the ListView.
	 */
	public void reload(JSONArray channels, JSONArray groups, int group, JSONArray favorites) {
		this.favorites = favorites;
		rows.clear();
		// By default the list covers every channel, from index 1 (index 0 is the group array) to
		// the last element.
		int first = 1;
		int last = channels.length() - 1;
		if (groups != null && groups.length() > 0) {
			if (group > 0 && group <= groups.length()) {
				// Example: groups at pos 0, 3 and 5 with 8 elements. Group 2 gives first 4 and
				// last 5, and group 3, the last one, gives 6 to 7.
				first = groups.optJSONObject(group - 1).optInt("pos") + 1;
				if (group < groups.length()) {
					last = groups.optJSONObject(group).optInt("pos");
				}
			} else if (groups.optJSONObject(groups.length() - 1).optBoolean("new")) {
				last = groups.optJSONObject(groups.length() - 1).optInt("pos");
			}
		}
		for (int i = first; i <= last; i++) {
			// optJSONObject gives null for an element that is not an object, so such entries are
			// left out and the row positions close up.
			if (channels.optJSONObject(i) != null) {
				rows.add(channels.optJSONObject(i));
			}
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	// The channel object; its toString() is the JSON the activity parses
	@Override
	public JSONObject getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// A channel of the list that is also in the favourites, matched by URL and number
	private boolean isFavorite(JSONObject channel) {
		// Scans every favourite for each bound row. A channel counts only when both chUrl and chNr
		// match the same favourite.
		for (int i = 0; favorites != null && i < favorites.length(); i++) {
			if (favorites.optJSONObject(i).optString("chUrl").equals(channel.optString("chUrl"))
					&& favorites.optJSONObject(i).optString("chNr").equals(channel.optString("chNr"))) {
				return true;
			}
		}
		return false;
	}

	// Catch-up: the channel's own chArc, or a rule whose check is in its URL and whose channels name it
	private boolean hasArchive(JSONObject channel) {
		if (!channel.optString("chArc").isEmpty()) {
			return true;
		}
		for (int i = 0; checks != null && i < checks.length(); i++) {
			// A rule without a check array matches nothing.
			JSONArray check = checks.optJSONObject(i).optJSONArray("check");
			String filterChannels = checks.optJSONObject(i).optString("channels");
			for (int j = 0; check != null && j < check.length(); j++) {
				// The quotes stop a partial number from matching: a channels text holding 15 in
				// quotes does not match chNr 5, because the quoted 5 is not in it.
				if (channel.optString("chUrl").contains(check.optString(j)) && filterChannels.contains("\"" + channel.optString("chNr") + "\"")) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View viewToUse;

		// A row is inflated only when the ListView has none to recycle; otherwise the holder saved
		// in its tag is reused.
		if (convertView == null) {
			viewToUse = activity.getLayoutInflater().inflate(R.layout.line_channel, parent, false);
			holder = new ViewHolder();
			holder.number = (TextView) viewToUse.findViewById(R.id.eachMenuNo);
			holder.favIcon = viewToUse.findViewById(R.id.eachMenuFav);
			holder.icon = (ImageView) viewToUse.findViewById(R.id.eachMenuIcon);
			holder.name = (TextView) viewToUse.findViewById(R.id.eachMenuName);
			holder.epg = (TextView) viewToUse.findViewById(R.id.eachMenuEPG);
			holder.favItem = viewToUse.findViewById(R.id.eachFavItem);
			holder.timer = viewToUse.findViewById(R.id.eachMenuTimer);
			holder.arc = viewToUse.findViewById(R.id.eachMenuArc);
			viewToUse.setTag(holder);
		} else {
			viewToUse = convertView;
			holder = (ViewHolder) viewToUse.getTag();
		}

		JSONObject item = getItem(position);
		String chNr = item.optString("chNr");

		// Favourite copies show their favourite number and mark. A channel that is also a
		// favourite shows the mark in place of its number, as the red key leaves it.
		boolean favorite = item.optString("favPos").isEmpty() && isFavorite(item);
		// A favourite copy shows its favPos in place of its playlist pos. Every visibility is set
		// on each bind because a recycled row keeps the state of the channel it showed before.
		holder.number.setText(item.optString("favPos").isEmpty() ? item.optString("pos") : item.optString("favPos"));
		holder.number.setVisibility(favorite ? View.GONE : View.VISIBLE);
		holder.favIcon.setVisibility(favorite ? View.VISIBLE : View.GONE);
		holder.favItem.setVisibility(item.optString("favPos").isEmpty() ? View.GONE : View.VISIBLE);
		holder.name.setText(item.optString("chName"));

		// The programme now on, from the several-channel guide
		JSONObject epg = epgData != null ? epgData.optJSONObject(chNr) : null;
		// A channel missing from the guide, or a null guide, clears the line, so a recycled row
		// never keeps another channel's title.
		holder.epg.setText(epg != null ? epg.optString("epg1") : "");

		// Timers are looked up by the row's pos as a string key; a list that is present but empty
		// shows no mark.
		JSONArray timerList = timers != null ? timers.optJSONArray(item.optString("pos")) : null;
		holder.timer.setVisibility(timerList != null && timerList.length() > 0 ? View.VISIBLE : View.GONE);
		holder.arc.setVisibility(hasArchive(item) ? View.VISIBLE : View.GONE);

		// Hi-res icons first, then normal ones, then the channel's own logo
		RequestCreator requestCreator;
		// Uses the same quoted match as hasArchive. The number ext never takes a server icon and
		// drops through to the logo fields.
		if (hiResIconChannels.contains("\"" + chNr + "\"") && !chNr.equals("ext")) {
			requestCreator = Picasso.get().load("https://img.example/icons_hi/small_hi/" + chNr + ".png");
		} else if (iconChannels.contains("\"" + chNr + "\"") && !chNr.equals("ext")) {
			requestCreator = Picasso.get().load("https://img.example/icons/small/" + chNr + ".png");
		} else if (!item.optString("logoSmall").isEmpty()) {
			requestCreator = Picasso.get().load(item.optString("logoSmall"));
			// Only playlist logo links get the fallback drawable on error; the server icons load
			// without one.
			requestCreator.error(R.drawable.ch_tvg_logo);
		} else if (!item.optString("logo").isEmpty()) {
			requestCreator = Picasso.get().load(item.optString("logo"));
			requestCreator.error(R.drawable.ch_tvg_logo);
		} else {
			requestCreator = Picasso.get().load(R.drawable.ext);
		}
		// fit() scales the image to the ImageView's measured size, so Picasso waits for layout
		// before it decodes.
		requestCreator.fit();
		requestCreator.into(holder.icon);

		return viewToUse;
	}
}
