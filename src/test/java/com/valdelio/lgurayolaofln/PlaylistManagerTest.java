/*
 * Runs the playlist manager IntentService through run for each action, then reads back its
 * broadcasts and its results. Those results are the current playlist it shares with AudioService,
 * its persisted load status, and the JSON files it writes to app-private storage. setUp records
 * the same five result actions for every test. runFor clears that list before each run, so each
 * wait sees only that run's broadcasts. When a load, expand or save fails, EXTRA_STATUS names the
 * reason.
 */
package com.valdelio.lgurayolaofln;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.valdelio.lgurayolaofln.Audioplayer_1596455062_93dc0f8ff8_PlaylistManager.*;
import static com.valdelio.lgurayolaofln.TestSupport.awaitBroadcast;
import static com.valdelio.lgurayolaofln.TestSupport.record;
import static com.valdelio.lgurayolaofln.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Load, expand, save, cancel and status: the playlist manager run as Android runs an IntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final Class<Audioplayer_1596455062_93dc0f8ff8_PlaylistManager> MANAGER =
            Audioplayer_1596455062_93dc0f8ff8_PlaylistManager.class;

    private Application app;
    private List<Intent> received;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        received = record(ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED,
                ACTION_PLAYLIST_SAVED, ACTION_ERROR);
    }

    private static Playlist playlist(String id) {
        // A one-item playlist, so the expand test can count the items expansion adds.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "evening");
        builder.title = "Evening songs";
        builder.author = "Valdelio";
        builder.description = "Quiet songs";
        builder.artwork = "evening.png";
        // addItems takes parallel arrays of one entry each here; the first and last arrays hold
        // the file and track type checked after loading.
        return builder.addItems(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"},
                new String[] {"music"}).build();
    }

    private Intent action(String action, String filename) {
        return new Intent(action, null, app, MANAGER)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expand(String filename) {
        return action(ACTION_EXPAND, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** Runs the manager with the intent and waits for the broadcast of the action. */
    private Intent runFor(Intent intent, String action) {
        received.clear();
        run(MANAGER, intent);
        return awaitBroadcast(received, action);
    }

    private String status(Intent intent, String action) {
        return runFor(intent, action).getStringExtra(EXTRA_STATUS);
    }

    private void writeFile(String filename, String text) throws IOException {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        // The current playlist is static state: it is set here and cleared before loading, so only
        // the load can restore it.
        setCurrentPlaylist(playlist("pl-1"));
        runFor(action(ACTION_SAVE, "p1.json"),
                ACTION_PLAYLIST_SAVED);
        setCurrentPlaylist(null);

        Intent loaded = runFor(createLoadIntent(app, "p1.json"),
                ACTION_PLAYLIST_LOADED);
        assertEquals("pl-1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        // readStatus reports FRESH after loading a file that was just saved.
        assertEquals(LoadStatus.FRESH, readStatus(app));
        Playlist current = getCurrentPlaylist();
        assertEquals("Evening songs", current.title);
        assertEquals("evening.png", current.artwork);
        assertEquals("a.mp3", current.items.get(0).file);
        assertEquals("music", current.items.get(0).trackType);
        // Loading also hands the same playlist instance to AudioService.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void expandBuildsTheItemsAndSaves() throws IOException {
        setCurrentPlaylist(playlist("pl-2"));
        // With SAVE_AFTER_EXPANDING the manager broadcasts EXPANDED first and then SAVED, which is
        // the one awaited, so the list holds both.
        runFor(expand("p2.json"), ACTION_PLAYLIST_SAVED);
        Intent expanded = received.get(0);
        assertEquals(ACTION_PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals("pl-2", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        // Expansion grows the playlist from one item to 3, and item 1 comes from the resource
        // arrays as theme.mp3 titled Theme.
        assertEquals(3, current.items.size());
        assertEquals("theme.mp3", current.items.get(1).file);
        assertEquals("Theme", current.items.get(1).title);
        assertEquals("Evening songs", current.title);
        assertSame(current, AudioService.playlist);
        // The saved JSON is read back from disk on its own and also yields 3 items.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "p2.json");
        assertEquals(3, new Playlist(file, app, (byte) 0).items.size());
    }

    @Test
    public void cancelDuringExpandCancelsIt() {
        setCurrentPlaylist(playlist("pl-4"));
        ServiceController<Audioplayer_1596455062_93dc0f8ff8_PlaylistManager> controller =
                Robolectric.buildService(MANAGER, expand("p4.json")).create();
        // mServiceLooper is IntentService's worker looper. Pausing it keeps the EXPAND queued so
        // the CANCEL can be delivered first.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        controller.startCommand(0, 1);
        // CANCEL is delivered while EXPAND is still waiting in the paused looper.
        controller.withIntent(action(ACTION_CANCEL, null))
                .startCommand(0, 2);
        shadowOf(worker).unPause();
        Intent error = awaitBroadcast(received, ACTION_ERROR);
        assertEquals("CANCELLED_EXPANDING",
                error.getStringExtra(EXTRA_STATUS));
        // A cancelled expand leaves no p4.json behind.
        assertFalse(app.getFileStreamPath("p4.json").exists());
    }

    @Test
    public void statusFlagsFollowThePersistedStatus() {
        // The preferences file is named after the action prefix without its last character.
        String prefs = getActionPrefix();
        for (LoadStatus status : new LoadStatus[] {LoadStatus.LOADING, LoadStatus.EXPANDING, LoadStatus.SAVING}) {
            app.getSharedPreferences(prefs.substring(0, prefs.length() - 1), Context.MODE_PRIVATE).edit()
                    .putString("STATUS", status.name()).commit();
            // From these three checks: isLoading is true for LOADING and EXPANDING, isExpanding
            // only for EXPANDING, and isSaving for EXPANDING and SAVING.
            assertEquals(status != LoadStatus.SAVING, isLoading(app));
            assertEquals(status == LoadStatus.EXPANDING, isExpanding(app));
            assertEquals(status != LoadStatus.LOADING, isSaving(app));
        }
    }

    @Test
    public void loadsThatFailSayWhy() throws IOException {
        // A timestamp of 1 lies far beyond the 1000 ms maximum age given below, so the load
        // reports STALE.
        writeFile("stale.json", "{\"timestamp\":1,\"id\":\"old\"}");
        writeFile("broken.json", "not a playlist");
        assertEquals("STALE", status(action(ACTION_LOAD, "stale.json")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 1000L), ACTION_PLAYLIST_NOT_LOADED));
        assertEquals("NOT_FOUND", status(createLoadIntent(app, "none.json"), ACTION_PLAYLIST_NOT_LOADED));
        assertEquals("ERROR_LOADING", status(createLoadIntent(app, "broken.json"), ACTION_PLAYLIST_NOT_LOADED));
        // An empty file name also gives ERROR_LOADING but arrives through ACTION_ERROR, whereas
        // missing or broken files arrive through NOT_LOADED.
        assertEquals("ERROR_LOADING", status(createLoadIntent(app, ""),
                ACTION_ERROR));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistOrNameFail() {
        setCurrentPlaylist(null);
        // With no current playlist, both expand and save fail through ERROR broadcasts.
        assertEquals("ERROR_EXPANDING", status(expand("p6.json"), ACTION_ERROR));
        assertEquals("ERROR_SAVING", status(action(ACTION_SAVE, "p6.json"), ACTION_ERROR));
        setCurrentPlaylist(playlist("pl-6"));
        // An empty file name makes the save fail even with a playlist set, and neither attempt
        // leaves p6.json behind.
        assertEquals("ERROR_SAVING", status(action(ACTION_SAVE, ""), ACTION_ERROR));
        assertFalse(app.getFileStreamPath("p6.json").exists());
    }
}
