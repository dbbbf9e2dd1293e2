package com.valdelio.lgurayolaofln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extension of {@link GridLayoutManager} that determines how many columns it should contain based on screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak reference to the {@link RecyclerView} this layout manager is attached to.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The most recently set span count, used as the starting point for calculations.
     */
    protected int spanCount;

    /**
     * Constructor with default vertical orientation and not reversed.
     * @param context  Current context, will be used to access resources.
     * @param spanCount  The size of the span.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        // The GridLayoutManager constructor calls setSpanCount, which this class overrides, so the
        // spanCount field is set here too.
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The starting point is the last value given to setSpanCount. After a first calculation,
        // that is the computed count, not the constructor's.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With an empty reference, calculateSpanCount returns its input unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * {@inheritDoc}
     * <p>Also records the span count, which is used as the starting point when the span count is
     * calculated dynamically.</p>
     * @param spanCount  the size of each span
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept in sync because calculations start from this field.
        this.spanCount = spanCount;
    }

    /**
     * Calculates the span count based on screen dimension.
     * @param spanCount  The span count which acts as a starting point for calculations.
     * @return Calculated span count.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // This view is not attached to window -- cannot calculate
            return spanCount;
        }

        // Before layout the width is 0, so the calculation is deferred to a one-shot layout
        // listener.
        if (recyclerView.getWidth() == 0) {
            // The recycler view has not yet been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount; // Temporary
        }

        Context context = recyclerView.getContext();
        if (!DisplayUtils.useDynamicColumns(context)) {
            // Dynamic columns are not used: keep the requested span count
            return spanCount;
        }

        // Depending on the column width we want, estimate the max column we could fit in row.
        final int viewWidth = recyclerView.getWidth();
        // spanCount is at least 1, as GridLayoutManager requires. For example, a 1080 px screen
        // with spanCount 2 gives a desired width of 540.
        final int desiredColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;

        int error;
        int lastError = Integer.MAX_VALUE;
        int bestSpanCount = spanCount;
        int minError = Integer.MAX_VALUE;

        int i = 0;
        // Tries spanCount through spanCount + 8, never fewer columns than the start. For example,
        // with viewWidth 1000 and desired 540, 2 gives 500 (error 40) and 3 gives 333 (error 207),
        // so the loop stops and returns 2.
        while (i < 9) {
            int estimatedSpanCount = spanCount + i;
            int estimatedColumnWidth = viewWidth / estimatedSpanCount;

            error = Math.abs(estimatedColumnWidth - desiredColumnWidth);
            // The comparison is strict, so a tie keeps the smaller span count. Equal errors do not
            // stop the loop.
            if (error < minError) {
                // Since the curve is mostly V-shaped, it makes sense to assume that when the error gets bigger,
                // it will no longer become smaller again.
                minError = error;
                bestSpanCount = estimatedSpanCount;
            } else if (error > lastError) {
                //reached min
                break;
            }

            lastError = error;
            i++;
        }
        return bestSpanCount;
    }

    /**
     * A {@link ViewTreeObserver.OnGlobalLayoutListener} which will set up the number of span count on first layout.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Listener should only be called once
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16. Older versions use the
                // earlier name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recalculate the span count now that the view has been laid out
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // This reads the outer manager's spanCount field. The cast requires that the view's
            // layout manager is still a GridLayoutManager.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
