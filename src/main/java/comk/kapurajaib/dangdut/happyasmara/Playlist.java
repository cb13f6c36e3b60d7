package comk.kapurajaib.dangdut.happyasmara;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. PlaylistLoader keeps it as JSON in an app-private file;
 * PlaylistExpander builds it from string arrays.
 */
public class Playlist {
	/**
	 * id, name and the track list object are fixed; the other metadata starts empty and may be
	 * changed.
	 */
	public final String id;
	public final String name;
	public String description = "";
	public String author = "";
	public String artwork = "";
	public String category = "";
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Shared by PlaylistLoader and PlaylistExpander to track one run each.
	 */
	private enum State { PENDING, RUNNING, DONE, FAILED }

	/**
	 * Reads a playlist from its file (open, then read) or writes one to it. Every failure is
	 * thrown; a cancelled read or write leaves off and keeps the file as it was.
	 */
	public static class PlaylistLoader {
		public enum CancelMode { NONE, CANCEL }

		/**
		 * Volatile, so a cancel set on another thread is seen by the thread that is reading or
		 * writing.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the playlist that was opened or written was saved, in milliseconds. */
		public long timestamp;

		private final Playlist playlist;
		private Playlist opened;
		private volatile State state = State.PENDING;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException When there is no such file.
		 * @throws IOException When the file cannot be read or holds no playlist.
		 */
		public void open(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The cancel is checked before each read. A cancelled open returns with the state
				// still RUNNING and opened unchanged.
				for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, count);
				}
				if (isCancelled()) return;
				// The bytes are collected first and decoded once, so a multi-byte UTF-8 character
				// split between two reads stays whole.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// Every key is required; a missing key throws JSONException, which is rethrown as
				// an IOException.
				timestamp = json.getLong("timestamp");
				opened = new Playlist(json.getString("id"), json.getString("name"));
				opened.description = json.getString("description");
				opened.author = json.getString("author");
				opened.artwork = json.getString("artwork");
				opened.category = json.getString("category");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					opened.tracks.add(new AudioItem(track.getString("title"), track.getString("description"), track.getString("location"), track.getString("type")));
				}
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(filename + " holds no playlist", e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/**
		 * @return The playlist that open read.
		 */
		public Playlist read(Context context) {
			// Null until an open completes; the context is not used.
			return opened;
		}

		/**
		 * Writes the playlist, with the time of saving, to a partial file that replaces the file
		 * named only when the write is complete.
		 */
		public void write(Context context, String filename) throws IOException {
			state = State.RUNNING;
			// The file lies in the directory that openFileInput reads, so open finds what write
			// wrote.
			File file = context.getFileStreamPath(filename);
			File partialFile = new File(file.getPath() + ".part");
			try {
				// Taken before serializing, so this field and the saved timestamp agree.
				timestamp = System.currentTimeMillis();
				JSONArray tracks = new JSONArray();
				// write needs a loader built with a playlist.
				for (AudioItem track : playlist.tracks) {
					tracks.put(new JSONObject()
						.put("title", track.title)
						.put("description", track.description)
						.put("location", track.location)
						.put("type", track.type));
				}
				String text = new JSONObject()
					.put("id", playlist.id)
					.put("name", playlist.name)
					.put("description", playlist.description)
					.put("author", playlist.author)
					.put("artwork", playlist.artwork)
					.put("category", playlist.category)
					.put("timestamp", timestamp)
					.put("tracks", tracks)
					.toString();
				// Writing goes to the partial file, so a failure part-way leaves the old file
				// intact.
				try (OutputStream out = new FileOutputStream(partialFile)) {
					out.write(text.getBytes(StandardCharsets.UTF_8));
				}
				// The cancel is checked only once the whole text is written; a cancelled write
				// discards it and the state still becomes DONE.
				if (isCancelled()) {
					partialFile.delete();
				} else if (!partialFile.renameTo(file)) {
					throw new IOException("Unable to replace " + file);
				}
				state = State.DONE;
			} catch (JSONException | IOException e) {
				partialFile.delete();
				state = State.FAILED;
				// A JSONException is wrapped, so callers only ever see an IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}
	}

	/**
	 * Builds a playlist of the given id and name from arrays of track files, titles, descriptions
	 * and MIME types, with the metadata set on it.
	 */
	public static class PlaylistExpander {
		public String description = "";
		public String author = "";
		public String artwork = "";
		public String category = "";

		private final Playlist playlist;
		/**
		 * Volatile, so cancel from another thread stops a running addTracks loop.
		 */
		private volatile boolean cancelled;
		private volatile State state = State.PENDING;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/**
		 * Adds one track for each file, with the title, description and type at its index; stops
		 * when cancelled.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = State.RUNNING;
			// titles, descriptions and trackTypes need at least files.length entries; extra
			// entries are ignored. Three files take indexes 0 to 2 of each array.
			for (int i = 0; i < files.length && !cancelled; i++) {
				playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
			}
			// The state stays RUNNING until build; a cancelled run still returns this expander.
			return this;
		}

		/**
		 * Metadata is copied at build time, so later changes to the expander's fields don't reach
		 * the playlist. Every call returns the same instance, and a later addTracks adds to it.
		 */
		public Playlist build() {
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			state = State.DONE;
			return playlist;
		}

		/**
		 * Only stops addTracks; build still completes.
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}
	}
}
