/*
 * An ExpandableListView with overscroll turned off that reports an estimated vertical scroll
 * offset to an optional OnScrollCallBack each time onScrollChanged fires. Its OnScrollListener
 * methods have empty bodies, and HeaderViewCallBack declares no methods; the object passed to
 * setHeaadViewCallBack is only stored in a public field.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

public class StrechCoverListView extends ExpandableListView implements AbsListView.OnScrollListener {
    public HeaderViewCallBack headerViewCallBack;
    Context context;

    public interface HeaderViewCallBack {


    }

    public StrechCoverListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StrechCoverListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


    }

    public void setHeaadViewCallBack(HeaderViewCallBack headerViewCallBack) {
        this.headerViewCallBack = headerViewCallBack;
    }

    private OnScrollCallBack scrollCallBack;

    public interface OnScrollCallBack {
        void onScrolled(int Y);
    }

    public void setOnScrollCallBack(OnScrollCallBack scrollCallBack) {
        this.scrollCallBack = scrollCallBack;
    }

    /**
     * The reported value comes from computeScrollY, not from the t argument.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollCallBack != null) {
            scrollCallBack.onScrolled(computeScrollY());
        }
    }

    // Approximate scroll offset, assuming all rows share the first visible row's height
    private int computeScrollY() {
        // With no visible child the offset is 0. For example, first visible position 3, row height
        // 100 and a child top of -40 give 3 × 100 + 40 = 340.
        View child = getChildAt(0);
        if (child != null) {
            int firstVisiblePosition = getFirstVisiblePosition();
            int childTop = child.getTop();
            int height = child.getHeight();
            return firstVisiblePosition * height + -childTop;
        }
        return 0;
    }
}
