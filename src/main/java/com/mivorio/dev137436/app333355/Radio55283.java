/*
 * Shows a radio playlist, plays its tracks through a bound audio service, and keeps a control bar
 * (title, elapsed time, seek bar, play and pause buttons) in step with the broadcasts that service
 * sends. The playlist is either built in place from four parallel string-array resources or, when
 * expandable, loaded, expanded and saved by a playlist manager service that answers through
 * PlaylistManagerReceiver and a static current-playlist slot. onStart binds the audio service and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so each visible
 * period starts with fresh registrations. Track details are fetched by background tasks that
 * onPrepareDialog starts and are shown in a managed dialog whose text survives recreation through
 * the saved instance state. A nested AsyncTask can reconcile audio cache entries with the files on
 * storage and with what the service is playing.
 */
package com.mivorio.dev137436.app333355;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks on its own control bar, and also receives row taps and context-menu requests from
 * PlaylistAdapter, which refreshPlaylistView creates with this activity as each listener.
 */
public class Radio55283 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
    PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached, passing a fixed style key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Keys into this activity's private preferences file. savePlayerPosition writes all three,
     * while refreshPlaylistView reads back only the list index to restore the scroll position.
     */
    protected static final String KEY_LIST_VIEW_INDEX = "listIndex";
    protected static final String KEY_PLAYER_STATE = "playerState";
    protected static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track info dialog
     * text, its scroll offset, the status line and the spinner and refresh flags survive
     * recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds the AudioItem whose info was being fetched, as a Parcelable. On restore a non-null
     * value marks a fetch under way, and onCreate then loads an expandable playlist with a max age
     * of 0 instead of one day.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Stores lastErrorHtml, the value hasNewErrorHtml compares URIs against, so the comparison
     * survives recreation.
     */
    private static final String KEY_LAST_PARSED_HTML = "LastBad7Html";

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult and
     * requestRingtonePermission each map the three codes to RingtoneManager's ringtone,
     * notification and alarm types in the same way.
     */
    private static final int REQUEST_CODE_SET_AS_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_AS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to continue
     * with the stored ringtone request once the user returns.
     */
    private static final int REQUEST_CODE_SHOW_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Shared preferences for the playlist and repeat modes.
    private static final String PREFS_NAME = "com.mivorio.dev137436.app333355.AudioActivity";
    /**
     * The track list. Its adapter is a PlaylistAdapter that refreshPlaylistView creates once and
     * afterwards only points at a new playlist object.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the scroll position after a playlist refresh and, in
     * savePlayerPosition, to read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu starts the spinner at that point, and stopRefreshSpinner clears the
     * request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable, so only an
     * expandable playlist shows refresh.
     */
    private boolean needRefreshAction;

    /**
     * Result of Playlist.isExpandable, kept across recreation. It selects the manager-service path
     * in onCreate and the save and reload steps in onStop and onRestart.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh; // Set to true to start playing after the playlist is refreshed.
    private boolean configurationChanging; // Set to true when Activity is re-created after a config change.

    /**
     * Context-menu group ids. Each menu entry's item id carries the track position, so
     * onContextItemSelected switches on the group to pick the action and reads the position from
     * the item id.
     */
    private static final int MENU_TRACK_ITEM_RINGTONE_GROUP = 1;
    private static final int MENU_TRACK_ITEM_NOTIFICATION_SOUND_GROUP = 2;
    private static final int MENU_TRACK_ITEM_ALARM_SOUND_GROUP = 3;
    private static final int MENU_TRACK_ITEM_SHARE_GROUP = 4;
    private static final int MENU_TRACK_ITEM_TRACK_INFO_GROUP = 6;
    private static final int MENU_TRACK_ITEM_QUEUE_NOW_GROUP = 11;
    private static final int MENU_TRACK_ITEM_QUEUE_GROUP = 12;
    private static final int MENU_TRACK_ITEM_STOP_CACHING_GROUP = 13;
    private static final int MENU_TRACK_ITEM_PLAY_GROUP = 14;
    private static final int MENU_TRACK_ITEM_CONTINUE_GROUP = 15;
    private static final int MENU_TRACK_ITEM_PAUSE_GROUP = 16;
    private static final int MENU_TRACK_ITEM_STOP_GROUP = 17;
    private static final int MENU_TRACK_ITEM_REMOVE_GROUP = 18;
    private static final int MENU_TRACK_ITEM_DELETE_GROUP = 19;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog id. Every time this dialog is prepared, onPrepareDialog starts the fetch for
     * pendingTrackInfoItem or removes the dialog when there is none.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Index of the link shared when no track text is available; -1 means unset, and onCreate fills
     * it from the ShareLinks default.
     */
    int shareLinkIndex = -1;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    private DialogHelper dialogHelper;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already shown instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stopped or stopping player blanks the title.
     */
    private String statusText;
    /**
     * Replaced by applyColorTheme with the toolbar theme's text colour or the colour handed in by
     * onToolbarSwatchReady.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. Together they keep onStart and playTrackAt from binding twice
     * while a connection is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * All start false. onTrackContextMenu adds a sound or share entry only while its flag is true,
     * and onContextItemSelected tests the same flag again before acting on the entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu entirely.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Toggled by each blink tick; true means the next tick makes the time view visible, false that
     * it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Both fields are set together by the two request methods and cleared together on cancel,
     * refusal, a finished request or a settings screen left unchanged, so a pair of -1 values
     * means nothing is waiting.
     */
    private int pendingRequestCode = -1; // -1 = no request pending.
    private int pendingTrackIndex = -1; // -1 = no pending track index.
    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * from the fetch callbacks run on the main thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState stores it while the dialog is
     * showing, onPrepareDialog scrolls back to it, and each newly fetched item resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog, filled by setTrackInfoText and kept in the saved state
     * so a recreated dialog shows the same content. A null or empty field hides its heading,
     * divider and value.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up. OK or cancel clears it; onPrepareDialog fills the dialog
     * only while it is true, and onCreate loads with max age 0 while it is.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem; // Set to non-null while track info is being gotten.
    TrackInfoTask trackInfoTask; // a handle for the getting info task
    /**
     * Volatile, so a write on one thread is seen on another. hasNewErrorHtml treats any non-null
     * URI different from it as new, which decides whether a live stream's info is fetched at all.
     */
    volatile String lastErrorHtml;
    /**
     * Rotation of the default display, read once in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * The list this screen shows. It is replaced by the service's object when both come from the
     * same source, and by the manager's current list after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Non-null only between onStart and onStop, where it doubles as the registered flag for
     * unregisterReceiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; most methods test
     * it for null because binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * On connect, decides which playlist object activity and service share, refreshes the bar and,
     * if the service is paused on this list, starts blinking the time.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's reference field; the code below still tests it
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs first so title, seek bar, time and buttons reflect the service as soon as it
            // can be read.
            updateNowPlayingUi();

            // Blink the time current view if the service is paused.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Nothing is shared until both sides exist; the activity's list may still be loading
            // when the connection arrives.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // An empty service list counts as none. For example, a freshly started service
                // with size 0 is given the activity's list without auto-play, so the handover
                // alone starts nothing.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Service doesn't have a playlist yet. Give it the activity's playlist.
                    audioService.setPlaylist(playlist);
                    // playerType 3 is the value this screen sets on the service everywhere it
                    // hands over a list or sends play; auto-play is turned off alongside it.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Same source means both lists describe the same tracks, so the activity
                    // adopts the service's object. When sources differ, each side keeps its own
                    // list and nothing changes here.
                    if (playlist.isSameSource(svcPlaylist)) {
                        // The service is playing from the same source as the activity's list.
                        // Overwrite the activity's playlist with the service's playlist.
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the same object, so rows show the service's
                        // current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // If we've just expanded a playlist and the user requested it,
                // start playing from the beginning
                if (needsPlaylistRefresh) {
                    // Plays the first track once per request; clearing the flag keeps a later
                    // reconnect from starting it again.
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; audioService keeps its value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set only through audioCacheConnection. Every cache action in the context menu falls back to
     * sending an intent to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;
    /**
     * On connect, makes sure the cache service has this screen's cache file loaded before anything
     * else uses it.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // This screen's cache file. The branches below load it when nothing is loaded, save
            // the currently loaded file with this one queued as pending when a different file is
            // loaded, or clear the pending name when it is already loaded.
            String cacheFileName = "Radio55283_cache.dat";
            String loadedFileName = audioCacheService.loadedFileName;
            if (loadedFileName == null || loadedFileName.length() == 0) {
                audioCacheService.loadCache(cacheFileName);
            }
            else if (!cacheFileName.equals(loadedFileName)) {
                audioCacheService.pendingFileName = cacheFileName;
                // pendingFileName is set before saveCache runs, so the name of the file to load
                // next is already in place while the current one is saved.
                audioCacheService.saveCache(loadedFileName);
            }
            else {
                // An empty pending name records that no switch is waiting because the right file
                // is already loaded.
                audioCacheService.pendingFileName = "";
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            dialogHelper = null;
        }
    };

    /**
     * Cancelled and dropped in onStop so it stops reading this activity's fields once it is
     * hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, which marks a paused
     * player; startBlinking and stopBlinking manage its posting.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // Nothing happens before the time view has been looked up by setTimeText.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time text, then reposts itself one
     * second later while the service reports playing; once playback stops it ends simply by not
     * reposting.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the text then shows 0:00 rather
                    // than a formatted time.
                    if ((position = audioService.getPosition()) != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposts through the seek bar when it exists and through the time view
                        // otherwise, so the chain continues whichever control the layout provides.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // Without a seek bar only the text is updated, using the same -1 rule as
                    // above.
                    if ((position = audioService.getPosition()) != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // UI controls
    private SeekBar seekBar;
    /**
     * Cached view lookups. playTrackAt and onStop set trackTitleView to null, and
     * updateNowPlayingUi writes the service's title only while it is null, so clearing it forces
     * the next update to write a fresh title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView; // The view in the track info dialog.
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true and null otherwise; while it
     * is null, startRefreshSpinner only records the request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Makes position current in the activity's list, hands the list to the service and sends a
     * play intent carrying the index. Nothing is played when the adapter has no item there or the
     * service is not connected yet, though the index is still set.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set first, even when nothing is played below, so the list and a later
            // Play press use the chosen row.
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter's list, which refreshPlaylistView and
        // onServiceConnected keep pointed at the same object as playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action and target class both come from the service object; the index
            // travels in the TRACK_INDEX extra of the started intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app333355.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view lets the next updateNowPlayingUi write the new
            // track's title instead of keeping the old one.
            trackTitleView = null;

            // While unbound, binds with the same intent and leaves the refresh to
            // onServiceConnected; when already bound, refreshes the bar right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Looks up the time view on first use, so callers work even before it is cached; when the
     * layout has no such view the text is silently dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so the status is still saved
     * and restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Syncs the control bar with the service only when it is playing this screen's playlist; in
     * every other case the bar is left untouched.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Only an uncached title view gets the service's now-playing text; setTrackTitle
                // then caches the view, so later calls leave the title to the broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                if (seekBar != null) {
                    // The bar's maximum is the service's duration, so positions from getPosition
                    // map directly onto progress values.
                    seekBar.setMax(audioService.getDuration());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                // Starts the one-second updater only while playing; the updater stops itself once
                // playback ends.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            // The buttons follow the play state whether or not a track is loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True when the service's list comes from the same source as the activity's; it gates every UI
     * change that reads the service, including all receiver actions.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameSource(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of play or pause. The flag is forced false when the service is on another
     * playlist, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts the first tick after the blinker's interval; the running flag keeps a second call
     * while paused from starting another chain.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes pending ticks and makes the time view visible again, so stopping during the hidden
     * phase does not leave it hidden. It does nothing until the time view has been cached.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Returns a Playlist.ShuffleMode indicating the playlist's current sort order.
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // Preference order: the activity's playlist, then the service, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; // The default.
            }
        }

        return mode;
    }

    /**
     * For example, a null value gives false, and any URI gives true while lastErrorHtml is still
     * null.
     */
    private boolean hasNewErrorHtml(String html) {
        return (html != null) && !html.equals(lastErrorHtml);
    }

    // Returns true if the cached file for the given URI exists on storage.
    private boolean cachedFileExists(String itemUri) {
        // A missing cache service or an empty or null URI gives false without touching storage;
        // otherwise the file at the cache service's local path is tested.
        return audioCacheService != null && itemUri != null && itemUri.length() > 0
                && new File(audioCacheService.getLocalPath(itemUri)).exists();
    }

    /**
     * Checks storage, playlist, index, item kind and telephony in that order, showing a long toast
     * and returning at the first failure; only then hands the item, the playlist folder and the
     * type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int position, int type) {

        // Storage must be mounted for writing; MEDIA_MOUNTED_READ_ONLY and any other state are
        // refused with a toast naming the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams are refused for every sound type, with the type's name in the message.
        if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds go ahead on a
        // device without it.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Launch a Service to set the sound in the background.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev137436.app333355.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.mivorio.dev137436.app333355.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev137436.app333355.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
    }

    /**
     * Stores the request and track index, then either asks for WRITE_EXTERNAL_STORAGE or, when it
     * is already granted, runs the sound change at once and clears the pair. When asking,
     * onRequestPermissionsResult later reads pendingTrackIndex to finish the job.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // The user has not yet granted the WRITE_EXTERNAL_STORAGE permission required
            // to create ringtone/notification/alarm sound file(s).

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously -- don't block thread.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code; Cancel or any other
                        // button drops the pending pair so nothing runs later.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Radio55283.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                // Dismissing the dialog with back or a touch outside also drops the pending pair,
                // so a stale index is never used by a later result.
                DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // The dialog does not block; the request continues only from the listeners above.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                    cListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // We can read/write external storage. Do the work.
            switch (requestCode) {
                // An unknown code matches no case and only clears the pending pair below.
                case REQUEST_CODE_SET_AS_RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_AS_ALARM_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission callback follows when the permission was already
            // held.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pair, then asks the user to open the system's write-settings page; the answer
     * returns through onActivityResult with REQUEST_CODE_SHOW_WRITE_SETTINGS_PERMISSION_REQUEST,
     * which continues with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user asynchronously -- don't block thread.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the settings screen directly on this app's own
                        // entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app333355"));
                        startActivityForResult(intent, REQUEST_CODE_SHOW_WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
            cListener);
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        String s = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return s;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false, as on
     * a device without a radio.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = false;

        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Null or empty text shows nothing, and the existing toast is left as it is.
     */
    private void showToast(String toastText) {

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by its which argument;
     * cancelling by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called by the fetch callbacks and directly for items that need no fetch. It clears the task
     * handle and pending item at once, then posts the dialog switch to the main thread through
     * handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Dispatch the rest of the job to the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so
                    // onCreateDialog builds a new one next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoText(item, info);
                    // Every newly shown item starts at the top of the text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog text from the item and optional stream info. Without info the title is the
     * item title alone and the stream section is empty, which hides it; with info the status,
     * listener counts and bitrate fill the stream section.
     */
    private void setTrackInfoText(AudioItem item, StreamInfo info) {
        if (info == null || info == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            // Example: item title A with song title B gives A, a blank line, then B; an empty song
            // title leaves just A.
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A streamStatus of 0 shows as offline and any other value as online, followed by one
            // line each for listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
                ((info.streamStatus != 0)
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Artist, album and year are cleared for every item, so their sections stay hidden in this
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the refresh item with a progress action view; before the menu exists it only sets
     * startProgressWhenReady, which onCreateOptionsMenu honours.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_progress);
            startProgressWhenReady = false;
        }
        else {
            // Start the progress indicator when it becomes available in onCreateOptionsMenu().
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed does not
     * appear later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar when it is not cached yet, then puts it at 0 and the text at 0:00.
     */
    private void resetSeekBarAndTime() {
        // Zero out the seekbar and time current view.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // Reset the time view.
        setTimeText("0:00");
    }

    /**
     * Turns audio service broadcasts into control bar updates. Every action is ignored unless the
     * service is playing this screen's playlist, so broadcasts about another list leave this bar
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {

            String action = broadcastIntent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app333355.broadcast.STATE_CHANGED".equals(action)) {

                    // PlaybackState.valueOf throws on a missing or unknown name, so the service
                    // must always send a valid state name in this extra.
                    String s = broadcastIntent.getStringExtra("com.mivorio.dev137436.app333355.extra.STATE");
                    broadcastIntent.getIntExtra("com.mivorio.dev137436.app333355.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(s)) {
                        // Preparing already shows pause, stops the blink and zeroes the bar and
                        // time while the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // Playing resynchronises title, range and time, restarts the updater and
                        // stops any blink.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows play and blinks the time until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        // Stopped resets the bar and buttons, stops the blink, and may clear the
                        // title.
                        case Stopped:
                            resetSeekBarAndTime();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A null or no-track title is kept; any other title is replaced by an
                            // empty string.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            }
                            else {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the list reflects the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app333355.broadcast.POSITION_CHANGED".equals(action)) {

                    // The position arrives in SEEK_POSITION, defaulting to 0, and updates bar and
                    // text in the same way progressUpdater does.
                    if (seekBar != null) {
                        int seekPosition =
                                broadcastIntent.getIntExtra("com.mivorio.dev137436.app333355.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition =
                            broadcastIntent.getIntExtra("com.mivorio.dev137436.app333355.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev137436.app333355.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no-track string. A non-empty text
                    // arriving while the service is Stopped is blanked unless the current title is
                    // null or the no-track string.
                    String text = broadcastIntent.getStringExtra("com.mivorio.dev137436.app333355.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText == null || statusText.equals(getString(R.string.no_track))) {

                                } else {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev137436.app333355.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.mivorio.dev137436.app333355.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title line; a null message changes nothing.
                    String errorMsg =
                            broadcastIntent.getStringExtra("com.mivorio.dev137436.app333355.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService; it reads the action
     * and takes no further step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if (!"com.mivorio.dev137436.app333355.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app333355.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Reacts to the playlist manager: adopts its current list after a load or expand, rebuilds
     * from resources when nothing could be loaded, and stops the spinner when an expand ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if ("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Service has a playlist -- use it instead of static resources.
                boolean serviceIsPlayingThisPlaylist = false;
                // Computed before playlist is replaced, so it compares with the old list; a
                // service with no list counts as playing this one and is given the new object.
                if (audioService != null) {
                    serviceIsPlayingThisPlaylist = (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameSource(playlist));
                }

                // Repeat is reset to OFF on each load, while shuffle keeps the mode read from the
                // old list, the service, or SEQUENTIAL.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();

                // Reuse the playlist.
                Playlist managerPlaylist = Radio55283_PlaylistManager.getCurrentPlaylist();
                // The manager keeps the loaded list in a static slot; when that slot is null this
                // screen keeps its current list unchanged.
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Runs before the view refresh, so the new list already carries the service's
                    // current index and state when rows are drawn.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Saved back through the manager, which reads the list from its static slot
                    // set by savePlaylist.
                    savePlaylist();
                    if (serviceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the bar and blink state in the same way as after a reconnect.
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Could not load -- build a new playlist from the resources.
                loadPlaylistFromResources();

            } else if ("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as a load, without a save here; the expand request itself asked
                // the manager to save after expanding.
                boolean serviceIsPlayingThisPlaylist = false;
                if (audioService != null) {
                    serviceIsPlayingThisPlaylist = (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameSource(playlist));
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();

                // Reuse the playlist.
                Playlist managerPlaylist = Radio55283_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (serviceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager slot is empty, so a finished expand
                // never leaves it running.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do.
            } else if ("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra names a LoadStatus; only ERROR_EXPANDING has an effect,
                // stopping the spinner. valueOf throws on a name outside LoadStatus.
                String statusString = broadcastIntent.getStringExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    LoadStatus status = LoadStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Entry points for the track-info helper classes: show the info, clear the task, clear the
    // pending item, scroll the dialog to its top.
    static void showTrackInfoFor(Radio55283 radio, AudioItem item, StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio55283 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio55283 radio) {
        radio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio55283 radio) {
        radio.trackInfoScrollY = 0;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio55283_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * recyclerView is used without a null check in onCreate, so audio_main must contain
     * R.id.recycler as well as the music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens treated as this one's parents, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the control bar, wires clicks, restores the saved dialog and status fields, then gets
     * the playlist by one of three routes: from the manager when expandable, straight from
     * resources otherwise, or by waiting when a manager load is already running. Finishes with
     * volume stream, ad view, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio55283_activity_title);

        // The stub becomes the radio controls layout; with NO_ID the inflated root keeps the id
        // given in radio_controls instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not cached and gets this activity as its click
        // listener; onClick dispatches by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The other controls report their clicks to this screen too.
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View control = findViewById(id);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }

        // Set up the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes to the adapter's contents do not change the list's own size, so RecyclerView can
        // skip resizing itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while unset, -1 marking that no link has been chosen.
        if (shareLinkIndex == -1) {
            shareLinkIndex = ShareLinks.getDefaultLinkIndex(this);
        }

        boolean startedGettingTrackInfo = false;
        // Restored fields. A non-null saved item records that a fetch was under way, which also
        // shortens the playlist max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(KEY_LAST_PARSED_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            startedGettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored status is written straight back to the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Build or restore the playlist.
        needsPlaylistRefresh = false;
        // When no manager load is running the source is chosen now; otherwise the running load's
        // broadcasts deliver the list.
        if (!Radio55283_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {

                // Playlist is expandable, so show the refresh icon.
                needRefreshAction = true;

                // Load the playlist from a file via a service.
                long maxAge = (!showingTrackInfo && !startedGettingTrackInfo)
                    ? DateUtils.DAY_IN_MILLIS : 0L;
                // Max age is 0 while the info dialog is showing or being fetched and one day
                // otherwise; it goes to the manager as MAX_AGE_MILLISECS.
                startPlaylistLoad(maxAge);

            } else {
                // Non-expandable: the list is built on this thread from four parallel string
                // arrays, with no service involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio55283/radio_playlist_333355_137436_55283";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                Resources res = getResources();
                String[] trackFileNames = res.getStringArray(R.array.Radio55283_track_files);
                String[] trackTitles = res.getStringArray(R.array.Radio55283_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Radio55283_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Radio55283_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;

                buildItems:
                {
                    // All four arrays must exist and have equal lengths. Otherwise items stays
                    // null, yet the block still stamps the time and marks the expander DONE.
                    if (trackFileNames != null && trackTitles != null
                        && trackDescriptions != null && trackTypes != null
                        && trackFileNames.length == trackTitles.length
                        && trackFileNames.length == trackDescriptions.length
                        && trackFileNames.length == trackTypes.length) {
                        expander.items = new ArrayList<AudioItem>(trackFileNames.length);
                        int trackCount = trackFileNames.length;
                        for (int i = 0; i < trackCount; i++) {
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                // A cancelled expansion is not marked as done.
                                break buildItems;
                            }
                            String trackName = trackFileNames[i];
                            // valueOf throws IllegalArgumentException for a name outside
                            // AudioItem.Type, so the types array must use the enum names exactly.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = trackName;
                            builder.title = trackTitles[i];
                            builder.description = trackDescriptions[i];
                            builder.type = trackType;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
                }

                expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                // build() makes the playlist from the expander fields; refreshPlaylistView then
                // attaches or updates the adapter.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {

            // Load in progress.
            if (savedInstanceState == null) {
                // A fresh start during a running load still needs to know whether to show refresh;
                // after recreation the saved values are kept.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // A running expand shows the spinner, started now or deferred until the menu exists.
            if (Radio55283_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad view.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAdView(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take the text colour from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Attaches a PlaylistAdapter the first time and afterwards swaps its playlist, then scrolls to
     * the saved row (0 when none) and, when a start was requested, may play track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list view position.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // getPreferences uses this activity's own file, separate from PREFS_NAME;
                // savePlayerPosition writes the index there.
                int scrollTo = settings.getInt(KEY_LIST_VIEW_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollTo);
                }
            }

            // Update the player state.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSameSource(audioService.getPlaylist());

                // Examples: service stopped gives track 0 either way; paused on this same list
                // gives no restart; paused on another list gives track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Puts a playlist shell with path, modes and owner in the manager's static slot, then asks the
     * manager to fill it from the four resource arrays and save it to the JSON file. The result
     * comes back through PlaylistManagerReceiver, and the spinner runs until then.
     */
    private void loadPlaylistFromResources() {
        // Go to a service to asynchronously expand the playlist.
        Intent intent =
            new Intent("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio55283_PlaylistManager.class);

        // The shell carries no items; the resource ids added to the intent below tell the manager
        // where they come from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio55283/radio_playlist_333355_137436_55283";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio55283_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio55283_track_files);
        intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio55283_track_titles);
        intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio55283_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio55283_track_types);
        intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILENAME", "Radio55283_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the JSON file no older than maxAge; the answer is PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, the latter leading to a rebuild from resources.
     */
    private void startPlaylistLoad(long maxAge) {
        // Go to a service to asynchronously load the playlist.
        Intent intent =
            new Intent("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.action.LOAD",
                null, this, Radio55283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILENAME", "Radio55283_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the two managed dialogs; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption,
                // forgets the item and removes the dialog. With no task held, the cancel changes
                // no state.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            case DIALOG_TRACK_INFO:

                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear showingTrackInfo, so the scroll offset
                            // stops being saved and the fields are not refilled.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, the share item is pinned to the action bar with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The item is cached here because the spinner methods need it, and a spinner requested
        // earlier is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Try and start the refresh action. It won't start until the menu is inflated.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished info task with interruption and drops the service reference; the bind
     * itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The track info task may not be done. Interrupt it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Text order: the service's now-playing title and URL when it has a track, else the
            // playlist's current item, else a generic line with the shared link. Example: title T
            // on a URL item gives the listening_to text for T, a space, then the URI.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else {
                    // A current index of -1 means no current track, so the shared link is used
                    // instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }

                if (text.length() == 0) {
                    String url = ShareLinks.getLink(this, shareLinkIndex);
                    text = getString(R.string.listening_to, url);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                // Refresh saves the list scroll and player state, then rebuilds the list through
                // the manager with a spinner.
                savePlayerPosition();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle items set the mode without a toast and still report unhandled, so the
            // base class also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Stop is sent as an intent; the later STATE_CHANGED broadcast resets the bar.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat items need a playlist; without one the selection goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and player state on every pause so refreshPlaylistView can restore the
     * scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlayerPosition();

        configurationChanging = false;
    }

    /**
     * For the info dialog, copies the stored fields into its view, hiding each empty section. For
     * the progress dialog, starts the fetch that suits the pending item: stream info for a live
     * stream with a new URI, an asset task for packaged files, and a file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:

                // Skipped while the dialog is not marked as showing, in which case the view keeps
                // its previous text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title text instead of hiding the line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows heading, divider and text together or hides all three
                    // together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has given the text its
                            // height; earlier there would be nothing to scroll to.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Copied into a final local so the callbacks and runnables below can capture it.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream whose URI equals lastErrorHtml is shown at once with empty
                    // info and no fetch.
                    if (item.type.isLiveStream()) {
                        if (hasNewErrorHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.OnFinishedListener streamInfoListener =
                                new TrackInfoTask.OnFinishedListener() {
                                    @Override
                                    public void onStreamInfo(StreamInfo info) {
                                        showTrackInfo(item, info);
                                    }
                                };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamInfoListener);
                            // The task is stored so cancelling the progress dialog or onDestroy
                            // can stop it.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.OnFinishedListener trackInfoListener =
                            new TrackInfoTask.OnFinishedListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                        // Asset items are opened through the asset manager, prefixed with the
                        // playlist folder when one is set; for example folder radio and uri a.mp3
                        // give radio/a.mp3.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                if ((playlist.folder != null) &&
                                    !"".equals(playlist.folder)) {
                                    filePath = playlist.folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Dispatch the rest of the job to the UI thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            setTrackInfoText(item, null);
                                            hasNewErrorHtml(item.uri);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read by its URI on a background task.
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(trackInfoListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, the progress dialog is removed on a later turn of the
                    // main loop, after its preparation returns, rather than left spinning.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches control bar clicks by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the activity's list to the service and starts at its current index, 0
            // without a list; before the service is bound it does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev137436.app333355.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app333355.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio55283.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // activity's index moves and rows are redrawn, with no playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackChangeTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the result.
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                String msg = "";
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(shuffle, msg);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
                // toast; without a playlist it starts from OFF.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes the shuffle mode into the activity's and the service's list objects, which are the
     * same object when shared, stores its name under PLAYLIST_MODE in PREFS_NAME, and shows the
     * toast when text is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {

        // Set the mode on both playlists.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode rather than its list, then to the
     * activity's list, and is stored under REPEAT_MODE; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    protected void onStart() {
        // Binds the audio service unless a bind exists or is pending, registers the three
        // receivers once per visible period, then refreshes the bar. updateNowPlayingUi does
        // nothing while audioService is null, leaving the first refresh to onServiceConnected.
        super.onStart();

        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            // Bind to the audio service.
            serviceBindRequested = true;
            // The START action and PLAYER_TYPE 3 travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev137436.app333355.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app333355.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // The null check keeps a receiver from being registered twice; onStop unregisters and
        // nulls each one.
        if (audioServiceReceiver == null) {
            IntentFilter bindIntentFilter =
                new IntentFilter("com.mivorio.dev137436.app333355.broadcast.STATE_CHANGED");
            bindIntentFilter.addAction("com.mivorio.dev137436.app333355.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bindIntentFilter.addAction("com.mivorio.dev137436.app333355.broadcast.POSITION_CHANGED");
            bindIntentFilter.addAction("com.mivorio.dev137436.app333355.broadcast.TRACK_CHANGED");
            bindIntentFilter.addAction("com.mivorio.dev137436.app333355.broadcast.ERROR");
            bindIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, bindIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter bindIntentFilter =
                new IntentFilter("com.mivorio.dev137436.app333355.SetRingtoneService.RINGTONE_SET");
            bindIntentFilter.addAction("com.mivorio.dev137436.app333355.SetRingtoneService.ERROR");
            bindIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, bindIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter bindIntentFilter = new IntentFilter(
                "com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bindIntentFilter.addAction("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bindIntentFilter.addAction("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bindIntentFilter.addAction("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bindIntentFilter.addAction("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.ERROR");
            bindIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, bindIntentFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Called just before the activity becomes invisible.
     */
    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving, cancels the cache task,
        // releases the service bind and receivers, and stops the spinner.
        super.onStop();

        // Only expandable lists are saved here; resource-built lists are rebuilt by onCreate.
        if (playlistExpandable) {
            if (!Radio55283_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service went away, is released too,
        // and both flags are reset, so the next onStart binds again.
        if ((serviceBound || serviceBindRequested)) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view is dropped so it is looked up again. A null title view also lets
        // updateNowPlayingUi write a fresh title.
        trackTitleView = null;

        // Stopped here because the broadcast that would end it can no longer reach this screen
        // once its receiver is gone.
        stopRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return, an expandable list is refreshed from the manager's last recorded status: EXPANDED
     * rebuilds it, SAVED reloads the file with a one-day max age, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            LoadStatus status = Radio55283_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                // The playlist was expanded -- reexpand it in memory to create a new playlist.
                loadPlaylistFromResources();
            } else if (status == LoadStatus.SAVED) {
                // The playlist is ready to load -- load it asynchronously in a service.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Runs the sound change for the stored track only when the first result is a grant; an empty
     * result array, as from an interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_AS_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset after listener is fired.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The result code is not used; the grant is tested directly with canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handle the case where the user changed the Settings.System.WRITE_SETTINGS permission.
        if (requestCode == REQUEST_CODE_SHOW_WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // With the grant in place, the stored pair goes on to the storage-permission step.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User didn't change the setting -- clear the pending values.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called before the activity becomes temporarily invisible.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        // Saves the pending item only when there is one; onCreate reads its absence as null.
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        state.putString(KEY_LAST_PARSED_HTML, lastErrorHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live offset is read only while the dialog is showing; otherwise no offset is written
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Picks the text colour from the argument, or from the toolbar theme when it is -1, derives
     * the accent colour from the same theme, then tints play, pause and stop and colours the title
     * and time text. With -1 and no toolbar theme the previous text colour stays.
     */
    private void applyColorTheme(int actionBarIconsColor) {

        if (actionBarIconsColor == -1) {
            int windowTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (windowTheme != 0) {
                windowTheme = ThemeUtils.resolveThemeStyle(this, windowTheme);
                toolbarTextColor = ThemeUtils.getTextColor(windowTheme);
            }
        } else {
            toolbarTextColor = actionBarIconsColor;
        }

        // The accent falls back to the text colour when no toolbar theme resolves.
        toolbarAccentColor = toolbarTextColor;
        int windowTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (windowTheme != 0) {
            windowTheme = ThemeUtils.resolveThemeStyle(this, windowTheme);
            toolbarAccentColor = ThemeUtils.getAccentColor(windowTheme, toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 leaves the bar's colour unchanged; the foreground is passed on, so a -1
     * there re-reads the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarSwatchColor = bg;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Update button tints.
        applyColorTheme(fg);
    }

    /**
     * NO_POSITION, when no row is fully visible or the list is empty, is stored as 0. The state
     * name and current index are saved with it when a playlist exists.
     */
    private void savePlayerPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save the list view position.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_VIEW_INDEX, position);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.state.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the list from its static slot, so the slot is set just before the save
     * request is sent.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.action.SAVE",
                null, this, Radio55283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILENAME", "Radio55283_playlist.json");
        Radio55283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before handing a new list object to the service, carries over which item it is playing: that
     * item is found in the new list by equals, then by URI ignoring case, and made current; the
     * service's state is also copied. Lists from another source are left alone and not handed
     * over.
     */
    private void syncPlaylistWithService(Playlist playlistFromMain) {

        if (audioService != null && playlistFromMain != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.ensureLoaded();
                // The comparison reads the field, which every caller in this class also passes as
                // the argument.
                Playlist current = playlist;
                boolean samePlaylist;
                if (current == playlistFromService) {
                    samePlaylist = true;
                } else if (current instanceof Playlist) {
                    samePlaylist = ObjectUtils.equal(playlistFromService.name, current.name)
                        && ObjectUtils.equal(playlistFromService.ownerClassName, current.ownerClassName)
                        && ObjectUtils.equal(playlistFromService.advanceMode, current.advanceMode)
                        && ObjectUtils.equal(playlistFromService.folder, current.folder)
                        && ObjectUtils.equal(playlistFromService.shuffleMode, current.shuffleMode)
                        && ObjectUtils.equal(playlistFromService.loadedTime, current.loadedTime)
                        && ObjectUtils.equal(playlistFromService.repeatMode, current.repeatMode)
                        && ObjectUtils.equal(playlistFromService.expiresTime, current.expiresTime)
                        && ObjectUtils.equal(playlistFromService.items, current.items)
                        && ObjectUtils.equal(playlistFromService.path, current.path);
                } else {
                    samePlaylist = false;
                }

                if (!samePlaylist) {
                    // A list from another source is not changed and the service keeps its own
                    // list.
                    if (!playlistFromService.isSameSource(playlistFromMain)) {
                        return;
                    }

                    // Find the index of the item the service is playing.
                    int index = playlistFromService.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise the searches below run, leaving -1 if nothing
                    // matches.
                    if (index == -1 || !AudioItem.same(playlistFromService.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        index = -1;
                        if (serviceItem != null) {
                            // Try and find the current item in the new playlist.
                            if (playlistFromMain.items != null) {
                                int size = playlistFromMain.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (serviceItem.equals(playlistFromMain.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // Fall back to matching the URI.
                                String itemUri = serviceItem.uri;
                                if (playlistFromMain.items != null && itemUri != null) {
                                    int size = playlistFromMain.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (itemUri.equalsIgnoreCase(playlistFromMain.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or outside the new list leaves its current index unchanged.
                    if (playlistFromMain.isValidIndex(index)) {
                        // Set the current index.
                        playlistFromMain.setCurrentIndex(index);
                    }
                }

                // Update the state.
                playlistFromMain.state = audioService.getState();
            }

            // Substitute the new playlist.
            audioService.setPlaylist(playlistFromMain);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the track position and its group names the action, matching
     * onContextItemSelected. Info is added only when the row has an item; sound and share entries
     * depend on their flags, and ringtone also on telephony.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_ITEM_TRACK_INFO_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_TRACK_ITEM_RINGTONE_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(MENU_TRACK_ITEM_NOTIFICATION_SOUND_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(MENU_TRACK_ITEM_ALARM_SOUND_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_TRACK_ITEM_SHARE_GROUP, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes straight to the base class; any other id is treated as a track
     * position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        boolean handled = true;
        if (position != -1) {

            switch (item.getGroupId()) {
                // Info stores the item and shows the progress dialog; onPrepareDialog then starts
                // the matching fetch.
                case MENU_TRACK_ITEM_TRACK_INFO_GROUP:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Dispatch the job to the thread.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Pause and stop act only when the service plays this list and the position is its
                // current track.
                case MENU_TRACK_ITEM_PAUSE_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean requestHandled = playlist.isSameSource(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        // If the player is playing this track, pause it.
                        if (requestHandled) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Play and continue both start the selected track through playTrackAt.
                case MENU_TRACK_ITEM_PLAY_GROUP:

                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                case MENU_TRACK_ITEM_CONTINUE_GROUP:

                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                case MENU_TRACK_ITEM_STOP_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean requestHandled = playlist.isSameSource(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        // If the player is playing this track, stop it.
                        if (requestHandled) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio55283.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Queue-now and queue download only downloadable, non-live items. A bound cache
                // service is called directly; otherwise an intent starts it, with AUTOPLAY
                // matching the last argument given to download.
                case MENU_TRACK_ITEM_QUEUE_NOW_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app333355.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app333355.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app333355.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_TRACK_ITEM_QUEUE_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app333355.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app333355.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app333355.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // A cancel goes to FileDownloader only for an item whose cache status is
                // DOWNLOADING; queued or finished items are not touched.
                case MENU_TRACK_ITEM_STOP_CACHING_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String itemUri = audioItem.uri;
                            // Cancel the download if the item is being downloaded.
                            if (cacheService.cacheStore != null && itemUri != null && itemUri.length() > 0) {
                                CacheItem.CacheStatus status = cacheService.cacheStore.getStatus(itemUri);
                                if (status != CacheItem.CacheStatus.QUEUED
                                        && status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.mivorio.dev137436.app333355.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.mivorio.dev137436.app333355.extra.FROM_URI", itemUri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Delete goes through the bound cache service or, when unbound, an intent to it
                // with the item's URI.
                case MENU_TRACK_ITEM_DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app333355.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app333355.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // For the playing track the service first drops it; both remove paths clear the
                // cache flag when a cache service is bound, and rows are redrawn only when
                // something was done.
                case MENU_TRACK_ITEM_REMOVE_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean removed;
                        // If it's the playing item, stop playback first.
                        if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.removeCurrentTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setCached(playlist.getItem(position).uri, false);
                            }
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCached(playlist.getItem(position).uri, false);
                            removed = true;
                        } else {
                            removed = false;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Each sound entry runs only while its flag allows it, then gets the
                // write-settings grant first when missing and the storage permission after that.
                case MENU_TRACK_ITEM_RINGTONE_GROUP:

                    // Set as ringtone context item, if allowed.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_SET_AS_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_AS_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_TRACK_ITEM_NOTIFICATION_SOUND_GROUP:

                    // Set as notification sound context item, if allowed.
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_SET_AS_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_AS_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_TRACK_ITEM_ALARM_SOUND_GROUP:

                    // Set as alarm sound context item, if allowed.
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_SET_AS_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_AS_ALARM_SOUND, position);
                        }
                    }
                    break;

                // The text is the listening line for this item; an empty result falls back to the
                // shared link, and a missing list or item shows a toast instead.
                case MENU_TRACK_ITEM_SHARE_GROUP:

                    // Open the share dialog, if allowed.
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String url = ShareLinks.getLink(this, shareLinkIndex);
                                    text = getString(R.string.listening_to, url);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Lower-cases the activity type and adds _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Joins title, then artist, album and genre in parentheses separated by commas, then the URI
     * for URL items, and wraps it in the listening_to string. Example: title T with artist A and
     * genre G gives T (A, G); with no title only the URI is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String itemText = "";
        if (audioItem != null) {

            if (audioItem.title != null && audioItem.title.length() > 0) {
                itemText = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String genre = audioItem.genre;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                if (hasArtist || hasAlbum || hasGenre) {

                    itemText += " (";

                    if (hasArtist) {
                        itemText += artist;

                        if (hasAlbum) {
                            itemText += ", " + album;
                        }

                        if (hasGenre) {
                            itemText += ", " + genre;
                        }
                    }
                    else if (hasAlbum) {
                        itemText += album;

                        if (hasGenre) {
                            itemText += ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        itemText += genre;
                    }

                    itemText += ")";
                }

                if (audioItem.isUrl()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }

                    itemText += audioItem.uri;
                }
            }
            else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemText);
    }

    /**
     * Background pass that reconciles cache entries with the files on storage and with the
     * player's state. The result is true whenever any cache entry was removed or had its status
     * changed. The activity field must be set before execute(), because
     * doInBackground reads the activity's playlist and services directly.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio55283 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Without an audio service only stored entries whose files are gone are dropped. With one,
         * each entry is also checked against the playing item: queued items start when the network
         * is up, and PLAYING or STREAMING marks on other rows become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Check whether the device has a storage card.
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as available, since only file existence is
                // checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Check whether a network connection is available.
                boolean networkAvailable = false;
                if (NetworkChecker.isAvailable()) {
                    networkAvailable = true;
                }

                // Without an audio service, only remove cache items whose files are missing.
                if (activity.audioService == null) {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String itemUri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(itemUri)
                                    && activity.audioCacheService.getItem(itemUri).stored) {
                                // Unavailable storage counts as a missing file, so every stored
                                // entry is dropped while the card is absent.
                                boolean fileExists = storageAvailable && activity.cachedFileExists(itemUri);
                                if (!fileExists) {
                                    // Delete the cache item.
                                    activity.audioCacheService.setCached(itemUri, false);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }

                    // Returns here, so the pass below never runs with a null service.
                    return new Boolean(cacheChanged);
                }

                // Create some local references for readability.
                Playlist playlist = activity.playlist;
                AudioService audioService = activity.audioService;
                AudioCacheService audioCacheService = activity.audioCacheService;

                // When the service plays another list, AudioItem.empty() is used as the current
                // item and playingThisPlaylist stays false, so no row is treated as playing.
                boolean playingThisPlaylist = playlist.isSameSource(audioService.getPlaylist());
                AudioItem currentItem;
                if (playingThisPlaylist) {
                    currentItem = audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }

                // Iterate through all items and update status.
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem trackItem = playlist.getItem(i);
                    if (trackItem != null) {
                        String itemUri = trackItem.uri;

                        // Compare the normalized URIs.
                        boolean sameTrack;
                        // URIs are normalised and compared ignoring case; a null URI on either
                        // side means not the same track.
                        if (currentItem != null && trackItem.uri != null && currentItem.uri != null) {
                            sameTrack = AudioItem.normalizeUri(trackItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        }
                        else {
                            sameTrack = false;
                        }

                        // Update items that are in the cache.
                        if (audioCacheService.hasItem(itemUri)) {

                            CacheItem cacheItem = audioCacheService.getItem(itemUri);
                            if (cacheItem.stored) {
                                boolean fileExists = storageAvailable && activity.cachedFileExists(itemUri);
                                if (!fileExists) {
                                    // Delete the cache item.
                                    audioCacheService.setCached(itemUri, false);
                                    cacheChanged = true;
                                }
                            }

                            // Check for QUEUED, PLAYING, and STREAMING items.
                            CacheItem.CacheStatus status = cacheItem.status;
                            // A queued downloadable, non-live item starts downloading while the
                            // network is available.
                            if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                // Unqueue the item -- start now.
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    audioCacheService.download(trackItem.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING mark on any row that is not the service's
                                // current track in this list is reset to STOPPED.
                                if (!playingThisPlaylist || !sameTrack) {
                                    // Mark the cache item as stopped.
                                    audioCacheService.setStatus(itemUri,
                                        CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }

                        // If we're playing this item, update its state.
                        if (playingThisPlaylist && sameTrack) {
                            // The playing row gets STREAMING or PLAYING by how the service plays
                            // it, or PAUSED when paused; these writes always count as a change, so
                            // the list redraws after each pass while something plays.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService
                                            .setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                    cacheChanged = true;
                                } else {
                                    audioCacheService
                                            .setStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                    cacheChanged = true;
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result applies only when the task was not cancelled, and rows are redrawn only
            // when the pass reported a change.
            Boolean boolResult = (Boolean) result;
            if (!isCancelled()) {
                if (boolResult) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
