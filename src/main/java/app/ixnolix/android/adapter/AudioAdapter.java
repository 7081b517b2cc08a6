package app.ixnolix.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ixnolix.android.FullscreenActivity;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.ChannelItem;

import java.util.ArrayList;

import ixnolix.app.R;

/**
 * An AudioAdapter based on an {@link ArrayList}.
 */
public class AudioAdapter extends BaseAdapter {

    private final ArrayList<ChannelItem> items = new ArrayList<>();
    /**
     * These snapshot FullscreenActivity's selection. getItem refreshes both on every call, so
     * highlighting follows later changes.
     */
    private String audioTrack = FullscreenActivity.audioId, subtitleTrack = FullscreenActivity.subtitleId;

    /**
     * Builds one flat list: an Audio header, then the audio tracks. Only if subtitles exist does
     * it add a Text header, the subtitles and a Disable row with id 3-off. An empty audio list
     * still gets its header.
     */
    public AudioAdapter(ArrayList<ChannelItem> audioItems, ArrayList<ChannelItem> subtitleItems) {
        this.items.add(new ChannelItem("Audio", "section"));
        this.items.addAll(audioItems);
        if (subtitleItems.size() > 0) {
            this.items.add(new ChannelItem("Text", "section"));
            this.items.addAll(subtitleItems);
            this.items.add(new ChannelItem("Disable", "3-off"));
        }
    }
    // AddAll(Collection) = number of objects || add(Object) = number is increased by 1 ||
    @Override
    public int getViewTypeCount () {
        // return the total number of view types. this value should never change
        // at runtime. the default value returns 1: all items use the same layout
        return 2;
    }
    // Sections/Headers Exist ? Yes : 2
    @Override
    public int getItemViewType(int position) {
        // 0, 1 depending on the viewType @ position (header or item)
        ChannelItem item = getItem(position);
        // Headers are recognised only by the id section. Every other id is a selectable row.
        if (item.getId().equals("section")) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Populate new items in the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // first determine the view type
        int viewType = getItemViewType(position);
        // Inflate layout into a view
        if (convertView == null) {
            switch ( viewType  ) {
                case 0:
                    // inflate the layout for view type 0
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_audio, parent, false);
                    break;
                case 1:
                    // inflate your layout for view type 1
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_audio, parent, false);
                    break;
                default:
                    // inflate the view for the default type, or any other type you have
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_audio, parent, false);
            }
        }

        ChannelItem item = getItem(position);

        switch (viewType) {
            case 0:
                // header: show the section icon
                if (item.getLabel().contains("Audio")) {
                    // A label containing Audio gets the audio icon. Any other header gets the
                    // subtitle icon.
                    convertView.findViewById(R.id.audioHeader).setBackgroundResource(R.drawable.ic_audio_strong);
                } else {
                    convertView.findViewById(R.id.audioHeader).setBackgroundResource(R.drawable.ic_subtitles_bubble);
                }
                break;
            case 1:
                // item: set the text and highlight the selected track
                ((TextView) convertView.findViewById(R.id.audioItem)).setText(item.getLabel());
                // A row is highlighted when its id equals the current audio id or the cached
                // subtitle name.
                if (item.getId().equals(audioTrack) || item.getId().equals(subtitleTrack)) {
                    ((TextView) convertView.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.appContext, R.color.epgYellow));
                } else {
                    // Any id containing off is highlighted when subtitleTrack is null. With a
                    // subtitle selected, it uses the normal color.
                    if (subtitleTrack != null || !item.getId().contains("off")) {
                        ((TextView) convertView.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.appContext, android.R.color.secondary_text_dark));
                    } else {
                        ((TextView) convertView.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.appContext, R.color.epgYellow));
                    }
                }

                break;
            default:
        }

        // Return convertView
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        audioTrack = FullscreenActivity.audioId;
        subtitleTrack = FullscreenActivity.subtitleId;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows must be told apart by position.
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {

        // Returning false makes ListView ask isEnabled per row, so headers cannot be focused or
        // clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (getItemViewType(position) == 1) {
            return true;
        } else {
            return false;
        }
    }
}
