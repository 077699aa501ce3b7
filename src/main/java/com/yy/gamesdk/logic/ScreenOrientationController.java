/*
 * Applies the game's configured screen orientation to an activity. In fixed mode it is set once in
 * the constructor. In SENSOR mode a listener snaps the activity to portrait or landscape as the
 * device rotates. enable and disable toggle that listener and do nothing in fixed mode.
 */
package com.yy.gamesdk.logic;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

public class ScreenOrientationController {
    /**
     * Stays null unless the configured orientation is SENSOR.
     */
    private OrientationEventListener mOrientationListener;

    public ScreenOrientationController(final Activity activity) {
        if (GameInfoManager.getInstance().getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            mOrientationListener = new OrientationEventListener(activity) {

                @Override
                public void onOrientationChanged(int rotation) {
                    // 0 to 30 or 330 and above forces portrait, and 230 to 310 forces landscape;
                    // other angles, including the unknown value -1, leave the request unchanged.
                    // Example: 300 gives landscape, 90 changes nothing.
                    if (((rotation >= 0) && (rotation <= 30))
                            || (rotation >= 330)) {
                        // portrait
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (((rotation >= 230) && (rotation <= 310))) {
                        // landscape
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            };

            // Listening starts here, so no enable call is needed after construction.
            mOrientationListener.enable();

        } else {
            activity.setRequestedOrientation(GameInfoManager.getInstance()
                    .getScreenOrientation());
        }
    }

    public void enable() {
        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }
    }

    public void disable() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }
}
