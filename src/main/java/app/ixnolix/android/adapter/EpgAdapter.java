/*
 * Turns a program guide held as parallel JSON arrays "epg", "start" and "stop" (titles and
 * Unix-second times) into list rows with a time range, a title, a timer marker and a rewind icon.
 * Whether the channel has an archive is worked out once in the constructor from chArc or from the
 * checks rules. getView combines that result with each entry's start time. nowSeconds is captured
 * once at construction, so the current, future and rewind decisions all use that moment rather
 * than render time. getItem builds a fresh JSONObject per call and also caches it in entries at
 * the same index.
 */
package app.ixnolix.android.adapter;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.ixnolix.android.common.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.R;

public class EpgAdapter extends BaseAdapter implements ListAdapter {

	private final Activity activity;
	private JSONObject epgData;
	private JSONArray checks;
	private String chNr;
	private String channelUrl;
	private JSONObject timers;
	private JSONObject entry = new JSONObject();
	private JSONArray entries = new JSONArray();
	/**
	 * Fixed at construction: an adapter built at 400 s still treats 400 s as now when rows are
	 * drawn later.
	 */
	long nowSeconds = System.currentTimeMillis() / 1000L;
	private int startTime, stopTime;
	private String epgTitle;
	private String channelPos;
	private Boolean arc = false;
	private boolean showDate;

	private static class ViewHolder {
		TextView time;
		View timerItem;
		TextView epgText;
		ImageView rewindIcon;
	}
    /**
     * arc is true for any non-empty chArc. Otherwise it needs a checks entry with a track
     * contained in channelUrl whose channels text contains chNr in double quotes, e.g.
     * "5" matches \"5\". Matching is by substring, and the first match returns.
     */
    public EpgAdapter(Activity activity, JSONObject epgData, JSONArray checks, String chNr, String channelUrl, Boolean showDate, String channelPos, JSONObject timers, String chArc) {
		this.activity = activity;
		this.epgData = epgData;
		this.checks = checks;
		this.chNr = chNr;
		this.channelUrl = channelUrl;
		this.showDate = showDate;
		this.channelPos = channelPos;
		this.timers = timers;
		this.arc = false;

		// If Search, keep arc enabled
		if (chArc.isEmpty()) {
			// Check if notificationCheck contain track (1st level)
			for (int i = 0; i < checks.length(); i++) {
				JSONArray check = checks.optJSONObject(i).optJSONArray("check");
				String filterChannels = checks.optJSONObject(i).optString("channels");
				// Check if user has track (2nd level)
				for (int j = 0; j < check.length(); j++) {
					if (channelUrl.contains(check.optString(j)) && filterChannels.contains("\"" + chNr + "\"")) {
						arc = true;
						// Every field is assigned before the scan, so leaving the constructor at
						// the first match is enough to keep arc true.
						return;
					} else {
						arc = false;
					}
				}
			}
		} else {
			this.arc = true;
		}
	}

	// Returns true if start time is in the future
	public boolean isFuture(int position) {
		// False when there is no guide data. The "start" value is stored as a string by getItem,
		// and optInt parses it, e.g. start "500" with nowSeconds 400 gives true.
		return getItem(position) != null && nowSeconds < getItem(position).optInt("start");
	}

	@Override
	public JSONObject getItem(int position) {
		// A missing or empty "epg" array gives null, which callers such as isFuture and getView
		// check for. Other positions read "start" and "stop" by the same index, and an absent
		// index there gives "".
		if (epgData.optJSONArray("epg") == null) {
			return null;
		} else {
			if (epgData.optJSONArray("epg").length() == 0) {
				return null;
			}
			try {
				entry = new JSONObject();
				entry.put("epg", epgData.optJSONArray("epg").optString(position));
				entry.put("start", epgData.optJSONArray("start").optString(position));
				entry.put("stop", epgData.optJSONArray("stop").optString(position));
				entry.put("arc", arc);
				// On Android, JSONArray.put(index, value) pads any gap below position with nulls,
				// so caching row 5 first leaves rows 0 to 4 null until they are built.
				entries.put(position, entry);
			} catch (JSONException e) {
				Logger.logError(e);
			}
			return entries.optJSONObject(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		if (epgData.optJSONArray("epg") == null) {
			return 0;
		} else {
			if (epgData.optJSONArray("epg").length() == 0) {
				return 0;
			}
			// The count follows "epg" alone, so "start" and "stop" are expected to hold at least
			// as many entries.
			return epgData.optJSONArray("epg").length();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View viewToUse;

		// A new row saves its child views in a ViewHolder tag, and recycled rows reuse it instead
		// of calling findViewById again.
		if (convertView == null) {
			viewToUse = activity.getLayoutInflater().inflate(R.layout.line_arc, parent, false);
			// Save reference to the children views for later
			holder = new ViewHolder();
			holder.time = (TextView) viewToUse.findViewById(R.id.eachArcTime);
			holder.timerItem = viewToUse.findViewById(R.id.eachTimerItem);
			holder.epgText = (TextView) viewToUse.findViewById(R.id.eachArcEPG);
			holder.rewindIcon = (ImageView) viewToUse.findViewById(R.id.eachArcRewind);
			ImageView timerIcon = (ImageView) viewToUse.findViewById(R.id.eachArcTimer);
			viewToUse.setTag(holder);
		} else {
			viewToUse = convertView;
			holder = (ViewHolder) viewToUse.getTag();
		}

		final JSONObject item = getItem(position);
		if (item != null) {

			epgTitle = item.optString("epg");
			startTime = item.optInt("start");
			stopTime = item.optInt("stop");

			// Multiplying by 1000L makes the product a long, so large second values don't overflow
			// int arithmetic.
			java.util.Date startDateTime = new java.util.Date(startTime * 1000L);
			java.util.Date stopDateTime = new java.util.Date(stopTime * 1000L);
			String stopTimeText = new SimpleDateFormat("HH:mm").format(stopDateTime);
			// Today's entries show "start - stop". Other days show weekday, month/day and start
			// time only when showDate is set, and the plain range otherwise.
			if (DateUtils.isToday(startTime * 1000L)) {
				String startTimeText = new SimpleDateFormat("HH:mm").format(startDateTime);
				holder.time.setText(startTimeText + " - " + stopTimeText);				
			} else if (showDate) {
				String startTimeText = new SimpleDateFormat("EEE MM/dd HH:mm").format(startDateTime);
				holder.time.setText(startTimeText);
			} else {
				String startTimeText = new SimpleDateFormat("HH:mm").format(startDateTime);
				holder.time.setText(startTimeText + " - " + stopTimeText);
			}

			holder.epgText.setText(epgTitle);;

			// Both ends count as current: with start 100 and stop 200, a nowSeconds of 200 still
			// highlights the row.
			if (nowSeconds >= startTime && nowSeconds <= stopTime) {
				// EPG is current, highlighting...
				holder.epgText.setTextColor(activity.getResources().getColor(R.color.epgSelected));
			} else {
				// EPG is regular
				holder.epgText.setTextColor(activity.getResources().getColor(R.color.epgYellow));
			}

			// Check if timer is set
			if (timers.toString().contains("\"" + channelPos + "\"")) {
				// This is a text match on the JSON: with channelPos "7" and startTime 500, timers'
				// "7" value must contain "500" in quotes. The visibility is only set when the
				// quoted position appears somewhere in timers.
				if (timers.optString(channelPos).contains("\"" + startTime + "\"")) {
					holder.timerItem.setVisibility(View.VISIBLE);
				} else {
					holder.timerItem.setVisibility(View.GONE);
				}
			}

			// The constructor already set arc from the same checks, channelUrl and chNr, so the
			// scan below finds a match only when arc is true. Either way the icon shows only for
			// entries that began at or before nowSeconds on an archived channel.
			Boolean rewind = true;
			// If ArcTV, rewind is valid for all items in the list
			if (arc && startTime <= nowSeconds) {
				rewind = true;
			} else {
				// Without a matching track there is no rewind
				rewind = false;
				// Check if notificationCheck contain track (1st level)
				find:
				for (int i = 0; i < checks.length(); i++) {
					JSONArray check = checks.optJSONObject(i).optJSONArray("check");
					String filterChannels = checks.optJSONObject(i).optString("channels");
					// Check if user has track (2nd level)
					for (int j = 0; j < check.length(); j++) {
						if (channelUrl.contains(check.optString(j)) && filterChannels.contains("\"" + chNr + "\"")) {
							if (startTime > nowSeconds) {
								rewind = false;
								break find;
							} else {
								rewind = true;
								break find;
							}
						} else {
							rewind = false;
						}
					}
				}
			}

			if (rewind) {
				holder.rewindIcon.setVisibility(View.VISIBLE);
			} else {
				holder.rewindIcon.setVisibility(View.GONE);
			}			
		}
		
		// The same view is returned whether it was inflated or recycled, and it is left unchanged
		// when getItem yields null.
		return viewToUse;
	}
}
