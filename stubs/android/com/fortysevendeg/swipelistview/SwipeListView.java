// Stand-in for the fortysevendeg SwipeListView (the real library cannot be had here): a ListView
// whose rows are FrameLayouts with the "back" as first child and the "front" as last child. A
// horizontal swipe on a row slides its front aside so the back shows; a swipe back, or a touch on
// another row or on empty list space, closes it again.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;
    public static final int SWIPE_ACTION_REVEAL = 0;
    public static final int SWIPE_ACTION_NONE = 3;

    private int swipeMode = SWIPE_MODE_BOTH;
    private int swipeActionLeft = SWIPE_ACTION_REVEAL;
    private int swipeActionRight = SWIPE_ACTION_REVEAL;
    private int offsetLeft;
    private long animationTime;
    private boolean swipeOpenOnLongPress;

    private final int touchSlop;
    private float downX, downY;
    private View touchedRow;
    private boolean swiping, scrolling, longPressOpened;
    private View openRow;
    private boolean openRowToLeft;
    private final Runnable longPressOpen = new Runnable() {
        @Override
        public void run() {
            if (touchedRow != null && touchedRow != openRow && (canOpen(true) || canOpen(false))) {
                open(touchedRow, canOpen(true));
                longPressOpened = true;
                cancelListTouch();
            }
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // A recycled row will show other data, so it comes back closed.
                if (view == openRow) {
                    openRow = null;
                }
                slide(view, 0, false);
            }
        });
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setSwipeActionLeft(int swipeActionLeft) {
        this.swipeActionLeft = swipeActionLeft;
    }

    public void setSwipeActionRight(int swipeActionRight) {
        this.swipeActionRight = swipeActionRight;
    }

    /** Pixels of an open row's front that stay visible, on whichever side it slid to. */
    public void setOffsetLeft(int offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
        this.swipeOpenOnLongPress = swipeOpenOnLongPress;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onTouchEvent(ev);
    }

    // Sees each gesture by either path (a row's child holds the touch, or the list itself); a down
    // may come by both, so its handling can repeat. True while the gesture is a swipe.
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(longPressOpen);
                downX = ev.getX();
                downY = ev.getY();
                swiping = scrolling = longPressOpened = false;
                int position = pointToPosition((int) downX, (int) downY);
                touchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                if (openRow != null && openRow != touchedRow) {
                    closeOpenedRow(true);
                }
                if (swipeOpenOnLongPress && touchedRow != null) {
                    postDelayed(longPressOpen, ViewConfiguration.getLongPressTimeout());
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (swiping || longPressOpened || scrolling || touchedRow == null) {
                    return swiping || longPressOpened;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
                    scrolling = true;
                    removeCallbacks(longPressOpen);
                    return false;
                }
                // Past the slop and mostly sideways: a swipe, even in a direction that opens nothing.
                if (swipeMode != SWIPE_MODE_NONE && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    removeCallbacks(longPressOpen);
                    cancelListTouch();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressOpen);
                boolean consumed = swiping || longPressOpened;
                float endDx = ev.getX() - downX;
                if (swiping && ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(endDx) > touchSlop) {
                    if (touchedRow == openRow && (endDx < 0) != openRowToLeft) {
                        closeOpenedRow(true);
                    } else if (touchedRow != openRow && canOpen(endDx < 0)) {
                        open(touchedRow, endDx < 0);
                    }
                }
                swiping = longPressOpened = false;
                return consumed;
        }
        return swiping || longPressOpened;
    }

    private boolean canOpen(boolean toLeft) {
        if (toLeft) {
            return (swipeMode == SWIPE_MODE_BOTH || swipeMode == SWIPE_MODE_LEFT) && swipeActionLeft == SWIPE_ACTION_REVEAL;
        }
        return (swipeMode == SWIPE_MODE_BOTH || swipeMode == SWIPE_MODE_RIGHT) && swipeActionRight == SWIPE_ACTION_REVEAL;
    }

    /** Ends the list's own handling of the gesture: pressed state, pending click or long press. */
    private void cancelListTouch() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void open(View row, boolean toLeft) {
        float distance = Math.max(0, frontOf(row).getWidth() - offsetLeft);
        openRow = row;
        openRowToLeft = toLeft;
        slide(row, toLeft ? -distance : distance, true);
    }

    private void closeOpenedRow(boolean animate) {
        if (openRow != null) {
            slide(openRow, 0, animate);
            openRow = null;
        }
    }

    private void slide(View row, float translationX, boolean animate) {
        View front = frontOf(row);
        front.animate().cancel();
        if (animate && animationTime > 0) {
            front.animate().translationX(translationX).setDuration(animationTime);
        } else {
            front.setTranslationX(translationX);
        }
    }

    private static View frontOf(View row) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0) {
            return ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
        }
        return row;
    }
}
