/*
 * Attaches a global-layout listener to the first child of the activity's content frame. The
 * listener keeps the instance alive, so assistActivity needs no returned handle. Each pass
 * measures the window's visible frame and rewrites the child's layout height only when it changed
 * since the last pass, which stops requestLayout from triggering itself forever.
 */
package com.yy.gamesdk.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

// Keeps an activity's content above the soft keyboard: on each layout change the content view takes
// the height of the visible frame.
public class ActivityResizeForInput {
    private final View mContent;
    private int mUsableHeight;

    public static void assistActivity(Activity activity) {
        new ActivityResizeForInput(activity);
    }

    /**
     * Must run after setContentView, since it reads the content frame's first child.
     */
    private ActivityResizeForInput(Activity activity) {
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        mContent = frame.getChildAt(0);
        mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        });
    }

    private void resize() {
        Rect visible = new Rect();
        mContent.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        if (usableHeight != mUsableHeight) {
            mContent.getLayoutParams().height = usableHeight;
            mContent.requestLayout();
            mUsableHeight = usableHeight;
        }
    }
}
