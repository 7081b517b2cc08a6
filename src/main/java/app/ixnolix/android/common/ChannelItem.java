/*
 * Holds one immutable row of the audio and subtitle menu: the label it shows and the track id that
 * a selection is parsed from.
 */
package app.ixnolix.android.common;

/**
 * A row of the audio and subtitle menu: its label and its track id ("type-group-index",
 * "3-off", or "section" for a header).
 */
public class ChannelItem {

    private final String label;
    private final String id;

    public ChannelItem(String label, String id) {
        this.label = label;
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return id;
    }
}
