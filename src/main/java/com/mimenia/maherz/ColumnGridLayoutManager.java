package com.mimenia.maherz;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
    This class adjusts the number of columns of a GridLayoutManager
    so that, on tablets, the column width stays close to the screen
    width divided by the requested column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    //Weak reference to the RecyclerView this LayoutManager is
    //associated with. We keep a weak reference to prevent memory
    //leaks and allow the associated RecyclerView to be cleaned
    //up if it is removed
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    //Current span count
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        // GridLayoutManager's constructor calls the overridden setSpanCount, and that call is what
        // stores the initial columnCount.
        super(context, columnCount);
    }

    //------------------------------------------------------------------------------
    //                          Overridden Methods
    //------------------------------------------------------------------------------

    /*
        Called when this LayoutManager is attached to a RecyclerView
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        //Store a reference to our RecyclerView
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        //Calculate number of columns
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        //Clear the RecyclerView reference
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Only requested counts are stored: computed ones are set through super.setSpanCount, so
        // each recalculation starts from the requested count rather than the last computed one.
        columnCount = count;
    }

    //------------------------------------------------------------------------------
    //                          Calculations
    //------------------------------------------------------------------------------

    /*
        Calculates the number of columns for the given suggested count
     */
    protected final int computeSpanCount(int suggestedCount) {
        //Get the RecyclerView that owns this LayoutManager
        RecyclerView recyclerView = recyclerViewRef.get();

        //If we still don't get a RecyclerView, then the User
        //called this method too early or the View has been
        //detached/cleared
        if (recyclerView == null)
            return suggestedCount;

        //Check to ensure the RecyclerView has a valid width
        //against which to calculate the number of columns
        if (recyclerView.getWidth() == 0) {
            //Width is not known yet, recalculate once laid out
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // The listener holds a strong reference to the list until the next global layout, then
            // removes itself.
            observer.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

            return suggestedCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            int recyclerWidth = recyclerView.getWidth();

            //Desired column width
            int targetWidth = ScreenUtils.getScreenWidth(context) / suggestedCount;

            //Try up to 9 span counts starting at the suggested one and keep
            //the one whose column width is closest to the desired width
            int targetColumnCount = suggestedCount;
            int bestDelta = Integer.MAX_VALUE;
            int prevDelta = bestDelta;
            // Scanning stops once the distance starts growing again. Example: a 1280 wide screen
            // with 4 requested gives a 320 target. A 1600 wide list then gives distances 80, 0 and
            // 54 for 4, 5 and 6 columns, so 5 is chosen. suggestedCount must be at least 1.
            for (int spanCount = suggestedCount; spanCount < suggestedCount + 9; spanCount++) {
                int currWidth = recyclerWidth / spanCount;
                int currDelta = Math.abs(currWidth - targetWidth);
                if (currDelta < bestDelta) {
                    bestDelta = currDelta;
                    targetColumnCount = spanCount;
                } else if (currDelta > prevDelta) {
                    break;
                }
                prevDelta = currDelta;
            }

            return targetColumnCount;
        }

        return suggestedCount;
    }

    //------------------------------------------------------------------------------
    //                          Listeners
    //------------------------------------------------------------------------------

    /*
        Observes any layout change to the given RecyclerView and updates
        the column count
     */
    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            //Unregister ourselves
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // deprecated name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            }

            //Update the span count
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
