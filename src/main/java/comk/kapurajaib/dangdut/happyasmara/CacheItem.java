package comk.kapurajaib.dangdut.happyasmara;

/**
 * One entry of the audio cache: where the download of a URI goes and how far it has come.
 */
public class CacheItem {
	/**
	 * Strings start empty rather than null.
	 */
	public String path = "";
	public String name = "";
	public CacheItemState status = CacheItemState.READY;
	public int progress;
	public boolean downloaded;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * A field-by-field copy. Strings and the enum are immutable, so the copy shares no mutable
	 * state with this item.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.path = path;
		item.name = name;
		item.status = status;
		item.progress = progress;
		item.downloaded = downloaded;
		return item;
	}
}
