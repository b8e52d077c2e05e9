/*
 * Static helpers for activities and views: one shows or hides the action bar when there is one,
 * one starts SettingsActivity with the extras it reads, and one hides the soft keyboard for a
 * view's window.
 */
package com.brivirel.incalib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers for activities and views.
 */
public final class iFunc
{
    private iFunc()
    {
    }

    public static void ActionBarShow(Activity activity, boolean visible)
    {
        ActionBar actionBar = activity.getActionBar();
        // An activity without an action bar gets null here, and the call then does nothing.
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Starts SettingsActivity for a result, editing the preferences file prefsName with the
     * preference screen prefsXml.
     */
    public static void ShowSettings(Activity activity, int requestCode, String title, String prefsName, int prefsXml)
    {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra(SettingsActivity.EXTRA_TITLE, title);
        intent.putExtra(SettingsActivity.EXTRA_PREFS_NAME, prefsName);
        intent.putExtra(SettingsActivity.EXTRA_PREFS_XML, prefsXml);
        // Started for a result, so the caller's onActivityResult receives requestCode when the
        // settings screen closes, a point where changed settings can be applied.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void hideSoftKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
