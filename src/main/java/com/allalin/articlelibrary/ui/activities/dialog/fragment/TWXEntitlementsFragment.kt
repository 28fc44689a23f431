/*
 * Hosts a web view for entitlement sign-in and routes the page's custom-scheme URLs to native
 * actions. onCreateView loads the sign-in form URL built from the project, collection and stored
 * token. It installs a callback that sends both link clicks and new-window requests through
 * handleUrls. handleUrls tries a fixed sequence of cases and stops at the first match. Token
 * changes are written to the database off the view, and their results drive the next page load.
 * The base class's project field is shared with, and changed by, the token handlers and
 * ClearEntitlementTokenQuery.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.LoginCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutEntitlementsBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.entitlements.TWXEntitlementsUtil
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.pageslibrary.views.webview.TWXWebView

class TWXEntitlementsFragment : TWXBaseFragment() {

    /**
     * Null until onCreateView runs, and onAttach relies on that to skip the title update on a
     * first attach.
     */
    private var binding: LayoutEntitlementsBinding? = null

    /**
     * Posts the load to the web view's message queue so it can be called from database and network
     * callbacks. wv must be non-null at call time, while a null url only throws once the posted
     * block runs.
     */
    fun loadUrl(wv: WebView?, url: String?) {
        wv!!.post { wv.loadUrl(url!!) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both fields are set only in onCreateView, so this does nothing on a first attach and
        // resets the title only when the fragment re-attaches after having built its view.
        if (switcher != null && binding != null) {
            switcher!!.updateTitle("")
        }
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        binding = LayoutEntitlementsBinding.inflate(inflater, container, false)
        // Builds the sign-in form URL with action "signin_form" and the project's current token as
        // the "token" parameter, so project must be present in the arguments.
        val url: String? = TWXEntitlementsUtil.urlForAction(project!!, collection, "signin_form", "token", project!!.entitlementToken, context)
        switcher!!.updateTitle("")

        binding!!.wvEntitlementsSignup.loadUrl(url)

        binding!!.wvEntitlementsSignup.setWebViewCallback(object : TWXWebView.TWXCallbackWebViewImpl(){
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleUrls(url, view)
            }

            // Instead of opening a window, asks the web view for the href of the focused node and
            // handles it like a normal navigation.
            override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
                val hrefMessage = view!!.handler.obtainMessage()
                view.requestFocusNodeHref(hrefMessage)
                val url = hrefMessage.data.getString("url")
                return handleUrls(url, view)
            }
        })

        return binding!!.root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This item id switches to the settings fragment with empty arguments.
        if (item.itemId == 103) {
            val args = Bundle()
            switcher!!.switchFragment(0, "to_settings", args)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true when the URL was handled natively, so the web view must not load it. The order
     * is mail and telephone links, then the open-in-device-browser flag, then the tp- schemes
     * compared ignoring case, then a "do=signin" query.
     */
    private fun handleUrls(url: String?, webView: WebView?): Boolean {
        val uri = Uri.parse(url)

        // Without an attached activity no handler can run, so the web view is left to handle the
        // URL itself.
        if (activity == null) {
            return false
        }

        if (uri.scheme == null) {
            return false
        }

        if (TWXUrlNavigator.onLoadUrlMailLink(uri, activity, null)) {
            return true
        }

        if (TWXUrlNavigator.onLoadUrlTelephoneLink(uri, activity, null)) {
            return true
        }

        // This substring check applies to any scheme, so an https link carrying
        // tp-open-in-device-browser=1 opens in the external browser.
        if (uri.toString().contains("tp-open-in-device-browser=1")) {
            TWXNavigator.navigateToBrowser(uri.toString(), requireActivity())
            return true
        }

        if (uri.scheme.equals("tp-get-custom-vars", ignoreCase = true)) {
            TWXJavaScriptKit.runGetCustomVars(activity, uri, webView!!, project!!)
            return true
        }

        if (uri.scheme.equals("tp-device-info", ignoreCase = true)) {
            TWXJavaScriptKit.runGetDeviceInfo(uri, webView!!, TWXDeviceKit.getUUID(requireActivity())!!, TWXReaderSettings.appVersion(requireActivity()), TWXReaderSettings.appIdentifier(requireActivity()), project!!.entitlementToken)
            return true
        }

        if (uri.scheme.equals("tp-entitlements-get-token", ignoreCase = true) || uri.scheme.equals("tp-entitlement-get-token", ignoreCase = true)) {
            TWXJavaScriptKit.runGetEntitlementToken(uri, webView!!, project!!.entitlementToken)
            return true
        }

        if (uri.scheme.equals("tp-entitlements-set-token", ignoreCase = true) || uri.scheme.equals("tp-entitlement-set-token", ignoreCase = true)) {
            val token = uri.host

            TWXDatabaseHelper.executeTask(context, object: RoomCallback<Any?> {
                override fun executeQuery(database: TWXDatabase): Any? {
                    // Setting the field and saving the project run inside one database
                    // transaction.
                    database.runInTransaction {
                        project!!.entitlementToken = token
                        database.projectsDao()!!.insert(project)
                    }
                    return null
                }

                override fun onResult(result: Any?) {
                    TWXLogger.info("${project!!.id} | Setting entitlement token (1)")

                    // Sign-in is reported to analytics only when the saved token equals the
                    // received one ignoring case and the project reports having a token.
                    if (project!!.hasEntitlementToken() && token != null && token.equals(project!!.entitlementToken, ignoreCase = true)) {
                        TWXAnalyticsService.getInstance(activity!!)!!.signinWithEntitlementToken(token, project!!)
                    }

                    // The page then moves to the "signin_succeeded" action with the new token,
                    // even when analytics was skipped.
                    val urlNew = TWXEntitlementsUtil.urlForAction(project!!, collection, "signin_succeeded", "token", token, activity)
                    loadUrl(webView, urlNew)
                }
            })

            return true
        }

        if (uri.scheme.equals("tp-entitlements-clear-token", ignoreCase = true)) {
            TWXDatabaseHelper.executeTask(context, object: RoomCallback<Any?> {
                override fun executeQuery(database: TWXDatabase): Any? {
                    // ClearEntitlementTokenQuery reads the project from this fragment at run time
                    // rather than from a captured value, and no follow-up is needed on result.
                    database.runInTransaction(ClearEntitlementTokenQuery(this@TWXEntitlementsFragment, database))
                    return null
                }

                override fun onResult(result: Any?) {
                }
            })
            return true
        }

        if (uri.scheme.equals("tp-entitlements-register", ignoreCase = true)) {
            return true
        }

        if (uri.scheme.equals("tp-entitlements-signin", ignoreCase = true)) {
            // Reloads the sign-in form with the token the project holds at this moment.
            val urlAction = TWXEntitlementsUtil.urlForAction(project!!, collection, "signin_form", "token", project!!.entitlementToken, activity)
            loadUrl(webView, urlAction)
            return true
        }

        if (uri.scheme.equals("tp-close", ignoreCase = true)) {
            TWXActivityKit.finishWithMessage(1, requireActivity())
            return true
        }

        var signingInVar: String? = ""
        if (uri.getQueryParameter("do") != null) {
            signingInVar = uri.getQueryParameter("do")
        }

        if (signingInVar != null && signingInVar.equals("signin", ignoreCase = true)) {
            // Signs in with the full URI. Success loads "signin_succeeded" with the project's
            // token as stored at that time, and failure loads "signin_error" with the exception
            // message as the "error" parameter.
            LoginCalls.signIn(activity, project!!, collection, uri, object: TWXRetroCallback<Any?>(){
                override fun onResponse(code: Int, objectT: Any?) {
                    loadUrl(webView, TWXEntitlementsUtil.urlForAction(project!!, collection, "signin_succeeded", "token", project!!.entitlementToken, activity))
                }

                override fun onFailure(t: Throwable?) {
                    loadUrl(webView, TWXEntitlementsUtil.urlForAction(project!!, collection, "signin_error", "error", t!!.message, context))
                }
            })
            return true
        }

        loadUrl(webView, url)
        return false
    }
}
