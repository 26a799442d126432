// Stand-in for the ClickableWebView library (com.ahmadnemati.clickablewebview), which no registry
// serves: a WebView that reports the URL of a tapped image to its OnWebViewClickListener.
package com.ahmadnemati.clickablewebview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ClickableWebView extends WebView {
    public interface OnWebViewClickListener {
        void onClick(String url);
    }

    private OnWebViewClickListener listener;
    private final GestureDetector tapDetector;

    public ClickableWebView(Context context) {
        this(context, null);
    }

    public ClickableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                HitTestResult hit = getHitTestResult();
                int type = hit == null ? HitTestResult.UNKNOWN_TYPE : hit.getType();
                if (listener != null && (type == HitTestResult.IMAGE_TYPE
                        || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    listener.onClick(hit.getExtra());
                }
                return false;
            }
        });
    }

    public void setOnWebViewClickListener(OnWebViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
