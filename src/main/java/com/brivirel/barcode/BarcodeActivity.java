/*
 * Activity built on a library full-screen base. It supplies layout, container, menu and icon ids,
 * creates the root fragment, a current-state object and the shared Settings instance, and acts as
 * the Callbacks host. The settings menu item opens a settings screen under SETTINGS_REQUEST, and
 * when that screen returns, settings are reloaded and pushed to the fragment. It also records
 * whether the MY_PERMISSIONS_CAMERA_INTERNET request was refused.
 */
package com.brivirel.barcode;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.brivirel.incalib.AbsFullScreenMainActivityBase;
import com.brivirel.incalib.CurrentBase;
import com.brivirel.incalib.iFunc;

public class BarcodeActivity extends AbsFullScreenMainActivityBase<CurrentBase,Settings,Callbacks,MainFragment> implements Callbacks
{
    /**
     * Request code that tells onActivityResult the settings screen has returned.
     */
    private static final int SETTINGS_REQUEST = 1;
    /**
     * Set in duringCreate; onOptionsItemSelected relies on it being non-null.
     */
    private Resources res = null;
    /**
     * Only ever set to true here, so once a refusal is seen it stays reported for the life of this
     * activity instance.
     */
    private boolean mDeniedPermission = false;

    @Override
    protected void setInterfaceVariables()
    {
        contentViewID = R.layout.activity_main;
        containerID = R.id.container;
        menuID = R.menu.main;
        iconID = R.mipmap.ic_launcher;
    }

    @Override
    public void ActionBarShow(boolean visible)
    {
        iFunc.ActionBarShow(this,visible);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility)
    {
        super.onSystemUiVisibilityChange(visibility);
        // The action bar shows only while visibility changes are allowed and the navigation bar is
        // not hidden. A visibility value with the SYSTEM_UI_FLAG_HIDE_NAVIGATION bit set hides it.
        ActionBarShow(areVisibilityChangesAllowed() && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
    }

    @Override
    protected void duringCreate(Bundle savedInstanceState)
    {
        res = getResources();
        // Keeps the soft keyboard hidden on this window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected MainFragment createRootFragment()
    {
        return MainFragment.newInstance();
    }

    @Override
    public CurrentBase createCurrent()
    {
        return new CurrentBase(this);
    }

    @Override
    public Settings createSettings()
    {
        return Settings.getInstance(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SETTINGS_REQUEST:
                // Order matters: the settings must be re-read first so the fragment picks up fresh
                // values, and the menu is then rebuilt from them.
                settings.update();
                root.setParameters();
                invalidateOptionsMenu();
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case MainFragment.MY_PERMISSIONS_CAMERA_INTERNET: {
                // Only the first grant result is checked. An empty array, as on a cancelled
                // request, counts as a refusal.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    mDeniedPermission = true;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean DeniedPermission()
    {
        return mDeniedPermission;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        final int id = item.getItemId();

        if (id == R.id.action_settings) {
            final String title = res.getString(R.string.title_activity_settings);
            iFunc.ShowSettings(this,SETTINGS_REQUEST,title, Settings.SETTINGS(), R.xml.pref_inv);
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public String getUrl()
    {
        // Returns null before the root fragment exists.
        return (root != null)?root.getUrl():null;
    }
}
