/*
 * Serves as the base class for the SDK's own screens. Each instance creates its orientation
 * controller in onCreate, enables it in onResume and disables it in onPause, and reports the same
 * two lifecycle points to Report. The id helpers resolve names at run time, so a screen works with
 * whatever resources are merged into the host app.
 */
package com.yy.gamesdk.act;

import android.app.Activity;
import android.os.Bundle;

import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.ScreenOrientationController;

// Base of the SDK screens: looks resources up by name in the app's package, and follows the game's
// screen orientation.
public class ResActivity extends Activity {
    private ScreenOrientationController mOrientationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrientationController = new ScreenOrientationController(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mOrientationController.enable();
        Report.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOrientationController.disable();
        Report.onPause(this);
    }

    public int getLayoutID(String name) {
        return getResourceID(name, "layout");
    }

    public int getViewID(String name) {
        return getResourceID(name, "id");
    }

    public int getStringID(String name) {
        return getResourceID(name, "string");
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
     * rather than an exception.
     */
    private int getResourceID(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
