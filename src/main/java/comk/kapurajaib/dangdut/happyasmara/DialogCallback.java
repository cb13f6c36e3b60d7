package comk.kapurajaib.dangdut.happyasmara;

/**
 * Receives the info of a track for the track info dialog; null when none could be loaded.
 */
interface DialogCallback {
	/**
	 * The implementations shown clear their fields when info is null.
	 */
	void onInfoLoaded(TrackInfo info);
}
