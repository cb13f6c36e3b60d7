package comk.kapurajaib.dangdut.happyasmara;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Override of the standard Android grid layout manager class that automatically calculates the
 * optimal number of columns to lay out the RecyclerView in.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Uses a reference width and the width of the {@link RecyclerView}
     * to determine how many columns the {@link RecyclerView} should have.
     * @param initialSpanCount Initial span count to start with.
     * @return The optimal number of columns, using this number as a guide.
     */
    protected final int calculateSpanCount(final int initialSpanCount) {
        int resultSpanCount = initialSpanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // A width of 0 means the view has not been measured yet. The current span count is
            // kept and recalculated once the layout listener fires.
            if (recyclerView.getWidth() == 0) {
                // Need a layout pass to complete before we can get dimensions
                recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                if (ScreenUtils.useAdaptiveColumns(context)) {
                    final int printableWidth = recyclerView.getWidth();
                    final int purposedWidth = ScreenUtils.getReferenceWidth(context) / initialSpanCount;
                    int previousDiff = Integer.MAX_VALUE;
                    int bestSpanCount = initialSpanCount;
                    int bestDiff = Integer.MAX_VALUE;
                    int diff, proposedSpanCount, step = 0;
                    // Try up to 9 span counts, starting at the initial one
                    while (step < 9) {
                        proposedSpanCount = initialSpanCount + step;
                        diff = Math.abs((printableWidth / proposedSpanCount) - purposedWidth);
                        if (diff < bestDiff) {
                            // The smallest difference so far
                            bestDiff = diff;
                            bestSpanCount = proposedSpanCount;
                        } else if (diff > previousDiff) {
                            // The difference has started growing again, so the best
                            // span count has been found.
                            break;
                        }
                        step++;
                        previousDiff = diff;
                    }
                    resultSpanCount = bestSpanCount;
                }
            }
        }
        return resultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Calculate span count based on the dimensions of the view
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Sets the span count of the grid and remembers it as the starting point for
     * later recalculations of the number of columns.
     * @param spanCount The span count of the grid.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A class used as a callback when the {@link RecyclerView} lays itself out.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        // The recycler view in this instance of the listener
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so the setSpanCount call below, which
                // triggers a new layout, does not run it again.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The computed count is set past this class's setSpanCount, so that the given count
            // stays the start of every later calculation.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
