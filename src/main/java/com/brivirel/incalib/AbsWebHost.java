/*
 * Shows a page in a WebView and swaps in an error message and a retry button when the load fails.
 * In onAttach the fragment takes its activity as both context and listener of type L. It then
 * inflates the layout set with setRootLayoutId after the subclass fills in the view ids, and wires
 * the WebView, the error message and the button. A WebViewClient keeps a flag for the current
 * load: onPageStarted clears it, onReceivedError sets it and shows the error views, and
 * onPageFinished shows the WebView only when no error was recorded. The retry button and refresh
 * both load the URL the listener returns.
 */
package com.brivirel.incalib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Fragment around a WebView that shows the page at the activity's URL. When the page can't be
 * loaded, an error message and a retry button take the WebView's place. The fragment is the
 * page's JavaScript interface.
 */
public abstract class AbsWebHost<A extends Activity, L extends MinimumWebHostCallbacks<?, ?>> extends Fragment
        implements View.OnClickListener
{
    /** The name the page calls the fragment's @JavascriptInterface methods under. */
    public static final String JAVASCRIPT_INTERFACE = "Android";

    private int mRootLayoutId;
    protected View root;
    protected WebView wv;
    protected Activity fragmentActivity;
    protected Context appContext;
    protected L mListener;
    protected int webViewID;
    protected int errorButtonID;
    protected int errorMessageID;
    protected boolean fixedUrl;
    protected int htmlID;

    private View mErrorButton;
    private TextView mErrorMessage;
    private boolean mLoadError;

    protected abstract void setInterfaceVariables();

    public void setRootLayoutId(int id)
    {
        mRootLayoutId = id;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // These casts throw ClassCastException unless the context is an Activity that implements
        // MinimumWebHostCallbacks, which is L's erasure.
        fragmentActivity = (Activity) context;
        appContext = context.getApplicationContext();
        mListener = (L) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate and duringCreateView both use the ids the subclass sets, so this runs first.
        setInterfaceVariables();
        root = inflater.inflate(mRootLayoutId, container, false);
        duringCreateView(root);
        return root;
    }

    public void duringCreateView(View rootView)
    {
        wv = rootView.findViewById(webViewID);
        mErrorMessage = rootView.findViewById(errorMessageID);
        mErrorButton = rootView.findViewById(errorButtonID);
        mErrorButton.setOnClickListener(this);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(this, JAVASCRIPT_INTERFACE);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Clearing the flag on each start lets a retry that succeeds show the page again.
                mLoadError = false;
            }

            // Called for errors of the main page only.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                mLoadError = true;
                mErrorMessage.setText(description);
                showPage(false);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // onPageFinished also fires after a failed load; this check keeps the error views
                // showing then.
                if (!mLoadError) {
                    showPage(true);
                }
            }
        });
    }

    private void showPage(boolean loaded)
    {
        wv.setVisibility(loaded ? View.VISIBLE : View.GONE);
        mErrorMessage.setVisibility(loaded ? View.GONE : View.VISIBLE);
        mErrorButton.setVisibility(loaded ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        // Only the retry button is handled; any other click does nothing.
        if (v.getId() == errorButtonID) {
            refresh();
        }
    }

    public void refresh()
    {
        // The URL is asked of the listener on each call, so a URL the activity has changed is
        // picked up.
        wv.loadUrl(mListener.getUrl());
    }
}
