package ezek.ui.swipelistview;

import com.fortysevendeg.swipelistview.SwipeListView;

/**
 * Swipe settings that ShareTool.swipeListViewReload hands to every SwipeListView: a row swipes
 * left, at once, to reveal the delete button behind it; swiping right and long presses do nothing.
 */
public class SettingsManager {

    private static SettingsManager instance;

    private final int swipeMode = SwipeListView.SWIPE_MODE_LEFT;
    private final int swipeActionLeft = SwipeListView.SWIPE_ACTION_REVEAL;
    private final int swipeActionRight = SwipeListView.SWIPE_ACTION_NONE;
    /**
     * In milliseconds; 0 moves the row's front without animation.
     */
    private final long swipeAnimationTime = 0;
    private final boolean swipeOpenOnLongPress = false;

    private SettingsManager() {
    }

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    public int getSwipeMode() {
        return swipeMode;
    }

    public int getSwipeActionLeft() {
        return swipeActionLeft;
    }

    public int getSwipeActionRight() {
        return swipeActionRight;
    }

    public long getSwipeAnimationTime() {
        return swipeAnimationTime;
    }

    public boolean isSwipeOpenOnLongPress() {
        return swipeOpenOnLongPress;
    }
}
