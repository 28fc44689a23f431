/*
 * Shows one web page in a TWXWebView made in code, loading the URL from the "url.webview"
 * argument. The title starts empty and then follows the title the page reports. onBackPressed
 * returns false when there is no history left, so the caller handles back itself.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * A web page (argument "url.webview"), such as the privacy policy or the support site; back goes
 * back in its history first.
 */
class TWXWebViewFragment : TWXBaseFragment() {

    private var webView: TWXWebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val webView = TWXWebView(inflater.context)
        this.webView = webView
        switcher!!.updateTitle("")
        webView.setWebViewCallback(object : TWXWebView.TWXCallbackWebViewImpl() {
            override fun onReceivedTitle(title: String?) {
                switcher?.updateTitle(title ?: "")
            }
        })
        // Without a "url.webview" string nothing loads and the page stays blank. requireArguments
        // throws if the fragment has no arguments at all.
        requireArguments().getString("url.webview")?.let { webView.loadUrl(it) }
        return webView
    }

    override fun onBackPressed(): Boolean {
        val webView = webView ?: return false
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }
}
