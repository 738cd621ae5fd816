/*
 * Lays the adapter's pages side by side, each as wide as the pager, and shows one by scrolling to
 * currentItem times the width. setAdapter creates every page at once and keeps the returned
 * objects in pages, which getPageView matches to children through isViewFromObject. A sideways
 * move past the touch slop becomes a drag that scrolls directly. Release snaps to a page through
 * the Scroller, whose steps computeScroll applies each frame.
 */
package app.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontal pager: the adapter's pages lie side by side, one page fills the view, and a swipe or
 * fling moves to the next or previous page.
 */
public class PagerView extends ViewGroup {

    public interface PageChangeListener {
        void onPageSelected(int position);
    }

    private PagerAdapterBase adapter;
    private PageChangeListener pageChangeListener;
    // the object instantiateItem returned, per position
    private final ArrayList<Object> pages = new ArrayList<Object>();
    /**
     * Index of the shown page; selectPage keeps it between 0 and the last page, and it is 0 when
     * there are no pages.
     */
    private int currentItem = 0;

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging = false;

    public PagerView(Context context) {
        this(context, null);
    }

    public PagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /** Adds every page of the adapter and shows the first one. */
    public void setAdapter(PagerAdapterBase adapter) {
        // The old adapter destroys its pages by position, over the count it instantiated, before
        // the list is cleared.
        if (this.adapter != null) {
            for (int i = 0; i < pages.size(); i++) {
                this.adapter.destroyItem(this, i);
            }
        }
        pages.clear();
        this.adapter = adapter;
        currentItem = 0;
        // Stops any snap in progress so it cannot scroll the new pages away from the first.
        scroller.forceFinished(true);
        scrollTo(0, 0);
        if (adapter != null) {
            // Every page is created up front; no addView happens here, so instantiateItem must add
            // the page's view as a child.
            for (int i = 0; i < adapter.getCount(); i++) {
                pages.add(adapter.instantiateItem(this, i));
            }
        }
        requestLayout();
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /** Jumps to the given page without animation. */
    public void setCurrentItem(int item) {
        scroller.forceFinished(true);
        selectPage(item);
        // Uses the clamped index; before the first layout the width is 0, so this scrolls to 0 and
        // onLayout later scrolls to the page.
        scrollTo(currentItem * getWidth(), 0);
    }

    private View getPageView(int position) {
        Object page = pages.get(position);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, page)) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // every page is as wide as the pager; with a fixed pager height, as high as well
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // With a fixed height, children get that exact height; otherwise they wrap their content,
        // limited to the given size when the mode is AT_MOST.
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? heightMeasureSpec
                : getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < pages.size(); i++) {
            View child = getPageView(i);
            if (child != null && child.getVisibility() != GONE) {
                // Page i spans i*width to (i+1)*width; with a width of 400, page 2 lies at 800 to
                // 1200.
                child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
            }
        }
        if (!dragging && scroller.isFinished()) {
            scrollTo(currentItem * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracker is reset on each down and fed every event here, before interception, so the
        // velocity covers the whole gesture even while a child handled its start.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the gesture from the child, and the rest of it goes to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || pages.isEmpty()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfMoved(ev);
                }
                if (dragging) {
                    // Moving the finger left raises the scroll; the result is kept between 0 and
                    // the last page's offset, for example 0 to 800 for three pages 400 wide.
                    int maxScroll = (pages.size() - 1) * getWidth();
                    int x = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    int page;
                    // A fast release moves one page in the fling's direction from currentItem; a
                    // slow one settles on the page nearest the scroll position.
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // a fling to the left moves to the next page
                        page = velocity < 0 ? currentItem + 1 : currentItem - 1;
                    } else {
                        // For example, a width of 400 and a scroll of 620 give round(1.55), which
                        // is page 2; Math.max keeps a zero width from dividing by zero.
                        page = Math.round(getScrollX() / (float) Math.max(1, getWidth()));
                    }
                    snapToPage(page);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    snapToPage(Math.round(getScrollX() / (float) Math.max(1, getWidth())));
                }
                dragging = false;
                return true;
        }
        return true;
    }

    private void startDragIfMoved(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // Only a mostly horizontal move past the slop starts a drag, so vertical scrolls are left
        // to children and ancestors.
        if (dx > touchSlop && dx > dy) {
            dragging = true;
            // Restarting from here keeps the first drag step from jumping by the slop distance.
            lastX = ev.getX();
            scroller.forceFinished(true);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void snapToPage(int page) {
        selectPage(page);
        // selectPage clamps the target first, so a fling past the first or last page snaps back to
        // that page over 250 ms.
        int dx = currentItem * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, 250);
        postInvalidateOnAnimation();
    }

    /** Clamps the page and tells the listener when it changed. */
    private void selectPage(int page) {
        int last = Math.max(0, pages.size() - 1);
        page = Math.max(0, Math.min(last, page));
        if (page != currentItem) {
            currentItem = page;
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(page);
            }
        }
    }
}
