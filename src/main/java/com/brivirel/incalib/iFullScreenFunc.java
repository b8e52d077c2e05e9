package com.brivirel.incalib;

import android.app.Activity;
import android.view.View;

/**
 * Full-screen helpers.
 */
public final class iFullScreenFunc
{
    private iFullScreenFunc()
    {
    }

    /**
     * Shows the navigation and status bars, or hides both.
     */
    public static void setNavVisibility(Activity activity, boolean visible)
    {
        int flags = visible ? 0 : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
