/*
 * Runs the audio cache as an Android service: it keeps a map of cache items keyed by source URI,
 * forwards every CacheStore call to that map, and sends download, save and load work to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services through startService. Their
 * results come back as broadcasts to three inner receivers registered in onCreate; these update
 * item status, and the service re-broadcasts the results under its own AudioCache actions, limited
 * to this package. Save and load each track one in-flight file name, and a file name left in
 * pendingFileName is loaded once the current save ends, whatever its outcome. A successful load
 * replaces the whole map. onDestroy unregisters the receivers, saves the map back to the last
 * loaded file and then drops it, so the delegating methods return defaults from then on.
 */
package com.mivorio.dev137436.app333355;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Name of the file behind the last completed load; onDestroy saves the map back to it. It
     * stays empty until a load succeeds, and saveCache ignores an empty name, so nothing is saved
     * on destroy in that case.
     */
    String loadedFileName = "";
    /**
     * A load waiting for the current save to finish. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and it is cleared once loadCache starts it or a load of the same name
     * completes.
     */
    String pendingFileName = "";
    private final Handler handler = new Handler();
    /**
     * Optional outside listener; it is called after the STATUS_CHANGE broadcast for each status
     * change the map reports.
     */
    private CacheStore.StatusListener statusListener;
    @SuppressWarnings("TypeMayBeWeakened")
    CacheStore cacheStore = new AudioCacheMap();
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheSaverReceiver saveReceiver;
    private AudioCacheLoaderReceiver loadReceiver;
    private boolean saving, loading;
    /**
     * Names of the save and load now in flight. Result broadcasts whose file name does not match
     * are ignored, and a second request for the same name is skipped while the first is running.
     */
    private String savingFileName, loadingFileName;

    /**
     * Turns FileDownloader progress broadcasts into item status changes and, for DOWNLOADING and
     * DOWNLOADED, into this service's own broadcasts. Only URIs that already have an item in the
     * current map are handled.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app333355.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing or empty URI is dropped, as is one with no entry in the map.
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheStore.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheStore.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        AudioCacheService.this.sendDownloadingBroadcast(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev137436.app333355.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheStore.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the status, so a status listener reacting
                        // to DOWNLOADED already sees the item as cached.
                        cacheStore.setCached(fromUri, true);
                        cacheStore.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay flag travels from the download request, through
                        // FileDownloader, back out on the DOWNLOADED broadcast.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        AudioCacheService.this.sendDownloadedBroadcast(fromUri, toPath, autoplay);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app333355.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheStore.hasItem(fromUri)) {
                        // A cancel only changes the status; the map's status listener turns that
                        // into a STATUS_CHANGE broadcast, and no separate cancel broadcast is
                        // sent.
                        cacheStore.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app333355.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cacheStore.hasItem(fromUri)) {
                        cacheStore.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // With a message, the error is forwarded together with the URI; without
                        // one, a generic error whose file extra is empty is sent instead.
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((error != null) && (error.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            errorIntent.setPackage(getPackageName());
                            sendBroadcast(errorIntent);
                        } else {
                            sendGenericErrorBroadcast();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome clears the in-flight save and then starts any
     * pending load, so a queued load runs whether the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app333355.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Matching on savingFileName drops results for any other name, such as a late
                // result from an earlier save whose name was since replaced by a newer save.
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    sendSavedBroadcast(fileName);
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app333355.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    sendCancelledBroadcast(fileName);
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app333355.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    sendGenericErrorBroadcast();
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. On LOADED the map sent by the loader replaces the current
     * one; on CANCELLED or ERROR the current map is kept.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app333355.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    loadedFileName = fileName;
                    // The extra is cast to AudioCacheMap. The old map's status listener is not
                    // carried over, which is why a new one is attached just below.
                    cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app333355.extra.AUDIO_CACHE");
                    // If this file was also queued as the pending load, it is now done and must
                    // not be started again after the next save.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Same forwarding listener as in onCreate: a package-local STATUS_CHANGE
                    // broadcast first, then the outside listener if one is set.
                    cacheStore.setStatusListener(new CacheStore.StatusListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
                            AudioCacheService.this.sendStatusChangeBroadcast(fileName, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    // This is the service's own LOADED action in the AudioCache namespace,
                    // separate from the loader's broadcast that triggered it.
                    loadedIntent.setAction("com.mivorio.dev137436.app333355.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.setPackage(getPackageName());
                    sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev137436.app333355.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    sendCancelledBroadcast(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev137436.app333355.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    sendGenericErrorBroadcast();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Sets up the network check, makes sure a real map with the forwarding listener exists, and
     * registers the three result receivers. Each receiver is created only while its field is null.
     */
    @SuppressWarnings("UnnecessaryParentheses")
    @Override
    public void onCreate() {
        // download calls NetworkChecker.isAvailable, so the checker is set up here before any
        // start command arrives.
        NetworkChecker.init(this);
        // The AudioCacheMap.EMPTY instance is swapped for a new map, so the status listener below
        // is never attached to that instance.
        if ((cacheStore == null) || (cacheStore == AudioCacheMap.EMPTY)) {
            cacheStore = new AudioCacheMap();
        }
        cacheStore.setStatusListener(new CacheStore.StatusListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
                AudioCacheService.this.sendStatusChangeBroadcast(fileName, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fileName, status);
                }
            }
        });

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app333355.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app333355.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app333355.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app333355.FileDownloader.broadcast.ERROR");
            // An intent filter that lists CATEGORY_DEFAULT matches broadcasts with or without that
            // category, so helpers may add it or leave it out.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerAppReceiver(downloadReceiver, intentFilter);
            }
        }
        if (saveReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app333355.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app333355.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app333355.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saveReceiver = new AudioCacheSaverReceiver();
            if (saveReceiver != null) {
                registerAppReceiver(saveReceiver, intentFilter);
                // A newly registered saver receiver begins with no save in flight.
                saving = false;
                savingFileName = "";
            }
        }
        if (loadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app333355.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app333355.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app333355.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new AudioCacheLoaderReceiver();
            if (loadReceiver != null) {
                registerAppReceiver(loadReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * only broadcasts from this app reach it; earlier versions use the two-argument form, which
     * has no export flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Dispatches start commands by action. Both intent and action are dereferenced without checks,
     * so every start must carry an action. START_NOT_STICKY keeps the system from restarting the
     * service with a null intent after it is killed.
     */
    @SuppressWarnings("UnnecessaryParentheses")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // ACTION_START only brings the service up; onCreate has already done the setup.
        if (action.equals(ACTION_START)) {
            // starting the service is all this action does
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                // Save and load share this default name, so an unnamed save and an unnamed load
                // use the same file.
                fileName = "com.mivorio.dev137436.app333355_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.mivorio.dev137436.app333355_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled here
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Missing flags default to false, meaning a cached copy is reused and playback is not
            // started automatically.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFromCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Passes the current map to AudioCacheSaver as a Parcelable extra and records the name as the
     * in-flight save. The result arrives through AudioCacheSaverReceiver. A save under a different
     * name replaces savingFileName, so the result of the earlier save is then ignored.
     */
    final void saveCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheStore != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    // The cast needs cacheStore to be an AudioCacheMap; onCreate and the loader
                    // receiver only ever put one there.
                    intent.putExtra("com.mivorio.dev137436.app333355.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    saving = true;
                    savingFileName = fileName;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the named file, with the same one-in-flight guard as
     * saveCache. The saving flag is not checked here, so loads only wait for a save when they go
     * through pendingFileName.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheStore != null) {
                if (!fileName.equals(loadingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    loading = true;
                    loadingFileName = fileName;
                    startService(intent);
                    // Clearing a matching pending name keeps the saver receiver from starting this
                    // load a second time.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns true when the file is served from cache or a download is queued. It returns false
     * for a null store, an empty URI, or no network. Example: an item flagged cached whose file is
     * gone from disk, requested with overwrite false, skips the early return and is downloaded
     * again.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
        if (cacheStore != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (!overwrite) {
                    // A cache hit needs both the map's cached flag and the file on disk; either
                    // one alone falls through to a new download.
                    if (cacheStore.isCached(fromUri)) {
                        final String toPath = cacheStore.getLocalPath(fromUri);
                        if (new File(toPath).exists()) {
                            // A hit is marked READY, not DOWNLOADED, and announced with
                            // ALREADY_IN_CACHE rather than DOWNLOADED.
                            cacheStore.setStatus(fromUri, CacheItem.CacheStatus.READY);

                            Intent intent = new Intent();
                            intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FROM_URI, fromUri);
                            intent.putExtra(EXTRA_TO_PATH, toPath);
                            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);

                            return true;
                        }
                    }
                }

                if (NetworkChecker.isAvailable()) {
                    // The status becomes QUEUED before any path work, so listeners hear of the
                    // request at once.
                    cacheStore.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    // The result of mkdirs is ignored, and an existing directory is fine.
                    new File(cacheStore.getCacheDirectory()).mkdirs();
                    // A new local path is created and stored on the item even when a previous path
                    // existed, and that stored path is what the downloader is given.
                    String toPath = cacheStore.createLocalPath(fromUri);
                    cacheStore.setLocalPath(fromUri, toPath);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cacheStore.getLocalPath(fromUri));
                    intent.putExtra("com.mivorio.dev137436.app333355.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // The downloader is always told overwrite is false; the caller's overwrite
                    // flag only decides whether the cache check above is skipped.
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypesList = new ArrayList<>();
                    unacceptableMimeTypesList.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev137436.app333355.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypesList);
                    startService(intent);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true for any item the map marks as cached, even when its local path is empty, in
     * which case nothing changes. The delete itself runs through FileDeleteTask, and its outcome
     * arrives later as a DELETED or ERROR broadcast. Uncached or unknown URIs return false.
     */
    public final boolean deleteFromCache(final String fromUri) {
        if (cacheStore != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (cacheStore.isCached(fromUri)) {
                    final String toPath = cacheStore.getLocalPath(fromUri);
                    if ((toPath != null) && (toPath.length() > 0)) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            // The callback goes through the service's own null-checking setters,
                            // not cacheStore directly, so it does nothing to state if the map is
                            // gone when it runs.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteComplete(boolean fileDeleted) {
                                    if (fileDeleted) {
                                        setCached(fromUri, false);
                                        setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        Intent intent = new Intent();
                                        intent.setAction(ACTION_DELETED);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                                        intent.putExtra(EXTRA_TO_PATH, toPath);
                                        intent.setPackage(getPackageName());
                                        AudioCacheService.this.sendBroadcast(intent);
                                    } else {
                                        // The error text is built from a string resource that
                                        // includes the path that could not be deleted.
                                        String error = getString(R.string.unable_to_delete_file, toPath);
                                        sendDeleteErrorBroadcast(fromUri, error);
                                    }
                                }
                            }).execute(toPath);
                        } else {
                            // With no file on disk the flags are reset at once, and no DELETED
                            // broadcast is sent; only the status change is broadcast.
                            cacheStore.setCached(fromUri, false);
                            cacheStore.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        // Resetting savingFileName here means the final saveCache below cannot be skipped by the
        // same-name guard.
        if (saveReceiver!= null) {
            unregisterReceiver(saveReceiver);
            saveReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loadReceiver != null) {
            unregisterReceiver(loadReceiver);
            loadReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The receivers are already unregistered, so this final save's result broadcast is not
        // handled by this instance.
        saveCache(loadedFileName);
        if (cacheStore != null) {
            // The listener is detached before the map is dropped, so any later change to the
            // detached map does not broadcast through this service.
            cacheStore.setStatusListener(null);
        }
        // From here on every delegating method returns its default: false, an empty string,
        // CacheItem.empty() or CacheStatus.NONE.
        cacheStore = null;
    }

    @Override
    public final void setStatusListener(CacheStore.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cacheStore != null && cacheStore.isCached(fromUri);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cacheStore != null && cacheStore.hasItem(fromUri);
    }

    @Override
    public final void setCached(String fromUri, boolean hasBeenCached) {
        if (cacheStore != null) {
            cacheStore.setCached(fromUri, hasBeenCached);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus cacheStatus) {
        if (cacheStore != null) {
            cacheStore.setStatus(fromUri, cacheStatus);
        }
    }

    @Override
    public final void setLocalPath(String fromUri, String toPath) {
        if (cacheStore != null) {
            cacheStore.setLocalPath(fromUri, toPath);
        }
    }

    @Override
    public final void setBytesLoaded(String fromUri, int bytesLoaded) {
        if (cacheStore != null) {
            cacheStore.setBytesLoaded(fromUri, bytesLoaded);
        }
    }

    @Override
    public final void setBytesLoadedAndStatus(String fromUri, int bytesLoaded, CacheItem.CacheStatus cacheStatus) {
        if (cacheStore != null) {
            cacheStore.setBytesLoadedAndStatus(fromUri, bytesLoaded, cacheStatus);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return cacheStore != null ? cacheStore.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cacheStore != null ? cacheStore.getCacheDirectory() : "";
    }

    @Override
    public final String getLocalPath(String fromUri) {
        return cacheStore != null ? cacheStore.getLocalPath(fromUri) : "";
    }

    @Override
    public final String createLocalPath(String fromUri) {
        return cacheStore != null ? cacheStore.createLocalPath(fromUri) : "";
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri) {
        return cacheStore != null ? cacheStore.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFileName(String fromUri) {
        return cacheStore != null ? cacheStore.getFileName(fromUri) : "";
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, boolean autoplay) {
        // Every outgoing broadcast is limited to this package with setPackage and carries
        // CATEGORY_DEFAULT.
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendDeleteErrorBroadcast(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, fromUri);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Unlike the other errors, this one has no message and an empty file extra, so receivers
     * cannot tell which item failed.
     */
    final void sendGenericErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    final void sendCancelledBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string together with the source URI under EXTRA_FILE.
     */
    final void sendStatusChangeBroadcast(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * START through DELETE are commands read by onStartCommand; SET_ITEM is accepted there but
     * does nothing. The remaining actions are broadcasts this service sends.
     */
    public static final String ACTION_START = "com.mivorio.dev137436.app333355.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app333355.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app333355.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app333355.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app333355.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev137436.app333355.AudioCache.action.DELETE";
    public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev137436.app333355.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev137436.app333355.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev137436.app333355.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_CANCELLED = "com.mivorio.dev137436.app333355.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev137436.app333355.AudioCache.broadcast.ERROR";
    private static final String ACTION_SAVED = "com.mivorio.dev137436.app333355.AudioCache.broadcast.SAVED";
    public static final String ACTION_DELETED = "com.mivorio.dev137436.app333355.AudioCache.broadcast.DELETED";
    public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev137436.app333355.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * FROM_URI, TO_PATH, OVERWRITE and AUTOPLAY are used both in the intents sent to
     * FileDownloader and when reading its broadcasts, so both sides must use the same keys.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app333355.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app333355.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app333355.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app333355.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app333355.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.mivorio.dev137436.app333355.extra.FILE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app333355.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app333355.extra.STATUS";
}
