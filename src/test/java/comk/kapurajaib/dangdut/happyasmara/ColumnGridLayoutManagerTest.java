/*
 * Checks how ColumnGridLayoutManager picks its span count from the RecyclerView's width and the
 * device configuration. Each test attaches a RecyclerView to a Robolectric activity, sets a new
 * manager built with a count of 2, and reads getSpanCount back.
 */
package comk.kapurajaib.dangdut.happyasmara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	/**
	 * A width of zero or less skips the manual layout, so the view keeps a width of 0 until the
	 * main looper runs the window's own layout pass; the height of 100 plays no part in the
	 * checks.
	 */
	private RecyclerView attachedView(int width) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView view = new RecyclerView(activity);
		activity.setContentView(view);
		if (width > 0) {
			view.layout(0, 0, width, 100);
		}
		return view;
	}

	@Test
	@Config(qualifiers = "sw600dp-w1000dp-h800dp-mdpi")
	public void choosesTheSpanCountNearestTheReferenceWidth() {
		// 480px over 2 columns is 240px a column; 1000px / 4 = 250px is the nearest.
		RecyclerView view = attachedView(1000);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
		view.setLayoutManager(manager);
		assertEquals(4, manager.getSpanCount());
		// Attached again, it starts from the given count, not from the last result.
		ViewGroup parent = (ViewGroup) view.getParent();
		// Removing the view and adding it back detaches and reattaches the manager, which makes it
		// work out the count again.
		parent.removeView(view);
		parent.addView(view);
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "sw600dp-w1000dp-h800dp-mdpi")
	public void waitsForTheFirstLayoutWhileTheWidthIsZero() {
		RecyclerView view = attachedView(0);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
		view.setLayoutManager(manager);
		assertEquals(2, manager.getSpanCount());
		// Idling the main looper runs the pending layout, which gives the view the window width:
		// 1000dp at mdpi is 1000px, and the manager then moves from 2 to 4.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1000, view.getWidth());
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1000dp-h500dp-mdpi")
	public void keepsTheGivenCountWithoutAdaptiveColumns() {
		RecyclerView view = attachedView(1000);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
		view.setLayoutManager(manager);
		assertEquals(2, manager.getSpanCount());
	}
}
