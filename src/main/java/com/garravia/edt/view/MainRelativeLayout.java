/*
 * A RelativeLayout that checks every touch passing to its children and calls
 * MainActivity.onFourFingers while four or more pointers are down.
 */
package com.garravia.edt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.garravia.edt.MainActivity;

public class MainRelativeLayout extends RelativeLayout {
    private MainActivity activity;

    public MainRelativeLayout(Context context) {
        this(context, null);
    }

    public MainRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // setActivity must be called before the first touch arrives.
        if (event.getPointerCount() >= 4)
            activity.onFourFingers();

        // Returning false leaves every event to the children; onFourFingers runs again on each
        // event of the gesture.
        return false;
    }
}
