/*
 * Drives the activity's web page and video view through Robolectric's shadows, calling their
 * listeners by hand. A load error swaps the web view for an error message and retry button, and
 * retry reloads the page. The page's JavaScript interface starts the video, which takes the full
 * width while the web view shrinks to 1 pixel. The video's completion reverses the swap.
 */
package com.brivirel.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.brivirel.incalib.AbsWebHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class WebPageTest extends KioskTestBase
{
    @Test
    public void aPageErrorShowsTheRetryButtonWhichLoadsThePageAgain()
    {
        BarcodeActivity activity = start(MODE_READER, 9100);
        WebView webView = activity.findViewById(R.id.webView1);
        View errmsg = activity.findViewById(R.id.errmsg);
        View retry = activity.findViewById(R.id.button1);
        ShadowWebView shadow = shadowOf(webView);

        // The error is reported for the last loaded URL, which is the main page.
        shadow.getWebViewClient().onReceivedError(webView, -2, "net::ERR_CONNECTION_REFUSED", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, errmsg.getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Loading and completing about:blank replaces the last loaded URL, so the later check
        // passes only if retry issues a new load of the index page.
        webView.loadUrl("about:blank");
        shadow.performSuccessfulPageLoadClientCallbacks();
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8080/index.html", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void thePageStartsTheVideoAndItsEndBringsThePageBack() throws Exception
    {
        BarcodeActivity activity = start(MODE_READER, 9100);
        WebView webView = activity.findViewById(R.id.webView1);
        VideoView videoView = activity.findViewById(R.id.videoView);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals("http://127.0.0.1:8080/video.mp4", video.getVideoURIString());

        MediaPlayer player = new MediaPlayer();
        // Prepared and rendering-start events are delivered by hand, the second through the
        // listener read from VideoView's private field by reflection.
        video.getOnPreparedListener().onPrepared(player);
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(videoView, "mOnInfoListener");
        info.onInfo(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The object registered under this interface name is the MainFragment itself, so
        // startVideo is called as the page's script would call it.
        MainFragment page = (MainFragment) shadowOf(webView).getJavascriptInterface(AbsWebHost.JAVASCRIPT_INTERFACE);
        page.startVideo();
        // The switch is awaited with Host.idleUntil rather than asserted at once; the hidden web
        // view keeps a width of 1 instead of being removed.
        assertTrue(Host.idleUntil(() -> videoView.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT, 2000));
        assertEquals(1, webView.getLayoutParams().width);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Completion must give the web view its full width back and shrink the video view to 1.
        video.getOnCompletionListener().onCompletion(player);
        assertTrue(Host.idleUntil(() -> webView.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT, 2000));
        assertEquals(1, videoView.getLayoutParams().width);
    }
}
