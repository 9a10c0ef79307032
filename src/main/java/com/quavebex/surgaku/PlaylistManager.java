/*
 * A background service that loads a playlist file, expands the shared playlist with tracks from
 * string-array resources, and saves it, announcing results as local broadcasts. The last
 * successful result lives in the static sharedPlaylist, which EXPAND and SAVE read, so one of them
 * only does work once a playlist has been published. Each step's status is kept in a volatile
 * field, used when building broadcasts, and in shared preferences, where other components read it.
 * Cancellation arrives in onStartCommand on the main thread, and the worker sees it through the
 * cancelled flag and the loader and expander states.
 */
package com.quavebex.surgaku;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the worker thread. Each status is also
 * written to shared preferences, so the static readStatus-based checks can see it from any
 * component.
 */
public class PlaylistManager extends IntentService {
    /**
     * The preference file and the key under which saveStatus keeps the last status name.
     */
    private static final String PREFS_NAME = "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The intent actions this service accepts. onHandleIntent ignores any other action, and
     * onStartCommand acts on CANCEL before queueing.
     */
    private static final String ACTION_LOAD = "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager.action.CANCEL";

    /**
     * The broadcast actions, all sent with the default category through the local broadcast
     * manager, so only receivers in this process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on requests and on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.quavebex.surgaku.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavebex.surgaku.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.quavebex.surgaku.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quavebex.surgaku.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.quavebex.surgaku.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quavebex.surgaku.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavebex.surgaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavebex.surgaku.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavebex.surgaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is set only after a successful load or expand. EXPAND and SAVE read it. Because it is
     * static, it outlives a single service instance.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy, while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which the service lifecycle runs before any intent is handled, so every
     * broadcast path finds it ready.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each EXPAND. onStartCommand and onDestroy cancel whichever expander is current.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever loader the last load or save created. A save puts in a loader whose state
     * stays NEW.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Mirrors the last status written. broadcastError and the not-loaded broadcast read its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent.
        Intent it = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, filename);
        // Zero turns the age check off. An intent without this extra gets 24 hours instead.
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return it;
    }

    /**
     * Returns null on cancel, a failed load, stale data, a missing file or an I/O error. Only the
     * last three set a status here; in the other cases the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field so that onStartCommand and onDestroy can cancel this read.
        this.fileLoader = new Playlist.PlaylistLoader();
        try {
            // Taken before loading, so age is measured from the request rather than from when
            // reading finished.
            long now = System.currentTimeMillis();
            // A missing file throws FileNotFoundException, caught below as NOT_FOUND. That catch
            // has to precede the IOException one, because it is a subclass.
            this.fileLoader.load(this, filename);
            // FAILED means the file did not parse as a playlist. The method then returns null and
            // leaves the status at LOADING.
            if (!this.fileLoader.isCancelled() && this.fileLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                long age = now - this.fileLoader.timestamp;
                // A timestamp in the future also counts as stale. Example: with maxAgeMillis
                // 86,400,000, a file stamped 90,000,000 ms before now gives STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Copies the loader's playlist, so later use of the loader does not touch the
                // returned playlist.
                Playlist playlist = new Playlist(this.fileLoader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller publishes sharedPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            // Reached after a cancel or a FAILED parse. No status is set on this path.
            return null;
        } catch (FileNotFoundException e) {
            // These paths set a status but send nothing. onHandleIntent sends the not-loaded
            // broadcast afterwards.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Takes a ContextWrapper, so any service or activity can call it, and it returns UNKNOWN when
     * no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status;
        PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences == null || !preferences.contains(PREF_STATUS)) {
            status = unknown;
        } else {
            // Only saveStatus writes this key, and always with name(), so valueOf gets back a
            // constant name.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, unknown.name()));
        }
        return status;
    }

    public static String getPrefix() {
        // Matches the action and broadcast names, but not the EXTRA_ keys, which use a shorter
        // prefix.
        return "com.quavebex.surgaku.Audioplayer_1589011438_ab2a9cc446.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE will read.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader. The status moves from SAVING to SAVED with a
     * saved broadcast, or to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is reported as ERROR_SAVING; the error broadcast then has no
        // filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in fileLoader, where onDestroy sees it, but the SAVING status keeps onDestroy
        // from cancelling it.
        this.fileLoader = new Playlist.PlaylistLoader(playlist);
        try {
            this.fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes both to the field and to preferences, so the two agree once this
     * returns.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        saveStatus(PREF_STATUS, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * setStatus always passes PREF_STATUS here.
     */
    private void saveStatus(String preference, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Both extras are optional. EXTRA_STATUS always carries the current status, which is how
     * receivers tell the kinds of error apart.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the last published playlist, or null if none was ever set.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These read preferences, not the field, so they reflect the last status that any instance
     * wrote, even an instance already destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any broadcast is sent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when it is NEW or RUNNING and no save is in progress,
        // so destruction does not cut a save short.
        if (!(this.status == PlaylistStatus.SAVING || this.fileLoader == null || (this.fileLoader.state != Playlist.PlaylistLoader.LoadState.NEW && this.fileLoader.state != Playlist.PlaylistLoader.LoadState.RUNNING))) {
            this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Expanders that have finished, as EXPANDED or CANCELLED, are left as they are.
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.NEW || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs each queued intent in turn on the single worker thread. Each branch first sets a
     * starting status, so the static checks see work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING reaches preferences before any check, so isLoadingOrExpanding turns true
                // at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty filename fails without touching the file system.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Without a MAX_AGE extra the 24-hour default applies. Example: a file saved 25
                // hours ago comes back null with the status STALE.
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS));
                // Any of the three cancel flags overrides the status loadPlaylist set. The
                // expander may be one kept from an earlier EXPAND, so its cancelled state also
                // counts here.
                if (this.cancelled || ((this.fileLoader != null && this.fileLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so receivers can fetch it with
                    // getSharedPlaylist.
                    sharedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING. It carries LOADING when the
                    // loader ended FAILED without throwing.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Every failure path below leaves the existing sharedPlaylist in place.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // A snapshot of the static, so the whole expansion works on one playlist.
                Playlist source = sharedPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts. It is the same value as source.id.
                String playlistId = source.id;
                // All four ids must name string-array resources. The default 0 is not a valid
                // resource id, and getStringArray throws for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename does not block saving; savePlaylist then reports
                // ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only the service-wide flag is checked here. A CANCEL arriving later is seen
                // through the expander.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                Resources resources = getResources();
                // When getResources returns null, expanded stays null, and the flow ends in an
                // error or cancelled status.
                if (resources != null) {
                    // The expander is published in the field before the resource reads. A CANCEL
                    // arriving now marks it, and addTracks then adds nothing.
                    this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                    // Resources.NotFoundException is unchecked and is not caught here. It leaves
                    // onHandleIntent with the status still EXPANDING.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The id and name come through the constructor; the other display fields are
                    // copied from the source.
                    this.expander.title = source.title;
                    this.expander.description = source.description;
                    this.expander.subtitle = source.subtitle;
                    this.expander.artwork = source.artwork;
                    // addTracks changes the expander and build copies it, so expanded is apart
                    // from both the expander and the source. Its tracks come only from the
                    // resources, and the source's tracks are not carried over.
                    expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                // A cancelled expander wins even when a playlist was built.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded playlist.
                        sharedPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        if (save) {
                            // savePlaylist moves the status on to SAVED or ERROR_SAVING, so
                            // EXPANDED does not remain the final status.
                            savePlaylist(expanded, filename);
                        }
                        return;
                    }
                    // Reached only when no playlist was built, that is, when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Also reached when getResources returned null and an expander kept from an
                // earlier EXPAND is cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so the SAVING window opens before the
                // playlist is even checked.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever was last published. A null playlist ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // job already running in onHandleIntent. The cancel intent is still queued and then
        // ignored there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A volatile write that the worker sees at its next check. It is never reset on this
            // instance.
            this.cancelled = true;
            if (this.fileLoader != null) {
                // Writes CANCELLED whatever the loader's current state. load keeps it, because
                // load only moves on from RUNNING.
                this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf without a start id stops the service even with intents still queued.
            // onDestroy then runs its own cancel checks.
            stopSelf();
        }
        // Every intent, CANCEL included, still goes through IntentService's normal handling.
        return super.onStartCommand(intent, flags, startId);
    }
}
