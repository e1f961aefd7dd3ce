/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions. The result lives in a static current playlist: LOAD sets
 * it, EXPAND reads it and replaces it with the expanded one, and SAVE writes it to a private file,
 * so EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist call. Each step records a
 * LoadStatus both in a field and in private SharedPreferences, which the static helpers read from
 * any context. Each outcome is announced by a broadcast carrying the filename, playlist id or
 * status. CANCEL is handled in onStartCommand on the main thread, so it can flag and stop work
 * while onHandleIntent is still running.
 */
package com.mivorio.dev137436.app333355;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev137436.app333355.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app333355.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio55283_PlaylistManager
extends IntentService
{
    /**
     * Static, so it outlives the service instance; replaced only after a successful load or
     * expansion, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Last value given to setStatus; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Loader of the most recent load or save; volatile so a CANCEL on the main thread can mark it
     * CANCELLED while the worker is inside load or write.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by CANCEL and not cleared anywhere in this class, so later LOAD and EXPAND intents
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio55283_PlaylistManager() {
        super("Radio55283_PlaylistManager");
    }

    /**
     * Reads the same preferences file and key that setStatus writes, giving UNKNOWN when nothing
     * is stored; valueOf throws if the stored name is not a LoadStatus constant.
     */
    static LoadStatus readStatus(final ContextWrapper ctx) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        final LoadStatus status = Radio55283_PlaylistManager.readStatus(ctx);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
     * during an expansion.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final LoadStatus status = Radio55283_PlaylistManager.readStatus(ctx);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final LoadStatus status = Radio55283_PlaylistManager.readStatus(ctx);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Leaves the loader alone while status is SAVING so a write in progress is not marked
     * cancelled; a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != LoadStatus.SAVING && this.loader != null && (this.loader.state == PlaylistLoader.LoaderState.PENDING || this.loader.state == PlaylistLoader.LoaderState.RUNNING)) {
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == PlaylistExpander.ExpanderState.PENDING || this.expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once rather
     * than after the current job; the intent is still passed to super, and onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILENAME");
                // Defaults to one day; a value of zero or less turns off the staleness test in
                // loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist pl = null;
                if (filename != null && !"".equals(filename)) {
                    pl = this.loadPlaylist(filename, maxAgeMillis);
                    // A set cancel flag or a finished loader or expander after loading counts as
                    // cancellation and is reported as CANCELLED_LOADING, whatever loadPlaylist
                    // returned.
                    if (this.cancelled || (this.loader != null && this.loader.isFinished()) || (this.expander != null && this.expander.isFinished())) {
                        this.setStatus(LoadStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (pl != null) {
                        if (pl != null) {
                            final Intent loaded = new Intent();
                            loaded.setAction("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio55283_PlaylistManager.currentPlaylist = pl;
                            loaded.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(loaded);
                        }
                    }
                    else {
                        final Intent loadFailed = new Intent();
                        loadFailed.setAction("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader ended in its ERROR state
                        // without throwing.
                        loadFailed.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.STATUS", this.status.name());
                        loadFailed.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(loadFailed);
                    }
                }
                else {
                    // A missing or empty filename is reported without attempting a load.
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else {
                if ("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(LoadStatus.EXPANDING);
                    final Playlist src = Radio55283_PlaylistManager.currentPlaylist;
                    if (src != null) {
                        // Captured before expanding so that error broadcasts name the source
                        // playlist even when no expanded playlist is produced.
                        final String playlistId = src.id;
                        // All four resource ids must be supplied, since each is passed to
                        // getStringArray, which throws for an id that names no array.
                        final int filesId = intent.getIntExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesId = intent.getIntExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsId = intent.getIntExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesId = intent.getIntExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String filename = intent.getStringExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILENAME");
                        // An empty filename disables saving, but a missing one passes this test
                        // and then makes savePlaylist report ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        Playlist expandedPlaylist = null;
                        if (this.cancelled) {
                            this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, src.id);
                        }
                        else if (src != null) {
                            final Resources r = this.getResources();
                            if (r != null) {
                                // The expander takes the source's id, url and other fields, then
                                // withResources(...).build() runs the whole expansion
                                // synchronously on this worker thread.
                                this.expander = new PlaylistExpander(src.id, src.url);
                                if (this.expander != null) {
                                    final String[] files = r.getStringArray(filesId);
                                    final String[] titles = r.getStringArray(titlesId);
                                    final String[] descs = r.getStringArray(descriptionsId);
                                    final String[] types = r.getStringArray(trackTypesId);
                                    this.expander.sourceId = src.sourceId;
                                    this.expander.baseUrl = src.baseUrl;
                                    this.expander.titleSuffix = src.titleSuffix;
                                    this.expander.options = src.options;
                                    expandedPlaylist = this.expander.withResources(files, titles, descs, types).build();
                                }
                            }
                        }
                        // A finished expander after build is reported as CANCELLED_EXPANDING and
                        // takes precedence over any playlist that build returned.
                        if (this.expander != null && this.expander.isFinished()) {
                            this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                        else if (expandedPlaylist != null) {
                            this.setStatus(LoadStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent expanded = new Intent();
                                expanded.setAction("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio55283_PlaylistManager.currentPlaylist = expandedPlaylist;
                                expanded.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.sendBroadcast(expanded);
                            }
                            // Saving starts only after the EXPANDED broadcast, so listeners see
                            // the expansion before the status moves on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        // A CANCEL that came first has already been reported above.
                        else if (!this.cancelled) {
                            this.setStatus(LoadStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                    else {
                        // No current playlist to expand, so the error carries neither filename nor
                        // id.
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    }
                }
                else if ("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.action.SAVE".equals(action)) {
                    this.setStatus(LoadStatus.SAVING);
                    final Playlist src = Radio55283_PlaylistManager.currentPlaylist;
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILENAME");
                    // Saves whatever playlist is current now; a null playlist or filename ends in
                    // ERROR_SAVING.
                    this.savePlaylist(src, filename);
                }
                else if ("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.action.CANCEL".equals(action)) {}
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough. Age is the time before
     * loading minus the loader's timestamp: with a one-day maximum (86,400,000 ms), a timestamp
     * two days old gives 172,800,000 and STALE, and a future timestamp gives a negative age and is
     * also STALE. Every other outcome returns null with status set.
     */
    private Playlist loadPlaylist(final String filename, final long cacheMaxAgeMillis) {
        Playlist pl = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load so the age is measured from the start of this load.
                final long ts = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isFinished() && this.loader.state != PlaylistLoader.LoaderState.ERROR) {
                    final long loaderAge = ts - this.loader.timestamp;
                    if (cacheMaxAgeMillis > 0L && (loaderAge < 0L || loaderAge > cacheMaxAgeMillis)) {
                        this.setStatus(LoadStatus.STALE);
                    }
                    else {
                        pl = new Playlist(this.loader, this, (byte) 0);
                        this.setStatus(LoadStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Replaces the shared loader with one built from the playlist, so CANCEL and onDestroy act on
     * this write; onDestroy spares it because status is SAVING.
     */
    private void savePlaylist(final Playlist src, final String filename) {
        if (src != null && filename != null && !"".equals(filename)) {
            this.setStatus(LoadStatus.SAVING);
            this.loader = new PlaylistLoader(src);
            try {
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoaderState.RUNNING;
                    DataOutputStream dos = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of that name in the app's
                        // private storage.
                        dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                        this.loader.write(dos);
                        this.loader.state = PlaylistLoader.LoaderState.DONE;
                    }
                    catch (IOException e) {
                        this.loader.state = PlaylistLoader.LoaderState.ERROR;
                        // Rethrown after marking the loader ERROR, so the outer catch is reached
                        // once the stream has been closed.
                        throw e;
                    }
                    finally {
                        // Flush and close are nested so the stream is closed even when the final
                        // flush throws.
                        if (dos != null) {
                            try {
                                dos.flush();
                            }
                            finally {
                                dos.close();
                            }
                        }
                    }
                    this.setStatus(LoadStatus.SAVED);
                    final Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(saved);
                    // Returning here skips the error report at the end; only bad arguments or an
                    // IOException reach it.
                    return;
                }
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(LoadStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        final SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status always comes from the field; filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(final String filename, final String plsId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.FILENAME", filename);
        }
        if (plsId != null) {
            intent.putExtra("com.mivorio.dev137436.app333355.PlaylistManager.extra.PLAYLIST_ID", plsId);
        }
        this.sendBroadcast(intent);
    }
}
