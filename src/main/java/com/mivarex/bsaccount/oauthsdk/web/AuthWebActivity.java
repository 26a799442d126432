/*
 * Concrete auth page that puts the base class's WebView full-screen in a RelativeLayout and fills
 * the progress and error hooks. The error hooks do nothing, and the progress hooks act only on
 * mProgressBar.
 */
package com.mivarex.bsaccount.oauthsdk.web;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class AuthWebActivity extends AuthWebActivityBase {
    /**
     * Target of the three progress hooks; each hook checks it for null, so nothing happens while
     * it is unset.
     */
    private ProgressBar mProgressBar;

    /**
     * Left empty, so load and SSL errors reported by the base class change nothing on screen.
     */
    @Override
    protected void onShowErrorUI() {
    }

    @Override
    protected void onHideErrorUI() {
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView is created inside super.onCreate, so it must be fetched after that call.
        WebView webView = super.getWebView();
        ViewGroup.LayoutParams layoutParams;

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(webView, layoutParams);

        // Must come after the WebView is added, since the layout becomes the whole content view.
        setContentView(relativeLayout);
    }

    @Override
    protected void onShowProgress() {
        if (mProgressBar != null){
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onHideProgress() {
        if (mProgressBar != null){
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onUpdateProgress(int newProgress) {
        if (mProgressBar != null){
            mProgressBar.setProgress(newProgress);
        }
    }
}
