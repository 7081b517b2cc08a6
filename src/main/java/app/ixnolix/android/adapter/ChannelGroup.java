/*
 * Defines the settings menu as parallel lists, filled once in the constructor with one entry per
 * row in display order: pref key, shown name, stored option values and their texts. getView reads
 * the current choice from prefs on every bind, and getValueText writes a new choice back, so the
 * list always shows what is saved. Rows added without options are actions that the caller handles
 * by key.
 */
package app.ixnolix.android.adapter;

import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ixnolix.android.common.Prefs;

import java.util.ArrayList;
import java.util.Arrays;

import ixnolix.app.R;

/**
 * The settings menu: one row per pref key with its name and the text of the chosen option.
 * Action rows (restart, info, policy, and update when one is out) have no options. Choosing an option saves its
 * value to the pref of the row's key, and the row as "settingsItem".
 */
public class ChannelGroup extends BaseAdapter {

    /**
     * The lists are indexed by row position, and add keeps them the same length.
     */
    private final ArrayList<String> keys = new ArrayList<>(), names = new ArrayList<>();
    private final ArrayList<String[]> values = new ArrayList<>(), texts = new ArrayList<>();

    /** frameRate options: 0 default mode, 1 auto, then each mode of modeIds (option = index + 2). */
    public ChannelGroup(Display.Mode[] displayModes, ArrayList<Integer> modeIds) {
        add("bufferSize", "Buffer size", new String[]{"0", "500", "1000", "1500", "2000", "2500", "5000", "10000"},
                new String[]{"0 s", "0.5 s", "1 s", "1.5 s", "2 s", "2.5 s", "5 s", "10 s"});
        add("zapType", "Channel switch", new String[]{"0", "1"}, new String[]{"Black screen", "Last frame"});
        // Two fixed options come first, so mode i of modeIds becomes option and stored value i +
        // 2.
        String[] rates = new String[modeIds.size() + 2], rateTexts = new String[rates.length];
        rates[0] = "0"; rateTexts[0] = "Off";
        rates[1] = "1"; rateTexts[1] = "Auto";
        for (int i = 0; i < modeIds.size(); i++) {
            for (Display.Mode mode : displayModes) {
                // The Integer from modeIds is unboxed for the comparison. The refresh rate is
                // rounded to whole hertz, so 59.94 shows as 60.
                if (mode.getModeId() == modeIds.get(i))
                    rateTexts[i + 2] = mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() + " " + Math.round(mode.getRefreshRate()) + " Hz";
            }
            // The stored value is the position, not the mode id, so reading it back depends on
            // modeIds keeping the same order.
            rates[i + 2] = Integer.toString(i + 2);
        }
        add("frameRate", "Refresh rate", rates, rateTexts);
        add("lrButtonsInMenu", "Left/Right in list", new String[]{"0", "1"}, new String[]{"Page", "Group"});
        add("ffrwButtonsInMenu", "Rewind/Forward", new String[]{"0", "1"}, new String[]{"Seek", "Volume"});
        add("appRestart", "Reload playlist", null, null);
        add("infoMenu", "Device info", null, null);
        add("privacyPolicy", "Privacy policy", null, null);
        String version = Prefs.getPref("newVersion"); // "0" none, "1" one without a number
        // No row is added when the pref is unset or "0". "1" gives a generic label, and any other
        // value is shown as the version.
        if (!version.isEmpty() && !version.equals("0"))
            add("newVersion", version.equals("1") ? "Install update" : "Install version " + version, null, null);
    }

    private void add(String key, String name, String[] vals, String[] valTexts) {
        keys.add(key);
        names.add(name);
        // Action rows get empty arrays instead of null, so getOptionCount returns 0 for them
        // without a null check.
        values.add(vals == null ? new String[0] : vals);
        texts.add(valTexts == null ? new String[0] : valTexts);
    }

    public String getKey(int position) {
        return keys.get(position);
    }

    public int getOptionCount(int position) {
        return values.get(position).length;
    }

    /** The option whose value the pref holds; an unset bufferSize is its 2500 ms default, others the first. */
    public int getSelectedIndex(int position) {
        String val = Prefs.getPref(getKey(position));
        if (val.isEmpty() && getKey(position).equals("bufferSize")) val = "2500";
        // indexOf gives -1 for an unset pref or a value that is not an option, and Math.max turns
        // that into option 0. Example: an unset bufferSize reads as 2500, which is index 5 of its
        // values.
        return Math.max(0, Arrays.asList(values.get(position)).indexOf(val));
    }

    /** Chooses the option: saves its value under the row's key and returns its text. */
    public String getValueText(int position, int option) {
        // option must be below getOptionCount; an action row has no options, so indexing throws
        // for it.
        Prefs.putPref(getKey(position), values.get(position)[option]);
        // settingsItem records which row changed last, as its position in text.
        Prefs.putPref("settingsItem", Integer.toString(position));
        return texts.get(position)[option];
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public String getItem(int position) {
        return keys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_settings, parent, false);
        ((TextView) convertView.findViewById(R.id.settingsName)).setText(names.get(position));
        ((TextView) convertView.findViewById(R.id.settingsValue)).setText(
                getOptionCount(position) == 0 ? "" : texts.get(position)[getSelectedIndex(position)]);
        return convertView;
    }
}
