package com.valdelio.lgurayolaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.valdelio.lgurayolaofln.LoadStatus.*;

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager. The status is persisted to
 * SharedPreferences so the static isLoading, isExpanding and isSaving methods can read it from any
 * context.
 */
public class Audioplayer_1596455062_93dc0f8ff8_PlaylistManager extends IntentService {

    // Used to notify that a selected playlist has been loaded
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // Used to notify that a selected playlist has failed to load
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // Used to notify that a selected playlist has been expanded
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // Used to notify that a selected playlist has been saved
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // Used to notify that an error has occurred
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    // Action to load a selected playlist
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // Action to expand a loaded playlist
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // Action to save a selected playlist
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Action to cancel loading, expanding or saving
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // Extras
    // An expanded playlist's unique ID
    public static final String EXTRA_PLAYLIST_ID = getPackagePrefix() + "PlaylistManager.extra.PLAYLIST_ID";
    // The resource ID of a String array containing PlaylistItem file names
    public static final String EXTRA_FILES_RES_ID = getPackagePrefix() + "PlaylistManager.extra.FILES_RES_ID";
    // The resource ID of a String array containing PlaylistItem titles
    public static final String EXTRA_TITLES_RES_ID = getPackagePrefix() + "PlaylistManager.extra.TITLES_RES_ID";
    // The resource ID of a String array containing PlaylistItem descriptions
    public static final String EXTRA_DESCRIPTIONS_RES_ID = getPackagePrefix() + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // The resource ID of a String array containing PlaylistItem track types
    public static final String EXTRA_TRACK_TYPES_RES_ID = getPackagePrefix() + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // The length of time, in milliseconds, after which a persisted playlist is considered to be stale
    public static final String EXTRA_MAX_AGE_MILLISECS = getPackagePrefix() + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    // The default length of time, in milliseconds, after which a persisted playlist is considered to be stale
    protected static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    // An expanded playlist's file name
    public static final String EXTRA_FILENAME = getPackagePrefix() + "PlaylistManager.extra.FILENAME";
    // The current load status
    public static final String EXTRA_STATUS = getPackagePrefix() + "PlaylistManager.extra.STATUS";
    // If true, the expanded playlist is saved
    public static final String EXTRA_SAVE_AFTER_EXPANDING = getPackagePrefix() + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // The Playlist most recently set by the setCurrentPlaylist method, or by loading or expanding
    private static Playlist currentPlaylist;
    // The broadcaster
    private LocalBroadcastManager broadcaster;
    // The current load status
    private volatile LoadStatus status = UNKNOWN;
    // The playlist file currently being loaded or saved
    private volatile Playlist.PlaylistFile playlistFile;
    // The playlist builder used while expanding
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    // Cancellation flag
    private volatile boolean cancelled;

    /**
     * Class constructor
     */
    public Audioplayer_1596455062_93dc0f8ff8_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1596455062_93dc0f8ff8_PlaylistManager");
    }


    /**
     * Create an intent to load a playlist.
     *
     * @param context  The context
     * @param filename The playlist filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Initialize the returned intent
        Intent returnIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596455062_93dc0f8ff8_PlaylistManager.class);

        // Add the filename
        returnIntent.putExtra(EXTRA_FILENAME, filename);

        // Load the playlist, regardless of its age
        returnIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // Return the intent
        return returnIntent;
    }

    /**
     * Load a playlist.
     * <p/>
     * Precondition: If maxAge is greater than zero, the playlist is only loaded if it is not stale.
     *
     * @param filename The playlist filename
     * @param maxAge   The maximum age (milliseconds) the loaded playlist (zero causes the file to be loaded regardless of its age)
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Initialize the returned value
        Playlist returnValue = null;

        // Initialize the PlaylistFile
        playlistFile = new Playlist.PlaylistFile();
        // FileNotFoundException is a subclass of IOException, so it must be caught first to
        // report NOT_FOUND instead of ERROR_LOADING.
        try {
            // Record the current time
            long now = System.currentTimeMillis();
            // Load the playlist file
            playlistFile.load(this, filename);
            // A cancelled load returns null without changing the status, so the caller's
            // cancellation check decides what is broadcast, and a failed one sets
            // ERROR_LOADING. The age is measured from
            // a time taken before the load, so read time is not counted. With maxAge > 0, a
            // timestamp in the future (negative age) is also treated as stale. For example,
            // with maxAge 86400000 and a file written 90000000 ms ago, the status becomes
            // STALE.
            if (!playlistFile.isCancelled()
                    && playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                // Calculate the age of the playlist
                long age = now - playlistFile.timestamp;
                // If maxAge has been set, check if the playlist has expired
                if (maxAge > 0
                        && (age < 0 || age > maxAge)) {
                    // The playlist has expired
                    setStatus(STALE);
                } else {
                    // Get the loaded playlist
                    returnValue = new Playlist(playlistFile, this, (byte) 0);
                    // The playlist has been loaded
                    setStatus(FRESH);
                }

                // Hand the loaded Playlist to the audio service
                if (returnValue != null)
                    AudioService.onPlaylistLoaded(returnValue);
            } else if (!playlistFile.isCancelled()) {
                // The playlist file failed without throwing
                setStatus(ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // The playlist was not found
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            // The playlist could not be loaded
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        // Return the result
        return returnValue;
    }

    /**
     * This method reads the current status from SharedPreferences.
     *
     * @param context The context
     * @return The persisted status
     */
    static LoadStatus readStatus(ContextWrapper context) {
        // Initialize the returned value
        LoadStatus returnValue = UNKNOWN;

        // Get access to the shared preferences
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        // Extract the status
        if (prefs != null) {
            // Without the key the result is UNKNOWN. A stored name that is not a LoadStatus
            // constant makes valueOf throw IllegalArgumentException.
            if (prefs.contains("STATUS"))
                returnValue = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        // Return the result
        return returnValue;
    }

    /**
     * The preferences file name is this prefix with its trailing dot removed. readStatus and
     * persistStatus must keep deriving it the same way, or they will use different files.
     */
    public static String getActionPrefix() {
        return "com.valdelio.lgurayolaofln.Audioplayer_1596455062_93dc0f8ff8.PlaylistManager.";
    }

    private static String getPackagePrefix() {
        // Prefix for the extra keys, which differs from the action prefix.
        return "com.valdelio.lgurayolaofln.";
    }

    /**
     * Sets the currently loaded playlist.
     *
     * @param playlist The playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value is shared with callers and outlives a single service instance for
        // as long as the process lives.
        currentPlaylist = playlist;
    }

    /**
     * This method saves a playlist and broadcasts the result.
     *
     * @param playlist The playlist to be saved
     * @param filename The save file name
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name writes nothing and reports ERROR_SAVING.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            // setStatus must run before broadcastError, which copies the status field into
            // EXTRA_STATUS.
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set the status
            setStatus(SAVING);

            // Save the playlist
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                // Save the playlistFile
                playlistFile.save(this, filename);

                // The playlist has been saved
                setStatus(SAVED);
                // Reached only when save returns without throwing.
                broadcastSaved(filename);
            } catch (IOException ioe) {
                // The playlist has not been saved
                ioe.printStackTrace();
                setStatus(ERROR_SAVING);
                // Broadcast the error
                broadcastError(filename, null);
            }
        }
    }

    /**
     * This method sets and persists the current load status.
     *
     * @param loadStatus The current load status
     */
    private void setStatus(LoadStatus loadStatus) {
        // Every change is written with a synchronous commit, so readStatus sees it as soon as this
        // returns.
        status = loadStatus;
        persistStatus("STATUS", status);
    }

    /**
     * This method sends an intent, broadcasting that an expanded playlist has been saved.
     *
     * @param filename The file name
     */
    private void broadcastSaved(String filename) {
        // Create the intent
        Intent intent = new Intent();
        // Set the action for the intent
        intent.setAction(ACTION_PLAYLIST_SAVED);
        // Add the default category to the response intent
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the file name
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast the intent to all services that are listening
        broadcaster.sendBroadcast(intent);
    }

    /**
     * This method saves the current load status in the shared preferences.
     *
     * @param key        The shared preference key used to identify the saved status
     * @param loadStatus The current load status
     */
    private void persistStatus(String key, LoadStatus loadStatus) {
        // Get access to the shared preferences
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        // Persist the status
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, loadStatus.name());

                // Save all changes
                editor.commit();
            }
        }
    }

    /**
     * This method sends an intent, broadcasting an error with the current status.
     *
     * @param filename   The file name
     * @param playlistId The unique playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        // Create the intent
        Intent intent = new Intent();
        // Set the action for the intent
        intent.setAction(ACTION_ERROR);
        // Add the default category to the response intent
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the error status
        intent.putExtra(EXTRA_STATUS, status.name());
        // Add the filename, if any
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        // Add the playlist ID, if any
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Broadcast the intent to all services that are listening
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the loaded playlist, if any.
     *
     * @return The playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns isExpanding status.
     *
     * @param context The context that is used to retrieve the shared preference
     * @return isExpanding The expanding status
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    /**
     * Returns loading status.
     *
     * @param context The context that is used to retrieve the shared preference
     * @return isLoading The loading status
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expand.
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LOADING
                || loadStatus == EXPANDING;
    }

    /**
     * Returns saving status.
     *
     * @param context The context that is used to retrieve the shared preference
     * @return boolean The saving status
     */
    static boolean isSaving(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == SAVING
                || loadStatus == EXPANDING;
    }

    @Override
    public void onCreate() {
        // The broadcaster must exist before any intent is handled, because every broadcast method
        // uses it.
        super.onCreate();

        // Create a local broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the playlist file's state is left alone. Otherwise a pending or running
        // load is marked CANCELLED.
        if (status != SAVING) {
            if (playlistFile != null
                    && (
                    playlistFile.state == Playlist.PlaylistFile.State.PENDING
                            || playlistFile.state == Playlist.PlaylistFile.State.RUNNING
            ))
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // The builder is cancelled whatever the status.
        if (playlistBuilder != null
                && (
                playlistBuilder.state == Playlist.PlaylistBuilder.State.PENDING
                        || playlistBuilder.state == Playlist.PlaylistBuilder.State.RUNNING
        ))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, while onStartCommand runs on the main thread. This is why the
     * shared fields are volatile.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the intent action
        if (intent != null) {
            final String action = intent.getAction();

            // Load
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoading reports true at once.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day is stale (86400000 = 24 × 60 ×
                // 60 × 1000 ms). createLoadIntent passes 0 to skip the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Initialize the loaded playlist
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Broadcast the result
                    if (cancelled
                            || (playlistFile != null
                            && playlistFile.isCancelled())
                            || (playlistBuilder != null
                            && playlistBuilder.isCancelled())) {
                        // Cancelled
                        setStatus(CANCELLED_LOADING);
                        // Cancellation is checked before the result, so a cancelled load reports
                        // CANCELLED_LOADING even when a playlist was returned.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // The playlist has been loaded
                        // Create the intent
                        Intent response = new Intent();
                        // Set the action for the intent
                        response.setAction(ACTION_PLAYLIST_LOADED);
                        // Add the default category to the response intent
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set the current playlist
                        currentPlaylist = playlist;
                        // Add the file name to the response intent
                        response.putExtra(EXTRA_FILENAME, filename);
                        // Add the playlist ID to the response intent
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcast the intent to all services that are listening
                        broadcaster.sendBroadcast(response);
                    } else {
                        // Create the intent
                        Intent response = new Intent();
                        // Set the action for the intent
                        response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        // Add the default category to the response intent
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // Add the status to the response intent
                        response.putExtra(EXTRA_STATUS, status.name());
                        // Add the file name to the response intent
                        response.putExtra(EXTRA_FILENAME, filename);
                        // Broadcast the intent to all services that are listening
                        broadcaster.sendBroadcast(response);
                    }
                }
            }

            // Expand
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist does not
                // change which playlist this expand uses.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    // There is no playlist to expand
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String loadedPlaylistId = loadedPlaylist.id;

                    // Read the resource IDs of the PlaylistItem data
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four resource IDs are required. A missing extra gives 0, for which
                    // getStringArray throws Resources.NotFoundException.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Create the playlist objects
                    Playlist playlist = null;
                    // A cancel that arrived before building skips reading the resources.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Define the playlist builder
                            playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The new builder receives only the ID and name. The remaining
                            // metadata is copied from the loaded playlist here.
                            playlistBuilder.title = loadedPlaylist.title;
                            playlistBuilder.author = loadedPlaylist.author;
                            playlistBuilder.description = loadedPlaylist.description;
                            playlistBuilder.artwork = loadedPlaylist.artwork;
                            playlist = playlistBuilder.addItems(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Check for cancellation
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is set before the broadcast. An optional save afterwards moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(EXPANDED);

                        // Hand the expanded Playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that the playlist has been expanded, even if it has not been saved
                        // currentPlaylist is replaced by the expanded playlist before the
                        // broadcast, so receivers calling getCurrentPlaylist get the expanded
                        // one.
                        // Create the intent
                        Intent response = new Intent();
                        // Set the action for the intent
                        response.setAction(ACTION_PLAYLIST_EXPANDED);
                        // Add the default category to the response intent
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set the current playlist
                        currentPlaylist = playlist;
                        // Add the playlist ID to the response intent
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcast the intent to all services that are listening
                        broadcaster.sendBroadcast(response);

                        // Save the modified playlist
                        if (saveAfterExpanding) {
                            // Save the result
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        // The playlist has not been expanded
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);

                    }
                }
            }

            // Save
            else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist was last loaded, expanded or set. savePlaylist sets
                // SAVING again itself.
                setStatus(SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            }

            // Cancel
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel is handled here on the main thread, because onHandleIntent would only see it after
     * the intent currently being processed finishes. stopSelf ends the service, and onDestroy then
     * runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Get the intent action
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any active operation
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // Stop the IntentService
                stopSelf();
            }
        }

        // Every intent, cancel included, is passed on so IntentService queues it. onHandleIntent
        // ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

}
