/*
 * Starts the activity in reader mode with lookups on port 9100 and checks that MainFragment fills
 * the container, the web view loads the local page on port 8080, and the navigation bar is hidden.
 * It also checks that the action bar is shown or hidden as the system UI visibility changes.
 */
package com.brivirel.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

public class StartTest extends KioskTestBase
{
    @Test
    public void startsFullScreenWithTheFragmentAndItsPage()
    {
        BarcodeActivity activity = start(MODE_READER, 9100);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals("http://127.0.0.1:8080/index.html", shadowOf(webView).getLastLoadedUrl());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The mask isolates the hide-navigation bit, so other flags may be set too.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void theActionBarFollowsTheNavigationBar()
    {
        BarcodeActivity activity = start(MODE_READER, 9100);
        View decor = activity.getWindow().getDecorView();

        decor.dispatchSystemUiVisibilityChanged(0);
        // Runs work posted to the main thread before the shown state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getActionBar().isShowing());
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // No idle comes before this check, so hiding must happen within the dispatch itself.
        assertFalse(activity.getActionBar().isShowing());
    }
}
