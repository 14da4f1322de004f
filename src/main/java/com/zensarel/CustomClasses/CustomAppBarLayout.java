/*
 * An AppBarLayout that listens to its own vertical offset and reduces it to one of three states:
 * EXPANDED, COLLAPSED or IDLE. It tells a single registered listener only when that state differs
 * from the last one. It registers itself as the offset listener when attached to a window, and it
 * requires a CoordinatorLayout as its direct parent.
 */
package com.zensarel.CustomClasses;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class CustomAppBarLayout extends AppBarLayout implements AppBarLayout.OnOffsetChangedListener {

    public static final int COLLAPSED = 0;
    public static final int EXPANDED = 1;
    public static final int IDLE = 2;

    /**
     * Starts at -1, which matches none of the three constants, so the first offset event is
     * reported to a listener whatever the state. getState returns -1 until that event arrives.
     */
    private int state = -1;

    private OnStateChangeListener onStateChangeListener;

    public CustomAppBarLayout(Context context) {
        super(context);
    }

    public CustomAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Both the layout params and the parent must be CoordinatorLayout types; otherwise
        // attaching throws.
        if (!(getLayoutParams() instanceof CoordinatorLayout.LayoutParams)
                || !(getParent() instanceof CoordinatorLayout))
            throw new IllegalStateException(
                    "MyAppBarLayout must be a direct child of CoordinatorLayout.");

        addOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 means fully expanded. Offsets grow negative as the bar scrolls away. With
        // a total scroll range of 200, an offset of -200 gives COLLAPSED and -50 gives IDLE.
        if (verticalOffset == 0) {
            if(onStateChangeListener!=null && state !=EXPANDED)
                onStateChangeListener.onStateChange(EXPANDED);
            // The state is stored even when no listener is set, so a listener added later hears
            // only the next change.
            state = EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if(onStateChangeListener!=null && state != COLLAPSED)
                onStateChangeListener.onStateChange(COLLAPSED);
            state = COLLAPSED;
        } else {
            if(onStateChangeListener!=null && state != IDLE)
                onStateChangeListener.onStateChange(IDLE);
            state = IDLE;
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public interface OnStateChangeListener {
        void onStateChange(int toolbarChange);
    }

    public int getState() {
        return state;
    }
}
