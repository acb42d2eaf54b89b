/*
 * Grid layout manager that adjusts its column count to the RecyclerView's width, but only in
 * landscape. It tries the requested count plus up to eight more columns and keeps the count whose
 * column width comes closest to the screen width divided by the requested count. If the view has
 * not been laid out yet, it registers a one-shot global layout listener that repeats the
 * calculation once a width exists.
 */
package com.welnovia.djkopidangdutviralremix;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {



  /**
   * Copy of the value last passed to setSpanCount, used as the starting count for the next
   * calculation.
   */
  protected int spanCount;

  /**
   * A weak reference lets a detached RecyclerView be collected; it starts empty and is cleared
   * again on detach.
   */
  protected WeakReference<RecyclerView> recyclerRef =
      new WeakReference<RecyclerView>(null);



  public ColumnGridLayoutManager(Context context, int spanCount) {

    super(context, spanCount);
  }



  /**
   * Returns the input unchanged when there is no attached view, the width is still 0, or the
   * screen is in portrait.
   */
  protected final int computeSpanCount(int spanCount) {

    RecyclerView recycler = recyclerRef.get();
    if (recycler == null) {
      return spanCount;
    }

    if (recycler.getWidth() == 0) {
      // Layout not yet complete
      // -> set listener
      recycler.getViewTreeObserver()
          .addOnGlobalLayoutListener(new SpanCountListener(recycler));
      return spanCount;
    }

    Context context = recycler.getContext();

    int bestColspan = spanCount;

    if (DisplayUtils.isLandscape(context)) {
      int recyclerWidth_px = recycler.getWidth();
      // Target column width. Example: a landscape screen 1920 px wide and a span count of 3 give
      // 640 px. A 1600 px recycler at 3 columns gives 533 px, a difference of 107; at 4 columns it
      // gives 400 px, a difference of 240, which is larger, so the loop stops and 3 is kept.
      int columnWidth_px = DisplayUtils.getScreenWidth(
          context) / spanCount;
      int minWidthDiff = Integer.MAX_VALUE;
      int prevWidthDiff;
      for (int extraColspan : new int[]{
          0, 1, 2, 3, 4, 5, 6, 7, 8
      }) {
        int testColspan = spanCount + extraColspan;
        prevWidthDiff = minWidthDiff;
        int testColumnWidth = recyclerWidth_px / testColspan;
        int currWidthDiff = Math.abs(testColumnWidth - columnWidth_px);
        if (currWidthDiff < minWidthDiff) {
          bestColspan = testColspan;
          minWidthDiff = currWidthDiff;
        }
        else {
          // Column width falls steadily as columns are added, so once the difference grows, later
          // counts can only be worse.
          if (currWidthDiff > prevWidthDiff) {
            break;
          }
        }
      }
    }

    return bestColspan;
  }



  @Override
  public void onAttachedToWindow(RecyclerView recycler) {

    super.onAttachedToWindow(recycler);

    recyclerRef = new WeakReference<RecyclerView>(recycler);

    // Adjust the span count to the current width
    setSpanCount(computeSpanCount(spanCount));
  }



  @Override
  public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler clearRecycler) {
    super.onDetachedFromWindow(recycler, clearRecycler);
    recyclerRef = new WeakReference<RecyclerView>(null);
  }



  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }



  /**
   * The listener removes itself before recomputing, so each registration runs only once.
   */
  protected final class SpanCountListener
      implements ViewTreeObserver
      .OnGlobalLayoutListener {



    private RecyclerView recyclerView;



    public SpanCountListener(RecyclerView recyclerView_) {

      this.recyclerView = recyclerView_;
    }



    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {

      // Older platform levels only offer the deprecated removal method.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver()
            .removeGlobalOnLayoutListener(this);
      }
      else {
        recyclerView.getViewTreeObserver()
            .removeOnGlobalLayoutListener(this);
      }

      ((GridLayoutManager) recyclerView.getLayoutManager())
          .setSpanCount(computeSpanCount(spanCount));
    }



  }



}
