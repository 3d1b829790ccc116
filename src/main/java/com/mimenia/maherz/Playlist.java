/*
 * A Playlist holds a list's text fields and its tracks. PlaylistFile stores one as a JSON object
 * in the app's private files, adding the time it was written. load must succeed before
 * readPlaylist, which builds a new Playlist from every key and each track. PlaylistExpander builds
 * the tracks from parallel arrays instead. Both keep a volatile state whose loops check for
 * CANCELLED, so another thread can stop them.
 */
package com.mimenia.maherz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
	/**
	 * Every field defaults to an empty string, so a new playlist still saves every key that
	 * readPlaylist requires.
	 */
	public String id = "", title = "", description = "", author = "", artwork = "", category = "";
	public String filePrefix = "", titlePrefix = "", fileSuffix = "", titleSuffix = "";
	public List<AudioItem> tracks = new ArrayList<>();

	// A playlist file in the app's files folder, as JSON, with the time it was written.
	public static class PlaylistFile {
		public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile PlaylistFileState state = PlaylistFileState.PENDING;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		// A missing file throws FileNotFoundException; a cancel while reading leaves nothing read.
		public void load(Context context, String filename) throws IOException {
			state = PlaylistFileState.RUNNING;
			StringBuilder text = new StringBuilder();
			try(BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
				String line;
				while((line = in.readLine()) != null && !isCancelled()) text.append(line);
				// A cancel returns with state CANCELLED and leaves json and timestamp as they
				// were.
				if(isCancelled()) return;
				json = new JSONObject(text.toString());
				// A file without a timestamp key fails the load with state FAILED.
				timestamp = json.getLong("timestamp");
				state = PlaylistFileState.DONE;
			} catch (IOException | JSONException e) {
				state = PlaylistFileState.FAILED;
				// JSON errors are wrapped, so callers catch only IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public Playlist readPlaylist(Context context) throws IOException {
			try {
				Playlist playlist = new Playlist();
				// getString throws on any missing key, so one absent field fails the whole read as
				// an IOException. Each call builds a new Playlist.
				playlist.id = json.getString("id");
				playlist.title = json.getString("title");
				playlist.description = json.getString("description");
				playlist.author = json.getString("author");
				playlist.artwork = json.getString("artwork");
				playlist.category = json.getString("category");
				playlist.filePrefix = json.getString("filePrefix");
				playlist.titlePrefix = json.getString("titlePrefix");
				playlist.fileSuffix = json.getString("fileSuffix");
				playlist.titleSuffix = json.getString("titleSuffix");
				JSONArray tracks = json.getJSONArray("tracks");
				for(int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new AudioItem(track.getString("title"), track.getString("url"), track.getString("description"), track.getString("type")));
				}
				return playlist;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Needs the Playlist given to the constructor. MODE_PRIVATE replaces any earlier file of
		 * that name.
		 */
		public void save(Context context, String filename) throws IOException {
			state = PlaylistFileState.RUNNING;
			try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for(AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("title", item.title).put("url", item.url).put("description", item.description).put("type", item.type));
				}
				// timestamp is set just before writing and stays set even if the write then fails.
				timestamp = System.currentTimeMillis();
				out.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
					.put("description", playlist.description).put("author", playlist.author).put("artwork", playlist.artwork)
					.put("category", playlist.category).put("filePrefix", playlist.filePrefix).put("titlePrefix", playlist.titlePrefix)
					.put("fileSuffix", playlist.fileSuffix).put("titleSuffix", playlist.titleSuffix).put("tracks", tracks)
					.toString().getBytes("UTF-8"));
				state = PlaylistFileState.DONE;
			} catch (IOException | JSONException e) {
				state = PlaylistFileState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public boolean isPending() {
			return state == PlaylistFileState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == PlaylistFileState.FAILED;
		}
	}

	// Builds a playlist with the id and title given and the tracks of four parallel arrays: a
	// track's url is filePrefix + file + fileSuffix and its title titlePrefix + title + titleSuffix.
	public static class PlaylistExpander extends Playlist {
		/**
		 * This state, not the outer class's, decides toPlaylist, and cancel may set it from
		 * another thread.
		 */
		private volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.PENDING;

		/**
		 * The prefixes and suffixes stay empty unless set before expand. For example, filePrefix
		 * "a/", file "01" and fileSuffix ".mp3" give the url "a/01.mp3", and titlePrefix "Part "
		 * with title "One" gives "Part One".
		 */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		// Arrays of unequal lengths build no playlist.
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistFile.PlaylistFileState.RUNNING;
			if(titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
				state = PlaylistFile.PlaylistFileState.FAILED;
				return this;
			}
			// A cancel mid-loop keeps the tracks added so far, but state stays CANCELLED, so
			// toPlaylist returns null.
			for(int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(titlePrefix + titles[i] + titleSuffix, filePrefix + files[i] + fileSuffix, descriptions[i], trackTypes[i]));
			}
			if(!isCancelled()) state = PlaylistFile.PlaylistFileState.DONE;
			return this;
		}

		public Playlist toPlaylist() {
			// Returns this object itself, and only once expand has completed.
			return state == PlaylistFile.PlaylistFileState.DONE ? this : null;
		}

		public void cancel() {
			state = PlaylistFile.PlaylistFileState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.PlaylistFileState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.PlaylistFileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.PlaylistFileState.CANCELLED;
		}
	}
}
