/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps the status in a volatile field and also commits it to a private SharedPreferences file.
 * Because of that, the static helpers readStatus, isLoading, isExpanding and isSaving can query
 * progress from any Context without a service instance. The loaded or expanded playlist is kept in
 * a static field that getCurrentPlaylist and setCurrentPlaylist share with callers. EXPAND and
 * SAVE work on that field, so they need a prior LOAD or setCurrentPlaylist. CANCEL takes effect in
 * onStartCommand on the main thread, which flags the volatile fields the worker checks.
 */
package com.mimenia.maherz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603826494_959cb3e04a_PlaylistManager extends IntentService {
    /**
     * Helper for the file being loaded or saved, replaced for each one; onStartCommand and
     * onDestroy read it from the main thread to mark it cancelled, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the worker reads it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1603826494_959cb3e04a_PlaylistManager() {
        super("Audioplayer_1603826494_959cb3e04a_PlaylistManager");
    }

    /**
     * Builds a LOAD request with MAX_AGE_MILLISECS set to 0, which makes loadPlaylist skip the age
     * check entirely.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1603826494_959cb3e04a_PlaylistManager.class);
        intent.putExtra("com.mimenia.maherz.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mimenia.maherz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file was read and passed the age check; otherwise returns
     * null with status NOT_FOUND, ERROR_LOADING or STALE, or with the caller's LOADING left in
     * place when the helper reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        try {
            // The clock is read before loading, so the time spent loading is not counted in the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                return playlist;
            }

            long playlistAgeMillisecs = now - playlistFile.timestamp;
            // A negative age, a timestamp in the future, is stale too; e.g. with maxAge 1000,
            // timestamps 1500 ms in the past or 200 ms ahead both give STALE, while maxAge 0
            // accepts any age.
            if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, from any Context; returns UNKNOWN when nothing
     * has been stored under STATUS.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String statusKey = "STATUS";
            if (sharedPreferences.contains(statusKey)) {
                savedStatus = PlaylistStatus.valueOf(sharedPreferences.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return savedStatus;
    }

    /**
     * Every action and broadcast name in this class begins with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before touching storage; otherwise it wraps the playlist in a new file helper, which
     * onStartCommand can still reach during the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the volatile copy for this instance and commits the name under STATUS so readStatus in
     * other components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimenia.maherz.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        if (sharedPreferencesEditor == null) {
            return;
        }
        sharedPreferencesEditor.putString(key, newStatus.name());
        // commit writes synchronously on the worker thread, so each status is stored before the
        // next step runs.
        sharedPreferencesEditor.commit();
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimenia.maherz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mimenia.maherz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mimenia.maherz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING both count here, and isSaving also counts EXPANDING, so an expansion
     * reports as both loading and saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled; an active expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand a null intent here when the service is restarted; it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        //=========== ACTION_LOAD
        if ("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before validation, so isLoading reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mimenia.maherz.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is absent; createLoadIntent always supplies
            // 0.
            final long maxAgeMillisecs = intent.getLongExtra("com.mimenia.maherz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                //no filename given
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            //playlist returned only when loaded successfully
            Intent respIntent = new Intent();
            // Cancellation takes precedence over the result: a CANCEL flag or a cancelled helper
            // reports CANCELLED_LOADING even if a playlist was returned.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                respIntent.setAction("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                respIntent.putExtra("com.mimenia.maherz.PlaylistManager.extra.STATUS", status.name());
                respIntent.putExtra("com.mimenia.maherz.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(respIntent);
            } else {
                respIntent.setAction("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                respIntent.putExtra("com.mimenia.maherz.PlaylistManager.extra.FILENAME", filename);
                respIntent.putExtra("com.mimenia.maherz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(respIntent);
            }
        }
        //=========== ACTION_EXPAND
        else if ("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // The static field is read once into a local, so every later step works on the same
            // playlist.
            Playlist currentPlaylist = Audioplayer_1603826494_959cb3e04a_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.id;

            final int filesResId = intent.getIntExtra("com.mimenia.maherz.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mimenia.maherz.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mimenia.maherz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mimenia.maherz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mimenia.maherz.PlaylistManager.extra.FILENAME");
            // An empty filename disables saving, but a null one does not, since "".equals(null) is
            // false; such a save then fails in savePlaylist with ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mimenia.maherz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
            } else {
                Resources resources = getResources();
                // Null resources leave playlist null, which ends as ERROR_EXPANDING below.
                if (resources != null) {
                    // The expander is stored in the field before expand runs, so a CANCEL arriving
                    // meanwhile can reach it through onStartCommand.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    playlistExpander.description = currentPlaylist.description;
                    playlistExpander.author = currentPlaylist.author;
                    playlistExpander.artwork = currentPlaylist.artwork;
                    playlistExpander.category = currentPlaylist.category;

                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                }
            }

            // Checked before the null result, so a cancelled expansion reports CANCELLED_EXPANDING
            // rather than ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the expanded playlist; the static current playlist is replaced with
            // it only below.
            AudioService.onPlaylistExpanded(playlist);

            Intent respIntent = new Intent();
            respIntent.setAction("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1603826494_959cb3e04a_PlaylistManager.currentPlaylist = playlist;
            respIntent.putExtra("com.mimenia.maherz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(respIntent);

            // Saving runs after PLAYLIST_EXPANDED is sent and moves the stored status on from
            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            if (save) {
                savePlaylist(playlist, filename);
            }
        }
        //=========== ACTION_SAVE
        else if ("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again; a null current playlist or a missing filename ends
            // as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audioplayer_1603826494_959cb3e04a_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra("com.mimenia.maherz.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
        //=========== ACTION_CANCEL
        else if ("com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.action.CANCEL".equals(action)) {
            //handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent takes intents one at a time on the worker, so a queued CANCEL would wait
        // behind the work it should stop; it is acted on here instead, on the main thread.
        if (intent != null && "com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued by IntentService; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
