package comk.kapurajaib.dangdut.happyasmara;

import android.content.Context;

/**
 * Screen settings read from resources, so they can differ by screen size.
 */
final class ScreenUtils {
	private ScreenUtils() {
	}

	static boolean useAdaptiveColumns(Context context) {
		// Read on every call, so the value follows whichever resource qualifiers the given context
		// matches.
		return context.getResources().getBoolean(R.bool.use_adaptive_columns);
	}

	/**
	 * @return The width in pixels that the initial number of columns is meant to fill.
	 */
	static int getReferenceWidth(Context context) {
		// Rounded to whole pixels; a nonzero size never comes out as zero.
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
