/*
 * Configures a WebView at construction and routes its WebViewClient and WebChromeClient events
 * into one replaceable callback, so a holder can react to loading, errors, titles, new windows and
 * links without subclassing the clients. With no callback set, links load in place and new windows
 * are refused. Full-screen custom views go to a separate listener and are dismissed at once when
 * none is set. Location prompts go to the context, or are denied.
 */
package com.allalin.pageslibrary.views.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView of the reader: scripts, storage and pop-up windows on, and every page event passed to
 * one callback. Full-screen video goes to a CustomViewListener, and location requests to the
 * context when it is a TWXGeoPermissionListener.
 */
public class TWXWebView extends WebView {

    public interface TWXCallbackWebView {
        void onStartLoading();

        void onFinishedLoading();

        void onError(String error);

        void onReceivedTitle(String title);

        /**
         * Returning true means the callback creates the new window and sends resultMsg with it;
         * returning false refuses the window.
         */
        boolean onCreateWindow(WebView view, Message resultMsg);

        void onCloseWindow();

        /**
         * Returning true keeps the web view from loading the url; returning false lets it load.
         */
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    /**
     * A callback that ignores every event and lets the web view load each url itself: extend it
     * and override only what is needed.
     */
    public static class TWXCallbackWebViewImpl implements TWXCallbackWebView {
        @Override
        public void onStartLoading() {
        }

        @Override
        public void onFinishedLoading() {
        }

        @Override
        public void onError(String error) {
        }

        @Override
        public void onReceivedTitle(String title) {
        }

        @Override
        public boolean onCreateWindow(WebView view, Message resultMsg) {
            // Refuses the new window, so a link that opens one opens nothing here.
            return false;
        }

        @Override
        public void onCloseWindow() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * Receives the full-screen view of a video, and later its end; each call names the web view it
     * comes from.
     */
    public interface CustomViewListener {
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, WebView webView);

        void onHideCustomView(WebView webView);
    }

    /**
     * Implemented by the hosting context to answer location prompts; it must invoke the callback
     * to grant or deny the origin.
     */
    public interface TWXGeoPermissionListener {
        void GeoPermissionListener(String origin, GeolocationPermissions.Callback callback);
    }

    /**
     * Both fields are read when each event arrives, so a callback replaced on rebind applies to
     * the next event.
     */
    private TWXCallbackWebView callback;
    private CustomViewListener customViewListener;

    public TWXWebView(Context context) {
        super(context);
        init();
    }

    public TWXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TWXWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from each constructor after super, so the settings and clients are in place however the
     * view is built.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Location requests reach onGeolocationPermissionsShowPrompt below.
        getSettings().setGeolocationEnabled(true);
        // Links opening a new window reach onCreateWindow.
        getSettings().setSupportMultipleWindows(true);
        // Scripts can open windows without a click, and these also go through onCreateWindow.
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Sound and video may start without a tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null callback gives false, so the web view loads the url itself.
                return callback != null && callback.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Folds the request-based overload into the string one, so the callback has a
                // single method to implement.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (callback != null) callback.onStartLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (callback != null) callback.onFinishedLoading();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failing page counts, not one of its images or scripts.
                if (callback != null && request.isForMainFrame()) {
                    // The message is the error description and the url joined by ": ".
                    callback.onError(error.getDescription() + ": " + request.getUrl());
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (callback != null) callback.onReceivedTitle(title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // isDialog and isUserGesture are dropped, so only the view and the message reach
                // the callback.
                return callback != null && callback.onCreateWindow(view, resultMsg);
            }

            @Override
            public void onCloseWindow(WebView window) {
                if (callback != null) callback.onCloseWindow();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
                if (customViewListener != null) {
                    customViewListener.onShowCustomView(view, customViewCallback, TWXWebView.this);
                } else {
                    // With no listener the web view is told at once that the custom view is
                    // hidden, so it does not wait for a full-screen view that nothing shows.
                    customViewCallback.onCustomViewHidden();
                }
            }

            @Override
            public void onHideCustomView() {
                if (customViewListener != null) customViewListener.onHideCustomView(TWXWebView.this);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback geoCallback) {
                if (getContext() instanceof TWXGeoPermissionListener) {
                    ((TWXGeoPermissionListener) getContext()).GeoPermissionListener(origin, geoCallback);
                } else {
                    // Denies the origin and does not keep the answer, so the page can ask again
                    // later.
                    geoCallback.invoke(origin, false, false);
                }
            }
        });
    }

    /**
     * Replaces any earlier callback; with null, the clients fall back to the default behaviour.
     */
    public void setWebViewCallback(TWXCallbackWebView callback) {
        this.callback = callback;
    }

    public void setCustomViewListener(CustomViewListener customViewListener) {
        this.customViewListener = customViewListener;
    }

    /**
     * Stops the page, and its sound and video, by leaving it for a blank one.
     */
    public void unloadWebview() {
        // Stopping first drops any load in progress before the blank page replaces the content.
        stopLoading();
        loadUrl("about:blank");
    }
}
