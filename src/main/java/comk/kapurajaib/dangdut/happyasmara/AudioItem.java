package comk.kapurajaib.dangdut.happyasmara;

/**
 * One track of a playlist: its title and description, where its audio lies and its MIME type.
 */
public class AudioItem {
	/**
	 * All four fields are final, so an item never changes after it is built.
	 */
	public final String title;
	public final String description;
	public final String location;
	public final String type;

	public AudioItem(String title, String description, String location, String type) {
		this.title = title;
		this.description = description;
		this.location = location;
		this.type = type;
	}
}
