package app.ixnolix.android;

import android.app.Activity;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnolix.android.adapter.ChannelAdapter;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.HttpClient;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;
import com.google.android.exoplayer2.source.d0;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends Activity {
    /**
     * These are static, so all instances share them. They are handed to ChannelAdapter when it is
     * built.
     */
    public static JSONArray arcTimers = new JSONArray();
    public static String cachedLogo = "";
    public static String authToken = "";
    private ListView channelList;
    private TextView channelNameView;
    private ChannelAdapter channelAdapter;
    private TextView channelNumberView;
    private ListView arcList;
    private String channelPos;
    private String channelPar;
    private TextView statusText;
    private AsyncTask loadTask;
    private String channelType;
    private String lastEpgKey;
    private boolean canLoadMore;
    private String lastCategoryKey;
    private Display.Mode displayMode;
    private int displayWidth;
    private boolean archiveLoading;
    private String pendingValue;
    private int displayHeight;
    private String currentValue;
    private String lastValue;
    private RelativeLayout channelPanel;
    private int sortType;
    private LinearLayout bottomBar;
    private TextView groupName;
    private ImageView favIcon;
    private ScrollView channelScroll;
    private LinearLayout progressLayout;
    private ImageView arcChannelIcon;
    private LinearLayout volumePanel;
    private boolean optionEnabled;
    private LinearLayout arcBar;
    private RelativeLayout arcPanel;
    private LinearLayout arcTimerBar;
    private LinearLayout channelInfoPanel;
    private TextView durationView;
    private JSONArray channelList3;
    private JSONArray categoryArray;
    private int lastLoadedIndex;
    private LinearLayout bottomBar2;
    private d0 mediaSource;
    private MediaSession mediaSession;
    private int currentIndex;
    private Toast toast;
    private int channelCount;
    private AsyncTask epgRefreshTask = new EpgRefreshTask();
    private boolean favoritesOnly = false;
    private JSONArray favorites = new JSONArray();
    private JSONObject settingsObject = new JSONObject();
    private boolean dataChanged;
    private boolean hasNewChannel;
    private boolean groupChanged;
    private JSONObject timersJson;
    private int pageSize;
    private int channelIndex2;
    private int lockAttempts;
    private int currentGroup;
    private int volumeLevel;
    private int dayOffsetDelta;
    private String listNavigationMode;
    private Handler uiHandler;
    private Handler uiHandler2;
    private Runnable ellipsisRunnable;
    private Runnable hideInfoRunnable;
    private Runnable bufferTimeoutRunnable;

    public class ChannelSources {
        public Uri[] uris;
        public String[] names;
    }

    // Sorts a block of channels by name (1 = ascending, 2 = descending) and stores it from startPos on
    private void sortChannels(ArrayList<JSONObject> channels, Integer startPos) {
        // A sortType other than 1 or 2 skips sorting, but the positions below are still rewritten.
        if (sortType == 1) {
            Collections.sort(channels, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    // A missing chName compares equal, and Collections.sort is stable, so such
                    // channels keep their input order.
                    try {
                        return first.getString("chName").compareTo(second.getString("chName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
        }
        if (sortType == 2) {
            Collections.sort(channels, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    try {
                        return second.getString("chName").compareTo(first.getString("chName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
        }
        for (int i = 0; i < channels.size(); i++) {
            try {
                JSONObject channel = channels.get(i);
                // Positions are absolute. Entry i of the block gets pos startPos + i and replaces
                // channelList3 at that index. For example, startPos 40 with three channels gives
                // pos 40, 41 and 42.
                channel.put("pos", startPos.intValue() + i);
                // Only channels that already have a favPos are renumbered, counting from 1 within
                // this block.
                if (!channel.optString("favPos").isEmpty()) {
                    channel.put("favPos", i + 1);
                }
                channelList3.put(startPos.intValue() + i, channel);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    private void setTargetIndex(int targetIndex) {
        // Stores the 1-based target and switches to it at once.
        channelIndex2 = targetIndex;
        switchChannel();
    }

    private void showChannelList() {
        // A list with at most one entry counts as empty and opens NoListActivity instead.
        if (channelList3 == null || channelList3.length() <= 1) {
            startActivity(new Intent(this, NoListActivity.class));
            return;
        }

        // Cleared so the selection listener does not reset ellipsizing on a row view from an
        // earlier showing.
        channelNumberView = null;
        toast.cancel();
        uiHandler.removeCallbacks(hideInfoRunnable);
        uiHandler2.removeCallbacks(bufferTimeoutRunnable);
        arcPanel.setVisibility(View.GONE);
        channelInfoPanel.setVisibility(View.GONE);
        if (volumeLevel > 0) {
            volumePanel.setVisibility(View.GONE);
        }
        hideStatus();
        // This is kept so the back keys can return to it if the user browses away without choosing
        // a channel.
        currentIndex = channelIndex2;

        // The adapter is built only once. Later changes reach it only through updateSettings and
        // reload below.
        if (channelAdapter == null) {
            channelAdapter = new ChannelAdapter(this, channelList3, categoryArray, cachedLogo, authToken, settingsObject, currentGroup, arcTimers, favorites, timersJson);
        }
        if (channelList.getAdapter() == null) {
            channelList.setAdapter(channelAdapter);
        }
        if (dataChanged || groupChanged) {
            if (dataChanged) {
                channelAdapter.updateSettings(settingsObject);
            }
            if (groupChanged) {
                channelAdapter.reload(channelList3, categoryArray, currentGroup, favorites);
                groupChanged = false;
            }
            channelAdapter.notifyDataSetChanged();
        }

        // currentGroup 0 means all channels. Other values are 1-based into categoryArray.
        if (currentGroup != 0) {
            String groupNamed = categoryArray.optJSONObject(currentGroup - 1).optString("name");
            // A group flagged "new" switches the favourite icon and label, and the red key then
            // toggles instead of adding.
            hasNewChannel = categoryArray.optJSONObject(currentGroup - 1).optBoolean("new");
            groupName.setText(groupNamed);
            if (hasNewChannel) {
                favIcon.setBackgroundResource(ixnolix.app.R.drawable.ic_fav_active);
                durationView.setText("Remove");
            } else {
                favIcon.setBackgroundResource(ixnolix.app.R.drawable.groups);
                durationView.setText("Favourite");
            }
        } else {
            favIcon.setBackgroundResource(ixnolix.app.R.drawable.groups);
            groupName.setText("All channels");
        }
        progressLayout.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        arcList.setVisibility(View.GONE);
        channelList.setVisibility(View.VISIBLE);

        channelPanel.setVisibility(View.VISIBLE);
        arcBar.setVisibility(View.VISIBLE);
        arcTimerBar.setVisibility(View.VISIBLE);

        int selectedItem;
        if (currentGroup == 0) {
            selectedItem = (channelIndex2 - 1);
        } else selectedItem = (channelIndex2 - 1) -
                Integer.parseInt(categoryArray.optJSONObject(currentGroup - 1).optString("pos"));

        // Padding and a scrollbar are added only when there are more rows than one page. pageSize
        // must be above zero, also for the division below.
        if (channelList.getCount() <= pageSize) {
            channelList.setPadding(0, 0, 0, 0);
            channelList.setScrollBarSize(0);
        } else {
            final float scale = getResources().getDisplayMetrics().density;
            channelList.setPadding(0, 0, 12, 0);
            channelList.setScrollBarSize(8);
        }
        // This places the selected row near the middle of the list. With height 900 and pageSize
        // 9, each slot is 100 and pageSize / 2 is 4 in integer division, so the row sits 400 from
        // the top.
        channelList.setSelectionFromTop(selectedItem, (channelList.getHeight() / pageSize) * (pageSize / 2));
        channelList.requestFocus();

        channelList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, final KeyEvent event) {
                // The keys listed here reach the wrap-around checks at the end and otherwise
                // return false. The ListView then keeps its own up/down movement and click on
                // center/enter, and volume keys reach the system.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_X:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        break;
                    default:
                        // Action keys act on key-up so that a long press can be told from a short
                        // one. The matching key-down is handled in the second switch below, which
                        // sets canLoadMore.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_B:
                                case KeyEvent.KEYCODE_H:
                                case KeyEvent.KEYCODE_DEL:
                                case KeyEvent.KEYCODE_BUTTON_B:
                                    channelIndex2 = currentIndex;
                                    updateGroupIndex();
                                    loadCurrentChannelFields();
                                    break;
                                case KeyEvent.KEYCODE_M:
                                case KeyEvent.KEYCODE_MENU:
                                    if (!App.menuKeysEnabled) {
                                        break;
                                    }
                                    // falls through
                                case KeyEvent.KEYCODE_E:
                                case KeyEvent.KEYCODE_G:
                                case KeyEvent.KEYCODE_BUTTON_R1:
                                case KeyEvent.KEYCODE_GUIDE:
                                case KeyEvent.KEYCODE_PROG_GREEN:
                                    // canLoadMore was set on key-down. True means no auto-repeat
                                    // was seen, so this was a short press; a held key leaves it
                                    // false and takes the else branch.
                                    if (canLoadMore) {
                                        if (loadChannelInfo()) {
                                            loadEpg();
                                        }
                                    } else {
                                        loadChannelInfo2();
                                    }
                                    return true;
                                case KeyEvent.KEYCODE_I:
                                case KeyEvent.KEYCODE_BUTTON_L1:
                                case KeyEvent.KEYCODE_INFO:
                                    loadChannelInfo2();
                                    return true;
                                case KeyEvent.KEYCODE_L:
                                case KeyEvent.KEYCODE_BUTTON_X:
                                case KeyEvent.KEYCODE_PROG_BLUE:
                                    showGroupList();
                                    return true;
                                case KeyEvent.KEYCODE_U:
                                case KeyEvent.KEYCODE_SPACE:
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                case 999999999:
                                    if (canLoadMore) {
                                        showGroupList();
                                    } else if (readSelectedChannelInfo()) {
                                        // For a channel with par set and no parentCode pref saved,
                                        // a code is asked for only while lockAttempts is below 3.
                                        // At 3 the key does nothing, while a click shows a toast.
                                        if (!channelPar.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
                                            if (lockAttempts < 3) {
                                                showCodeEntry(channelPar, Integer.parseInt(channelPos));
                                            }
                                        } else {
                                            archiveLoading = true;
                                            statusText.setText("External player");
                                            launchChannel(channelPos);
                                        }
                                    }
                                    return true;
                                case KeyEvent.KEYCODE_X:
                                    goHome();
                                    return true;
                                case KeyEvent.KEYCODE_BUTTON_A:
                                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                    if (canLoadMore) {
                                        // Short press: plays the selected row by the same steps as
                                        // a click, with a code prompt, an external launch for
                                        // "avi", otherwise a switch. A held key opens the menu
                                        // tools instead.
                                        if (readSelectedChannel()) {
                                            if (!lastCategoryKey.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
                                                if (lockAttempts < 3) {
                                                    showCodeEntry(lastCategoryKey, Integer.parseInt(lastEpgKey));
                                                }
                                            } else if (channelType.equals("avi")) {
                                                launchChannel(lastEpgKey);
                                            } else {
                                                loadCurrentChannelFields();
                                                setTargetIndex(Integer.parseInt(lastEpgKey));
                                            }
                                        }
                                    } else {
                                        favoritesOnly = true;
                                        // The menu tools get TRUE when the selected row shows
                                        // either favourite marker.
                                        if (channelList.getSelectedView().findViewById(ixnolix.app.R.id.eachFavItem).getVisibility() != View.VISIBLE
                                                && channelList.getSelectedView().findViewById(ixnolix.app.R.id.eachMenuFav).getVisibility() != View.VISIBLE) {
                                            showMenuTools(Boolean.FALSE);
                                        } else {
                                            showMenuTools(Boolean.TRUE);
                                        }
                                    }
                                    return true;
                                default:
                                    break;
                            }
                            // Every other key-up is consumed.
                            return true;
                        }

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                // In navigation mode "1", left and right change group and the
                                // channel keys page the list; any other mode swaps the two.
                                if (listNavigationMode.equals("1")) {
                                    if (currentGroup == 1) {
                                        currentGroup = 0;
                                    }
                                    selectGroup(channelList, channelAdapter, currentGroup - 1);
                                } else scrollListBy(channelList, pageSize * -1);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (listNavigationMode.equals("1")) {
                                    selectGroup(channelList, channelAdapter, currentGroup + 1);
                                } else scrollListBy(channelList, pageSize);
                                return true;
                            case KeyEvent.KEYCODE_MINUS:
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                            case KeyEvent.KEYCODE_BUTTON_L2:
                            case KeyEvent.KEYCODE_CHANNEL_UP:
                                if (listNavigationMode.equals("1")) {
                                    scrollListBy(channelList, pageSize * -1);
                                } else {
                                    if (currentGroup == 1) {
                                        currentGroup = 0;
                                    }
                                    selectGroup(channelList, channelAdapter, currentGroup - 1);
                                }
                                return true;
                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            case KeyEvent.KEYCODE_BUTTON_R2:
                            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                if (listNavigationMode.equals("1")) {
                                    scrollListBy(channelList, pageSize);
                                } else {
                                    selectGroup(channelList, channelAdapter, currentGroup + 1);
                                }
                                return true;
                            case KeyEvent.KEYCODE_SEARCH:
                            case KeyEvent.KEYCODE_R:
                            case KeyEvent.KEYCODE_PROG_RED:
                                // Outside a "new" group, the red key adds through updateFavorites,
                                // marks the row by its result and steps one row down. Inside such
                                // a group it toggles.
                                if (!hasNewChannel) {
                                    if (updateFavorites()) {
                                        updateFavoriteIcon(channelList, Boolean.TRUE);
                                    } else {
                                        updateFavoriteIcon(channelList, Boolean.FALSE);
                                    }
                                    scrollListBy2(channelList, 1);
                                } else {
                                    toggleFavorite(Boolean.TRUE);
                                }
                                return true;
                            case KeyEvent.KEYCODE_M:
                            case KeyEvent.KEYCODE_MENU:
                                if (!App.menuKeysEnabled) {
                                    return true;
                                }
                                // falls through
                            case KeyEvent.KEYCODE_E:
                            case KeyEvent.KEYCODE_G:
                            case KeyEvent.KEYCODE_U:
                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_BUTTON_A:
                            case KeyEvent.KEYCODE_BUTTON_X:
                            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                            case KeyEvent.KEYCODE_GUIDE:
                            case KeyEvent.KEYCODE_PROG_GREEN:
                                // True while the key is down without repeating: a short press once released
                                event.startTracking();
                                canLoadMore = event.getRepeatCount() == 0;
                                return true;
                            case KeyEvent.KEYCODE_Y:
                            case KeyEvent.KEYCODE_BUTTON_Y:
                            case KeyEvent.KEYCODE_PROG_YELLOW:
                                // sortType only increases here, and sortChannels sorts for 1 and 2
                                // only. The adapter is reloaded so the new order shows at once.
                                sortType++;
                                applyChannelSort();
                                channelAdapter.reload(channelList3, categoryArray, currentGroup, favorites);
                                channelAdapter.notifyDataSetChanged();
                                return true;
                            case KeyEvent.KEYCODE_F:
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                // Jumps to the last row of the current adapter, and the W key case
                                // below jumps to the first.
                                channelList.setSelection(channelList.getAdapter().getCount() - 1);
                                return true;
                            case KeyEvent.KEYCODE_W:
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                channelList.setSelection(0);
                                return true;
                            case KeyEvent.KEYCODE_P:
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_BUTTON_START:
                                if (readSelectedChannelInfo()) {
                                    if (!channelPar.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
                                        if (lockAttempts < 3) {
                                            showCodeEntry(channelPar, Integer.parseInt(channelPos));
                                        }
                                    } else {
                                        archiveLoading = true;
                                        statusText.setText("External player");
                                        launchChannel(channelPos);
                                    }
                                }
                                return true;
                            default:
                                // Any other key-down is consumed, so it never reaches the
                                // ListView.
                                return true;
                        }
                }
                // Up on the first row jumps to the end and down on the last row jumps to the top,
                // on key-down only. Otherwise false lets the ListView move the selection itself.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                    if (isFirstItemSelected(channelList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        scrollToEnd(channelList);
                        return true;
                    }
                }
                if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    if (isLastItemSelected(channelList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        scrollToTop(channelList);
                        return true;
                    }
                }
                return false;
            }
        });

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row item's text is parsed as JSON again for every field read.
                final String response = parent.getAdapter().getItem(position).toString();
                String chNr = HttpClient.parseArchiveJson(response).optString("chNr");
                HttpClient.parseArchiveJson(response).optString("chName");
                HttpClient.parseArchiveJson(response).optString("chUrl");
                String pos = HttpClient.parseArchiveJson(response).optString("pos");
                String par = HttpClient.parseArchiveJson(response).optString("par");
                channelType = chNr;
                // A par value with no parentCode pref needs a code first. Rows whose chNr is "avi"
                // go to launchChannel instead of switching the channel in the app.
                if (!par.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
                    // On the click path, at 3 or more lock attempts the code prompt is refused
                    // with a toast.
                    if (lockAttempts >= 3) {
                        showToastMessage("Channel locked!");
                        return;
                    }
                    showCodeEntry(par, Integer.parseInt(pos));
                } else if (chNr.equals("avi")) {
                    launchChannel(pos);
                } else {
                    // The current channel's fields are loaded before the switch to the clicked
                    // position.
                    loadCurrentChannelFields();
                    setTargetIndex(Integer.parseInt(pos));
                }
            }
        });

        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                favoritesOnly = true;

                // getSelectedView can be null, for example in touch mode. The catch then falls
                // back to showMenuTools(FALSE).
                try {
                    if (channelList.getSelectedView().findViewById(ixnolix.app.R.id.eachFavItem).getVisibility() != View.VISIBLE
                            && channelList.getSelectedView().findViewById(ixnolix.app.R.id.eachMenuFav).getVisibility() != View.VISIBLE) {
                        showMenuTools(Boolean.FALSE);
                    } else {
                        showMenuTools(Boolean.TRUE);
                    }
                } catch (NullPointerException e) {
                    Logger.logError(e);
                    showMenuTools(Boolean.FALSE);
                }

                return true;
            }

        });

        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long arg3) {
                // Restores END ellipsizing on the previously selected row before tracking the new
                // one.
                if (channelNumberView != null) {
                    channelNumberView.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (v != null) {
                    channelNameView = (TextView) v.findViewById(ixnolix.app.R.id.eachMenuEPG);
                    // Only the latest selection may fire. A pending runnable is dropped first, and
                    // a new one is posted 600 ms later if the second line, index 1, is ellipsized.
                    uiHandler.removeCallbacks(ellipsisRunnable);
                    if (channelNameView != null && channelNameView.getLayout() != null) {
                        if (channelNameView.getLayout().getEllipsisCount(1) > 0) {
                            uiHandler.postDelayed(ellipsisRunnable, 600L);
                        }
                    }
                    // This row is remembered so the next selection can restore its ellipsizing.
                    channelNumberView = channelNameView;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        channelList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                // Leaving the list puts the END truncation back on the row's text.
                if (!focus && channelNameView != null) {
                    channelNameView.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });

        channelList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    private void exitToNoList() {
        Intent msg = new Intent(this, NoListActivity.class);
        startActivity(msg);
        // The activity finishes first. Then loadTask is cancelled with interruption allowed, if
        // one exists.
        finish();
        if (loadTask != null) loadTask.cancel(true);
    }

}
