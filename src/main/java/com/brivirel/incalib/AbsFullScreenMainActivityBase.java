/*
 * Builds a full-screen activity whose onCreate runs a fixed sequence. The subclass first fills in
 * the resource ids, then the layout is set. The current-session state and the settings are created
 * through the MinimumWebHostCallbacks factory methods, duringCreate runs, and the root fragment is
 * created and placed in the container. The action bar icon comes from iconID, and the system bars
 * are hidden at once while the activity listens for their visibility changes.
 * mVisibilityChangesAllowed is only stored and returned here, for other code to consult.
 */
package com.brivirel.incalib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

/**
 * Full-screen activity that hosts one root fragment in its container. Subclasses name their
 * resources in setInterfaceVariables and create the current state, the settings and the root
 * fragment.
 */
public abstract class AbsFullScreenMainActivityBase<C, S, L, F extends Fragment> extends Activity
        implements View.OnSystemUiVisibilityChangeListener, MinimumWebHostCallbacks<C, S>
{
    protected int contentViewID;
    protected int containerID;
    protected int menuID;
    protected int iconID;
    protected C current;
    protected S settings;
    protected F root;
    private boolean mVisibilityChangesAllowed = true;

    protected abstract void setInterfaceVariables();
    protected abstract void duringCreate(Bundle savedInstanceState);
    protected abstract F createRootFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before setContentView and every later use of the ids, since each id field
        // stays 0 until a subclass sets it.
        setInterfaceVariables();
        setContentView(contentViewID);
        current = createCurrent();
        settings = createSettings();
        // duringCreate runs after current and settings exist and before the root fragment is
        // built, so a subclass can read both there.
        duringCreate(savedInstanceState);
        root = createRootFragment();
        // replace, not add, so the container ends up holding only the new root fragment, whatever
        // it held before.
        getFragmentManager().beginTransaction().replace(containerID, root).commit();
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar; the icon is then skipped.
        if (actionBar != null) {
            actionBar.setIcon(iconID);
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        iFullScreenFunc.setNavVisibility(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(menuID, menu);
        return true;
    }

    @Override
    public S getSettings()
    {
        return settings;
    }

    public boolean areVisibilityChangesAllowed()
    {
        return mVisibilityChangesAllowed;
    }

    public void allowVisibilityChanges(boolean allowed)
    {
        mVisibilityChangesAllowed = allowed;
    }

    /**
     * Subclasses react to the system bars showing or hiding.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility)
    {
    }
}
