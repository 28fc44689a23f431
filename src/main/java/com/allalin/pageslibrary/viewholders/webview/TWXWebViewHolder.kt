package com.allalin.pageslibrary.viewholders.webview

import android.content.Context
import android.graphics.Color
import android.os.Message
import android.webkit.WebView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * Shows a web viewer element. Links it follows and windows it opens are handed to the listener,
 * with the element, which decides where they open.
 */
class TWXWebViewHolder(context: Context) : TWXBaseArticleViewHolder<TWXWebView, TWXWebviewer>(context, TWXWebView(context)) {

    private var webviewer: TWXWebviewer? = null

    interface Listener : TWXWebView.CustomViewListener {
        fun getWebviewUrl(element: TWXWebviewer): String?
        fun onLoadOverrideWebviewUrl(url: String?, model: TWXWebviewer?, webView: WebView?, shouldOpenExternally: Boolean): Boolean
    }

    init {
        // The page stays loaded with its element instead of going back to the pool.
        setIsRecyclable(false)
    }

    override fun getId(): String = webviewer!!.id

    override fun onBind(element: TWXWebviewer, adapter: TWXArticleRecyclerPageAdapter, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        val webviewer = element
        val listener = adapter.listener
        this.webviewer = webviewer
        baseView.elevation = webviewer.getElevation(adapter.mediaHolder).toFloat()
        if (webviewer.isTransparent) baseView.setBackgroundColor(Color.TRANSPARENT)
        baseView.isVerticalScrollBarEnabled = webviewer.isShowScrollbars
        baseView.isHorizontalScrollBarEnabled = webviewer.isShowScrollbars
        baseView.settings.loadWithOverviewMode = webviewer.isScaleToFit
        baseView.settings.useWideViewPort = webviewer.isScaleToFit
        // Without user interaction the web view takes no touch.
        baseView.setOnTouchListener { _, _ -> !webviewer.isUserInteractionAllowed }
        baseView.setCustomViewListener(listener)
        baseView.setWebViewCallback(object : TWXWebView.TWXCallbackWebViewImpl() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return listener.onLoadOverrideWebviewUrl(url, webviewer, view, false)
            }

            override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
                // No new window: the link goes to the listener, to be opened outside.
                listener.onLoadOverrideWebviewUrl(view?.hitTestResult?.extra, webviewer, view, true)
                return false
            }
        })
        val url = listener.getWebviewUrl(webviewer)
        if (url != null && url != baseView.url) baseView.loadUrl(url)
    }

    override fun onUnBind() {
        // Stays loaded: the holder is not recycled.
    }

    override fun onPause() {
        baseView.onPause()
    }

    override fun onResume() {
        baseView.onResume()
    }

    override fun onDestroy() {
        baseView.unloadWebview()
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        baseView.onPause()
    }

    override fun onStartRescale() {
    }

    override fun onEndRescale() {
    }

    override fun onBackgroundIsLoaded() {
    }
}
