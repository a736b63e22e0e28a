/*
 * Runs playlist jobs one at a time on an IntentService worker thread. A LOAD reads the JSON file
 * through Playlist.PlaylistFile; an EXPAND rebuilds the track list of the in-memory playlist from
 * four string-array resources with a Playlist.PlaylistExpander and can then save it; a SAVE writes
 * the in-memory playlist back. Callers build these intents with the static create helpers and
 * listen for the LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR local broadcasts. The playlist
 * lives in a static field that outlives any service instance, so EXPAND and SAVE need an earlier
 * LOAD or setLoadedPlaylist call. Every step writes a PlaylistStatus to shared preferences, which
 * readStatus and the is checks read, and a CANCEL is acted on at once in onStartCommand on the
 * main thread.
 */
package com.solveno.myapp;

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
 * An {@link IntentService} class that loads, expands and saves the playlist and reports the
 * results through local broadcasts.
 * <p/>
 * IntentService is an extension of Service that handles each intent in a worker thread, so jobs
 * do not block the UI. The Service is stopped as soon as the job is complete, when there are
 * no other jobs enqueued.
 */
public class PlaylistManager extends IntentService {

    /**
     * The status is persisted under this file name so that other components can read it through
     * readStatus. Both must use the same name.
     */
    private static final String PREFS_NAME =
            "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager";

    /**
     * Stored as the enum constant's name(). Renaming a constant makes valueOf in readStatus throw
     * for a value that is already stored.
     */
    private static final String PREF_STATUS = "STATUS";

    // Broadcast Actions that this service will send to its listeners:
    // Broadcast Action denoting the playlist has been expanded. Sent to the local
    // broadcast manager.
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast Action denoting the playlist has been loaded. Sent to the local
    // broadcast manager.
    private static final String ACTION_PLAYLIST_LOADED =
            "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast Action denoting the playlist has not been loaded. Sent to the local
    // broadcast manager.
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast Action denoting the playlist has been saved. Sent to the local broadcast
    // manager.
    private static final String ACTION_PLAYLIST_SAVED =
            "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Broadcast Action denoting an error or a cancellation during load, expansion or save.
    // Broadcast sent to the local broadcast manager.
    private static final String ACTION_PLAYLIST_ERROR =
            "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager.broadcast.ERROR";

    // IntentService Action Actions that can be sent to this service:
    // Action to load a playlist file
    private static final String ACTION_LOAD =
            "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager.action.LOAD";
    // Action to expand the loaded playlist
    private static final String ACTION_EXPAND =
            "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager.action.EXPAND";
    // Action to save the current playlist to a playlist file
    private static final String ACTION_SAVE =
            "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager.action.SAVE";
    // Action to CANCEL loading or expanding a playlist
    private static final String ACTION_CANCEL =
            "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager.action.CANCEL";

    // Extra IDs sent from this service to its listeners:
    // the status (PlaylistStatus) of the PlaylistManager.
    private static final String EXTRA_STATUS =
            "com.example.myapp.PlaylistManager.extra.STATUS";
    // the ID of the Playlist class instance.
    private static final String EXTRA_PLAYLIST_ID =
            "com.example.myapp.PlaylistManager.extra.PLAYLIST_ID";

    // Extra IDs sent to this service with ACTION EXPAND:
    // the playlist filename
    private static final String EXTRA_FILENAME =
            "com.example.myapp.PlaylistManager.extra.FILENAME";
    // the resource ID of the String array containing the audio file of each track.
    private static final String EXTRA_FILES_RES_ID =
            "com.example.myapp.PlaylistManager.extra.FILES_RES_ID";
    // the resource ID of the String array containing the title of each track.
    private static final String EXTRA_TITLES_RES_ID =
            "com.example.myapp.PlaylistManager.extra.TITLES_RES_ID";
    // the resource ID of the String array containing the description of each track.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // the resource ID of the String array containing the track types of each track in the playlist.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // flag indicating if the extracted playlist should be saved to the playlist file immediately
    // after it's created.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra ID sent to this service with ACTION LOAD: the maximum age of the playlist file;
    // 0 means no limit.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // the status of the playlist in this app
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the file the playlist is loaded from or saved to
    private volatile Playlist.PlaylistFile playlistFile;
    // the expander used to convert the loaded playlist into a Track List
    private volatile Playlist.PlaylistExpander playlistExpander;
    // flag for tracking if operation has been cancelled early
    private volatile boolean cancelled;

    // The in-memory loaded playlist.
    private static Playlist loadedPlaylist;

    // The LocalBroadcastManager class which sends broadcast messages.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Helper method creating an {@link Intent} for loading a playlist.
     *
     * @param filename the filename of the playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        // onHandleIntent rejects a null or empty filename with ERROR_LOADING before any file is
        // opened.
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * Helper method creating an {@link Intent} for expanding the loaded playlist.
     *
     * @param filesResId the resource ID of the String array of the tracks' audio files.
     * @param titlesResId the resource ID of the String array of the tracks' titles.
     * @param descriptionsResId the resource ID of the String array of the tracks' descriptions.
     * @param trackTypesResId the resource ID of the String array of the tracks' types.
     * @param filename the filename of the playlist file that the expanded playlist is saved to.
     * @param saveAfterExpanding whether the expanded playlist is saved to the file.
     */
    static Intent createExpandIntent(final Context context, final int filesResId,
            final int titlesResId, final int descriptionsResId, final int trackTypesResId,
            final String filename, final boolean saveAfterExpanding) {
        // The EXPAND job reads the playlist that is in memory when it runs, and with none it
        // broadcasts ERROR_EXPANDING, so a load or setLoadedPlaylist must come first.
        final Intent intent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An empty filename turns this flag off in onHandleIntent, so then no SAVED or save ERROR
        // broadcast follows the EXPANDED one.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Helper method creating an {@link Intent} for saving the loaded playlist.
     *
     * @param filename the filename of the playlist file.
     */
    static Intent createSaveIntent(final Context context, final String filename) {
        // Because the job reads the static playlist only when it runs, a LOAD or EXPAND queued
        // ahead of this intent decides what gets written.
        final Intent intent = new Intent(ACTION_SAVE, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Helper method creating an {@link Intent} for cancelling a load or an expansion.
     */
    static Intent createCancelIntent(final Context context) {
        return new Intent(ACTION_CANCEL, null, context, PlaylistManager.class);
    }

    /** Creates the IntentService, naming its worker thread. */
    public PlaylistManager() {
        // The name is used for the worker thread.
        super(PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        // The broadcast manager needs this service as a Context, which is attached only by the
        // time onCreate runs, so it cannot be fetched in the constructor.
        super.onCreate();
        // Retrieve a LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loads, expands or saves the {@link Playlist}, depending on the Intent's action, and sends a
     * local broadcast reporting the result.
     *
     * @param intent the incoming Intent (load, save, or expand action)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService may pass a null intent when the service is restarted, and it is ignored.
        if (intent != null) {
            // Gets the operation to be performed
            final String action = intent.getAction();
            // Load action, call local loadPlaylist method
            if (ACTION_LOAD.equals(action)) {
                // Set the status to LOADING to warn any other threads that we are loading (this is
                // needed due to the multithreaded nature of intents)
                setStatus(PlaylistStatus.LOADING);
                // Read before the checks below, so the ERROR broadcast for an empty or cancelled
                // load still carries the requested filename, when there is one.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day fallback applies only to intents built without createLoadIntent,
                // which always sends 0, meaning no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty filename is reported as ERROR_LOADING without touching any
                // file.
                if (filename != null && !"".equals(filename)) {
                    // This blocks the worker thread for the whole read; meanwhile onStartCommand
                    // can still mark the file CANCELLED from the main thread.
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    //Broadcast error and return
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Stop if the load was cancelled.
                if (cancelled) {
                    // Checked after the load, so a CANCEL that arrives during the read overrides a
                    // playlist that was already parsed; the ERROR broadcast then carries
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Either object may have been marked cancelled directly by onStartCommand or
                // onDestroy.
                if ((playlistFile == null || !playlistFile.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                	// A null playlist means loadPlaylist left a reason in status (STALE,
                	// NOT_FOUND, ERROR_LOADING or LOADING), which is sent in EXTRA_STATUS.
                	if (playlist != null) {

                        //Broadcast a local message indicating that the playlist is loaded.
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stores the loaded playlist so that it can be accessed later.
                        setLoadedPlaylist(playlist);

                        // Receivers get the filename and the id but not the playlist itself; they
                        // fetch it with getLoadedPlaylist, which is why it is stored before this
                        // broadcast is sent.
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        // The id comes from the file's contents, since a LOAD intent carries only
                        // a filename.
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcasts to the local broadcast manager.
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        //Broadcast a local message to indicate that the playlist wasn't loaded.
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // MainActivity reacts to this action whatever the status is, by storing an
                        // empty playlist and starting an expansion with saving.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcasts to the local broadcast manager.
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Set the status to EXPANDING to warn any other threads that we are expanding (this
                // is needed due to the multithreaded nature of intents)
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setLoadedPlaylist cannot swap the
                // playlist partway through expansion.
                final Playlist inputPlaylist = loadedPlaylist;
                if (inputPlaylist != null) {
                    // Kept so that the cancel and error broadcasts below can name the playlist
                    // even when the expansion produced none.
                    final String playlistId = inputPlaylist.id;
                    // A missing extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four resource IDs.
                    final int songFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // Catches a cancel that arrived before this point, before any resource is read
                    // or any expander is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else {
                        // Gets the Resources object from the context.
                        Resources resources = getResources();
                        // When getResources returns null, no expander is made, the playlist stays
                        // null and the job ends in ERROR_EXPANDING below.
                        if (resources != null) {
                            // Creates a new PlaylistExpander instance for the loaded playlist.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            // Retrieves the specified string arrays from the Resources object
                            final String[] songFiles = resources.getStringArray(songFilesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carries the timestamps and extras of the loaded playlist over to
                            // the expanded one.
                            playlistExpander.createdTime = inputPlaylist.createdTime;
                            playlistExpander.expandedTime = inputPlaylist.expandedTime;
                            playlistExpander.savedTime = inputPlaylist.savedTime;
                            // The map is assigned, not copied, so the loaded and the expanded
                            // playlist refer to the same extras map.
                            playlistExpander.extras = inputPlaylist.extras;
                            // expand runs on this worker thread and polls the expander's state
                            // before each track, so a cancel from onStartCommand or onDestroy
                            // stops it between tracks.
                            playlist = playlistExpander.expand(songFiles, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                    // Stop if the expansion was cancelled.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancelled expander still builds a playlist from the tracks added so
                        // far, so this check comes before the null check and that partial list is
                        // never published or stored.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist directly, before it is stored and
                        // before UI receivers hear of it.
                        AudioService.onPlaylistExpanded(playlist);
                        //Broadcast a local message indicating that the playlist is expanded.
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stores the Playlist (with its completed track list) so that it can be
                        // accessed later.
                        setLoadedPlaylist(playlist);
                        // Only the id is sent; receivers read the playlist through
                        // getLoadedPlaylist, which was updated just above.
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcasts to the local broadcast manager.
                        localBroadcastManager.sendBroadcast(localIntent);
                        // Runs after the EXPANDED broadcast, so listeners get EXPANDED first, then
                        // SAVED or ERROR.
                        if (saveAfterExpanding) {
                            // The save then moves the status from EXPANDED to SAVING, and then to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist is in memory because nothing has loaded or been set, e.g. an
                    // EXPAND sent before any LOAD; no id or filename goes out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set the status to SAVING to warn any other threads that we are saving (this
                // is needed due to the multithreaded nature of intents)
                setStatus(PlaylistStatus.SAVING);

                // Saves the in-memory static playlist, not one carried by the intent. If nothing
                // is loaded, the result is ERROR_SAVING.
                final Playlist inputPlaylist = loadedPlaylist;
                // A null or empty filename is passed on unchanged; savePlaylist turns it into
                // ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(inputPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // cancel takes effect while an earlier job is still running on the worker thread. The
        // CANCEL intent is still queued by the super call, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Volatile, like the file and expander fields, so the worker thread polling them sees
            // this main-thread write.
            cancelled = true;
            if (playlistFile != null) {
                // The file has no cancel method, so its state is set directly. loadPlaylist and
                // onHandleIntent check it through isCancelled().
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                // cancel() sets CANCELLED even on an expander that has finished, so a cancel that
                // lands between expand and the check in onHandleIntent still reports
                // CANCELLED_EXPANDING.
                playlistExpander.cancel();
            }
            // Stops the service.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs after stopSelf or when the system ends the service, and flags the file and expander of
     * a job still running on the worker thread so that their loops stop.
     */
    @Override
    public void onDestroy() {
        // If we aren't saving and a file operation is still pending or running, cancel it.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING ||
                        playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            // A load's read loop polls this state between chunks and stops on it; save does not
            // poll it, and the SAVING test keeps the state of a save in progress from being
            // overwritten.
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // If there's an active expander, turn it off.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        // IntentService's onDestroy quits the worker thread's looper, so intents still queued are
        // not handled.
        super.onDestroy();
    }

    /**
     * Loads the playlist file.
     *
     * @param filename the filename of the playlist file
     * @param maxAgeMillis the maximum age of the file; 0 or less means no limit
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        // Assigned before load() so that onStartCommand and onDestroy can mark it cancelled while
        // the load is running.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        try {
            // The time is taken before the file is read, so read time does not count toward
            // the age. With maxAgeMillis 60000 and a file modified 90000 ms earlier, elapsedMS
            // is 90000 and the playlist is STALE.
            long now = System.currentTimeMillis();
            // A missing file makes openFileInput throw FileNotFoundException, caught below as
            // NOT_FOUND; bad JSON returns normally with state FAILED, leaving status at LOADING
            // and the result null.
            playlistFile.load(this, filename);
            // Stop loading the file if the load was cancelled.
            if (!playlistFile.isCancelled()
                    && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                // lastModified is set only after the file opened, so it always belongs to this
                // file whenever this line runs.
                long elapsedMS = now - playlistFile.lastModified;
                // A negative elapsedMS means the file looks newer than the clock, and it is
                // treated as stale too. With maxAgeMillis of 0 or less, every file that loads
                // without failing is FRESH.
                if (maxAgeMillis > 0
                        //NOTE: Handle cases where the system time changed between the
                        //modification date time stamp and the current time.
                        && (elapsedMS < 0 || elapsedMS > maxAgeMillis)) {
                    // A stale file is read and parsed but not returned, so onHandleIntent
                    // broadcasts NOT_LOADED with STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Copies the parsed playlist's values into a new object that shares its track
                    // list and extras map.
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here on the worker thread, before
                    // onHandleIntent stores it and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            // Any other read error ends here; onHandleIntent then sends this status in the
            // NOT_LOADED broadcast.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(Playlist inputPlaylist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if (inputPlaylist != null && filename != null && !"".equals(filename)) {
            // Set status to saving and update the UI
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a playlist file object.
            playlistFile = new Playlist.PlaylistFile(inputPlaylist);
            // Stores the playlist to the file.
            try {
                // playlistFile now points at this save's file, so a later onDestroy sees it
                // RUNNING but skips it because status is SAVING.
                playlistFile.save(this, filename);
                // Sets to saved status and updates UI:
                setStatus(PlaylistStatus.SAVED);
                // Indicates the save has ended by broadcasting a local intent.
                broadcastPlaylistSaved(filename);
                // Returns on success so that only failures reach the error broadcast below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // If we got here, there was a save error for some reason.
        // Update the UI status and output an error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Both a rejected input and a failed write end here; the broadcast carries ERROR_SAVING
        // and the filename, which may be null.
        broadcastError(filename, null);
    }

    /**
     * Broadcast an intent to any registered listeners that the playlist is saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts to the local broadcast manager.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Set the service's playlist status to a new status and store it in the preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is what the broadcasts read; the preference copy lets other components read it
        // through readStatus.
        status = newStatus;
        // The status is committed synchronously before any broadcast is sent, so a receiver that
        // calls readStatus sees the new value.
        saveStatus(PREF_STATUS, newStatus);
    }


    /**
     * Saves the status under the given key in the preferences.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // Gets a SharedPreferences instance that points to the preference file of this service.
        SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Gets a Shared Preferences editor instance that can edit the preference file.
        SharedPreferences.Editor editor = playlistManagerPrefs != null ? playlistManagerPrefs.edit() : null;

        // Stores the status to the preferences file.
        if (editor != null) {
            editor.putString(key, value.name());
            // Writes the preference values to the file.
            editor.commit();
        }
    }

    /**
     * Broadcasts an error message
     */
    private void broadcastError(String filename, String playlistId) {
        // Every failure and every cancel shares this one action, and receivers tell them apart
        // only by EXTRA_STATUS.
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set just before this call, so callers must call setStatus first.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when it is known, so receivers must allow either to be absent;
        // e.g. an EXPAND with no loaded playlist sends neither.
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts to the local broadcast manager.
        localBroadcastManager.sendBroadcast(localIntent);
    }


    /**
     * Static getter for the prefix constant used by the intentFilters to listen for broadcasts.
     */
    public static String getActionPrefix() {
        // Every broadcast ACTION_PLAYLIST_* constant starts with this prefix. The extra keys use a
        // different prefix.
        return "com.example.myapp.Audioplayer_1590482835_f8f4f505f9.PlaylistManager.";
    }

    /**
     * Static getter for the in-memory loaded Playlist from the static class field.
     *
     * @return the in-memory Playlist
     */
    static Playlist getLoadedPlaylist() {
        // Returns null until a LOAD succeeds, an EXPAND finishes or setLoadedPlaylist is called.
        return loadedPlaylist;
    }

    /**
     * Static setter for the in-memory loaded Playlist from the static class field.
     *
     * @param playlist the playlist to stored for later retrieval
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE jobs read; MainActivity stores an empty
        // one this way before it asks for an expansion.
        loadedPlaylist = playlist;
    }


    /**
     * Static accessor for reading the status of the currently loaded playlist
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Gets a SharedPreferences instance that points to the preference file of this service.
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus playlistDataStatus = PlaylistStatus.UNKNOWN;
        // With no stored key, valueOf is never reached and UNKNOWN is returned.
        if (settings != null && settings.contains(PREF_STATUS)) {
            // The default is never used, since contains was checked above, but getString requires
            // one.
            String playlistDataStatusName = settings.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            playlistDataStatus = PlaylistStatus.valueOf(playlistDataStatusName);
        }
        return playlistDataStatus;
    }

    /**
     * Static accessor for checking if the loaded playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static accessor for checking if the loaded playlist is being loading or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistDataStatus = readStatus(contextWrapper);
        // The status is read once, so both comparisons see the same value even if the service
        // changes it meanwhile; the same holds in isSavingOrExpanding.
        return playlistDataStatus == PlaylistStatus.LOADING ||
                playlistDataStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static accessor for checking if the loaded playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistDataStatus = readStatus(contextWrapper);
        return playlistDataStatus == PlaylistStatus.SAVING ||
                playlistDataStatus == PlaylistStatus.EXPANDING;
    }


}
