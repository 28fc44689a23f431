/*
 * Shows one content item in a web view inside the detail pager. onCreateContentCompleteView builds
 * the web view and calls startLoading. On a background thread, startLoading reloads the item from
 * the database and renders index.html from a Mustache template and index.json. It then sends PDF
 * items to another screen, picks a remote address or a local path, and loads it on the main thread
 * or reports the validation error. onFinishedLoading places the web view below the action bar, and
 * onLoad and onUnload reload or unload it as the page is shown or hidden. Links pass through
 * shouldOverrideUrlLoading and doLoadUrl, where isContentOrigin limits device info and tokens to
 * pages on the content's own scheme and host.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import com.github.mustachejava.DefaultMustacheFactory
import com.github.mustachejava.MustacheFactory
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.detail.article.util.TWXPdfUtil
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.pageslibrary.views.webview.TWXWebView
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.HashMap
import java.util.Locale
import needle.Needle
import org.json.JSONException

class TWXDetailPageWebviewer : TWXDetailPage(), TWXWebView.TWXCallbackWebView {

    // Properties
    private var webView: TWXWebView? = null
    /**
     * Written on the background thread in startLoading and read on the main thread by onLoad and
     * isContentOrigin. It holds either an http(s) address or a bare local path, and stays null for
     * PDF items, so onLoad skips loading and isContentOrigin returns false.
     */
    private var contentUrl: String? = null

    /*/////////////////////////////////////////////////////////////////
    // ContentItemViewer Implementation
    *//////////////////////////////////////////////////////////////////

    private fun startLoading() {

        // The database read and the template file writing stay off the main thread; only the web
        // view call is posted back to the main thread.
        Needle.onBackgroundThread().execute {
            // Re-reads the item by id so the fields used below come from the stored row; a null
            // result makes the following !! throw inside the background task.
            contentItem = TWXDatabaseHelper.getDatabase(context)!!.itemDao()!!.getById(contentItem!!.id)

            // create Template
            createTemplate(context)

            // error validation
            val errorDescription = contentItem!!.validationErrors(activityContext)
            // PDF items open through the navigator and this activity finishes; the return skips
            // the web view load and leaves contentUrl null.
            if(contentItem!!.contentType == "pdf"){
                TWXNavigator.navigateToContentItem(contentItem, collection, project!!, 0, activityContext as Activity)
                (activityContext as Activity).finish()
                return@execute
            }
            contentUrl = contentItem!!.contentUrlString
            if (contentItem!!.isPackaged) {
                contentUrl = contentItem!!.localURL(activityContext)
            }

            // Run On Main thread
            Needle.onMainThread().execute {
                if (errorDescription == null) {
                    if (contentUrl != null) {
                        if (contentUrl!!.startsWith("http") || contentUrl!!.startsWith("https")) {
                            webView!!.loadUrl(contentUrl!!)
                        } else {
                            webView!!.loadUrl("file://$contentUrl")
                        }
                    }
                } else {
                    // When validation fails, the error handler runs and the web view is left
                    // empty.
                    onContentItemError(errorDescription)
                }
            }
        }
    }

    /**
     * Only the page the pager currently shows puts up its navigation tools, so pages built off
     * screen leave the toolbars alone.
     */
    private fun changeToCorrectNavigation() {
        if (detailViewPager!!.isFragmentVisible(this)) {
            this.onDetailPageShowNavigationTools()
        }
    }

    /**
     * Renders index.html in the item's local folder from the template named by contentTemplate,
     * using values from index.json and the item itself. It does nothing unless both index.json and
     * the template exist; an existing index.html is overwritten.
     */
    fun createTemplate(context: Context?){
        if(contentItem == null)  return

        val filePath = contentItem!!.localFolderPath("index.json", context)
        val templatesPath = TWXFileKit.templatesPath(context!!)
        val fileTemplate = File("$templatesPath/${contentItem!!.contentTemplate}.html")

        if (TWXFileKit.fileExists(filePath) && TWXFileKit.fileExists(fileTemplate.toString())){

            val path = contentItem!!.localFolderPath("index.html", context)

            try {
                val json = TWXFileKit.readJsonObjectFromFile(filePath)
                val jsonKeys = json.keys()
                val oFile = File(path)
                // Opening this stream creates or truncates index.html before any rendering takes
                // place.
                val writer = OutputStreamWriter(FileOutputStream(oFile))

                // Template values: each top-level string in index.json under its own key. Numbers,
                // objects and arrays are skipped, apart from the image_urls case below.
                val headTags: MutableMap<String, Any?> = HashMap()
                while(jsonKeys.hasNext()){
                    val key = jsonKeys.next()
                    val obj = json[key]

                    if(obj is String){
                        headTags[key] = obj
                    }

                    // The first image becomes cover_image_url, e.g. ["a.jpg","b.jpg"] gives
                    // "a.jpg"; an empty array adds nothing.
                    if(key.equals("image_urls", true)){
                        val array = json.getJSONArray("image_urls")
                        if (array.length() > 0){
                            headTags["cover_image_url"] = array.getString(0)
                        }
                    }
                }

                // Added after the JSON keys, so on a name clash article_url and the item's image
                // and text libraries win over index.json, with textLibrary applied last. A null
                // library throws at !!, which none of the catch blocks below handle.
                headTags["article_url"] = contentItem!!.articleUrl
                headTags.putAll(contentItem!!.imageLibrary!!)
                headTags.putAll(contentItem!!.textLibrary!!)

                val factory: MustacheFactory = DefaultMustacheFactory()
                // The template is compiled under the item's name, and each tag in it is filled
                // from headTags when executed.
                val mustache = factory.compile(FileReader(fileTemplate), contentItem!!.name)
                mustache.execute(writer, headTags)
                writer.flush()
                writer.close()

            }catch (e: FileNotFoundException){
                TWXLogger.error(e)
            }catch (e: JSONException){
                TWXLogger.error(e)
            }catch (e: IOException){
                TWXLogger.error(e)
            }
        }
    }

    /*/////////////////////////////////////////////////////////////////
    // View Loading Implementation
    *//////////////////////////////////////////////////////////////////

    override fun onCreateLoadView() {
        // Clearing the reference lets onCreateContentCompleteView build a new web view, since it
        // returns early whenever one exists.
        webView = null
        super.onCreateLoadView()
    }

    override fun onCreateContentCompleteView() {
        // The loading placeholder is removed before the early return, so it disappears even when
        // no new web view is built.
        if (mainLayout != null && loadingLayout != null) {
            mainLayout!!.removeView(loadingLayout)
        }
        // Prevents a second web view and a second load on repeated calls, and skips the work when
        // the fragment has no activity.
        if (webView != null || activity == null) return

        super.onCreateContentCompleteView()

        changeToCorrectNavigation()

        webView = TWXWebView(activity!!)
        webView!!.setWebViewCallback(this)
        // The hosting activity must implement CustomViewListener; any other non-null activity
        // makes this cast throw.
        webView!!.setCustomViewListener(activity as TWXWebView.CustomViewListener?)

        // load
        startLoading()
    }

    override fun onFinishedLoading() {
        if (webView == null) return

        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A top margin of one action bar height keeps the page below the toolbar.
        TWXPixelKit.setScaledMargins(layoutParams, 0f, TWXDeviceKit.getActionBarHeight(activityContext!!).toFloat(), 0f, 0f, activityContext!!)

        // Clears the layout so the web view becomes its only child.
        mainLayout!!.removeAllViews()

        // A view that still has a parent cannot be added again, so it is detached first; failures
        // there are ignored.
        if (webView!!.parent != null) {
            try {
                (webView!!.parent as ViewGroup).removeView(webView)
            } catch (ignored: Exception) {
            }
        }
        mainLayout!!.addView(webView, layoutParams)
    }

    override fun onStartLoading() {}
    override fun onCloseWindow() {}
    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onLoad() {
        super.onLoad()

        if (webView != null && contentUrl != null && !(webView!!.url != null && webView!!.url!!.contains(contentUrl!!))) {
            if (contentUrl != null && (contentUrl!!.startsWith("http") || contentUrl!!.startsWith("https"))) {
                webView!!.loadUrl(contentUrl!!)
            } else {
                webView!!.loadUrl("file://$contentUrl")
            }
        }

        changeToCorrectNavigation()
        // Counts a view with page index 0 each time the page is shown.
        TWXAnalyticsService.getInstance(activityContext!!)!!.trackContentItemIdView(project!!, collection, contentItem, 0)
    }

    override fun onUnload() {
        super.onUnload()
        if (webView != null) {
            // The web view object is kept; onLoad reloads it through the URL check above when the
            // page returns.
            webView!!.unloadWebview()
        }
    }

    override fun onError(error: String?) {
        TWXLogger.error(error)
    }

    /*/////////////////////////////////////////////////////////////////
    // Callbacks WebView
    *//////////////////////////////////////////////////////////////////

    override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
        var url: String? = ""
        try {
            val href: Message = view!!.handler.obtainMessage()
            view.requestFocusNodeHref(href)
            url = href.data.getString("url")
            if (url != null) {
                doLoadUrl(webView, url, true)
            } else {
                val hr = view.getHitTestResult();
                url = hr.extra;
                doLoadUrl(webView, url, true)
            }
        } catch (e: Exception) {
            // Any failure, such as a missing handler or hit result, is logged and shown with
            // whatever URL was found, possibly the empty starting value.
            TWXLogger.error(context!!.resources.getString(R.string.error_could_not_open, url), e)
            TWXAlerter.showError(context!!.resources.getString(R.string.error_could_not_open, url), context)
        }
        return false
    }

    override fun onReceivedTitle(title: String?) {}
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The trim drops leading and trailing spaces and control characters, i.e. every char up to
        // ' '.
        val uri = Uri.parse(url!!.trim { it <= ' ' })
        // Internal links with a scheme: file links return false so the web view follows them
        // itself; others go through doLoadUrl as external.
        if (uri.scheme != null && TWXUrlNavigator.isAnInternalLink(url)) {
            return if (!url.startsWith("file")) {
                doLoadUrl(view, url, true)
            } else {
                false
            }
        }

        // Every other link also goes to TWXUrlNavigator. When it resolves to the same collection,
        // this activity opens that item or collection without animation and finishes. Same-item
        // links do nothing, and doLoadUrl below still decides whether the web view loads the URL.
        TWXUrlNavigator(url, activity, project!!, collection, contentItem, webView).start(
            object: TWXUrlNavigator.TpCollectionCallback{
                override fun onUrlLoadIsSameContentItem(pageNumber: Int) { }
                override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) {
                    if (contentItem != null) {
                        TWXNavigator.navigateToContentItem(contentItem, collection, project!!, pageNumber, activity!!)
                    } else {
                        TWXNavigator.navigateToViewControllerForCollection(
                            collection, null, project!!,
                            activity!!, true, pageNumber)
                    }
                    activity!!.overridePendingTransition(0, 0)
                    activity!!.finish()
                }
            }
        )

        return doLoadUrl(view, url, false)
    }

    /**
     * Returns true when the URL is handled here and false to let the web view load it. Because the
     * .pdf suffix test comes before the http(s) branch, any address ending in .pdf, in any letter
     * case, goes to TWXPdfUtil.
     */
    private fun doLoadUrl(view: WebView?, url: String?, extern: Boolean): Boolean {
        val uri = Uri.parse(url)
        // With extern set, the navigator gets the URL first; if it handles it, nothing below runs.
        if (extern && TWXUrlNavigator.onLoadUrlOnLoadUri(url, project!!, collection, activity, null)) {
            return true
        }
        if (uri.scheme != null && uri.scheme.equals("tp-get-custom-vars", ignoreCase = true)) {
            // Custom vars and the entitlement token are only answered to the content's own origin;
            // other pages still get true, so nothing loads.
            if (isContentOrigin(view)) TWXJavaScriptKit.runGetCustomVars(activity, uri, view!!, project!!)
            return true
        } else if (uri.scheme != null && uri.scheme.equals("tp-entitlements-get-token", ignoreCase = true)) {
            if (isContentOrigin(view)) TWXJavaScriptKit.runGetEntitlementToken(uri, view!!, project!!.entitlementToken)
            return true
        } else if (uri.scheme != null && uri.scheme.equals("tp-device-info", ignoreCase = true)) {
            // Device info carries the device UUID and entitlement token, so off-origin requests
            // are dropped silently.
            if (!isContentOrigin(view)) return true
            val deviceUUID = TWXDeviceKit.getUUID(activityContext!!)
            val version = TWXReaderSettings.appVersion(activityContext!!)
            val identifier = TWXReaderSettings.appIdentifier(activityContext!!)
            TWXJavaScriptKit.runGetDeviceInfo(uri, webView!!, deviceUUID!!, version, identifier, project!!.entitlementToken)
            return true
        }else if(url!!.lowercase(Locale.getDefault()).endsWith(".pdf")){
            TWXPdfUtil.handlePdf(activity!!, this, url,0)
            return true
        } else if (uri.scheme != null && uri.scheme.equals("tp-article-top", ignoreCase = true)) {
            // tp-article-top and tp-article-bottom scroll the page to its first or last pixel.
            view!!.scrollTo(0, 0)
            return true
        } else if (uri.scheme != null && uri.scheme.equals("tp-article-bottom", ignoreCase = true)) {
            view!!.scrollTo(0, view.contentHeight)
            return true
        } else if (uri.scheme != null && (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true))) {
            val uriUrl = uri.toString()
            if(uriUrl.endsWith(".pdf")){
                TWXNavigator.navigateToExternalPdfController(project,uri.toString().replace(" ", "%20"), activityContext!!)
            }  else if (uriUrl.contains("tp-open-in-device-browser=1")) {
                TWXNavigator.navigateToBrowser(uriUrl, activityContext!!)
            } else if (uriUrl.contains("tp-open-in-web-browser=1")) {
                TWXUrlNavigator.onLoadUrlOnLoadUri(url, project!!, collection, activity, null)
            } else {
                return false
            }
            return true
        }
        // Every remaining scheme goes to onLoadURL, whose result is returned.
        return onLoadURL(url)
    }

    /**
     * The reader's token and device go only to the item's own content: a page with the scheme and
     * host of the content's address.
     */
    private fun isContentOrigin(view: WebView?): Boolean {
        val page = Uri.parse(view?.url ?: return false)
        val own = contentUrl ?: return false
        val content = Uri.parse(if (own.startsWith("http")) own else "file://$own")
        return page.scheme.equals(content.scheme, ignoreCase = true) && page.authority.equals(content.authority, ignoreCase = true)
    }

    override fun onPause() {
        super.onPause()
        if (webView != null) {
            // Passes the pause and resume lifecycle on to the web view, if one exists.
            webView!!.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (webView != null) {
            webView!!.onResume()
        }
    }

    companion object {
        // Create New Instance
        @JvmStatic
        fun newInstance(position: Int, project: TWXProject?, collection: TWXCollection?,
                        style: TWXCollectionStyle?, contentItemId: String?): TWXDetailPageWebviewer {

            // The arguments go into a Bundle so they survive the fragment being recreated; these
            // keys must match the names used when reading them.
            val fragment = TWXDetailPageWebviewer()
            val args = Bundle()
            args.putParcelable("project", project)
            args.putParcelable("collection", collection)
            args.putParcelable("style", style)
            args.putString("contentItemId", contentItemId)
            args.putInt("position", position)
            fragment.arguments = args
            return fragment
        }
    }
}
