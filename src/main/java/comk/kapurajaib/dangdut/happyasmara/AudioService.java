package comk.kapurajaib.dangdut.happyasmara;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the playlist managers tell the audio side: the last playlist read fresh under each id,
 * dropped again once that playlist is expanded.
 */
public final class AudioService {
	/**
	 * ConcurrentHashMap rejects null, so a playlist with a null id makes put and remove throw, and
	 * so does getLoadedPlaylist(null).
	 */
	private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylists.put(playlist.id, playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		loadedPlaylists.remove(playlist.id);
	}

	static Playlist getLoadedPlaylist(String id) {
		return loadedPlaylists.get(id);
	}
}
