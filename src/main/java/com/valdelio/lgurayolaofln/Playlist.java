package com.valdelio.lgurayolaofln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, title, author, description, artwork and items. PlaylistFile stores
 * one in an app's private file as JSON; PlaylistBuilder makes one from parallel item arrays.
 */
public class Playlist {

    /**
     * One entry of a playlist.
     */
    public static class PlaylistItem {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        PlaylistItem(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public final String title;
    public final String author;
    public final String description;
    public final String artwork;
    public final List<PlaylistItem> items = new ArrayList<>();

    /**
     * Make the playlist from a loaded file.
     *
     * @param file    The loaded playlist file
     * @param context The context
     * @param unused  Not used
     */
    public Playlist(PlaylistFile file, Context context, byte unused) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        author = json.optString("author", null);
        description = json.optString("description", null);
        artwork = json.optString("artwork", null);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            items.add(new PlaylistItem(item.optString("file", null), item.optString("title", null),
                    item.optString("description", null), item.optString("trackType", null)));
        }
    }

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        title = builder.title;
        author = builder.author;
        description = builder.description;
        artwork = builder.artwork;
        items.addAll(builder.items);
    }

    /**
     * A playlist as stored in an app's private file, with the time it was written. State moves
     * PENDING, RUNNING, then FINISHED, or FAILED when load or save fails; CANCELLED, set by the
     * playlist manager, is never overwritten.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        public volatile State state = State.PENDING;
        // System.currentTimeMillis when the file was written.
        public long timestamp;
        // the playlist to save
        private final Playlist playlist;
        // the loaded contents
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void moveTo(State from, State to) {
            if (state == from) {
                state = to;
            }
        }

        /**
         * Read the app's private file filename.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException                   if it cannot be read
         */
        public void load(Context context, String filename) throws IOException {
            moveTo(State.PENDING, State.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
                timestamp = loaded.getLong("timestamp");
                json = loaded;
            } catch (IOException e) {
                moveTo(State.RUNNING, State.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(State.RUNNING, State.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            moveTo(State.RUNNING, State.FINISHED);
        }

        /**
         * Write the playlist to the app's private file filename, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(State.PENDING, State.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (PlaylistItem item : playlist.items) {
                    array.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("items", array);
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                moveTo(State.RUNNING, State.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(State.RUNNING, State.FAILED);
                throw new IOException("Playlist not saved to " + filename, e);
            }
            moveTo(State.RUNNING, State.FINISHED);
        }
    }

    /**
     * Builds a playlist with the given id and name, metadata and items.
     */
    public static class PlaylistBuilder {

        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile State state = State.PENDING;
        final String id;
        final String name;
        public String title;
        public String author;
        public String description;
        public String artwork;
        private final List<PlaylistItem> items = new ArrayList<>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Add one item for each entry of the parallel arrays, until cancelled.
         */
        public PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new PlaylistItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * @return the playlist, or null once cancelled.
         */
        public synchronized Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            return new Playlist(this);
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
