package comk.kapurajaib.dangdut.happyasmara;

/**
 * What a track's ID3 tag tells of it; a field the tag lacks stays empty.
 */
public class TrackInfo {
	/**
	 * Fields start empty, not null, so a frame missing from the tag needs no null check.
	 */
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public String genre = "";
}
