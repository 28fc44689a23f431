package com.allalin.pageslibrary.viewholders.pdf

import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.helper.TWXViewHelper
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pdflibrary.handler.TWXPdfIHandler
import com.allalin.pdflibrary.view.TWXPdfViewer
import java.io.File

/**
 * Pdf Viewholder for [TWXPdfViewer]
 */
class TWXPdfViewHolder (context: Context?): TWXBaseArticleViewHolder<TWXPdfViewer, TWXWebviewer>(context!!,TWXPdfViewer(context)), View.OnTouchListener, TWXPdfViewer.OnTouchInterceptListener{
    /**
     * @property adapter [TWXArticleRecyclerPageAdapter] to get specifications from
     */
    private var adapter: TWXArticleRecyclerPageAdapter? = null
    /**
     * @property startX startcoordinately x
     */
    private var startX = 0f
    /**
     * @property requestDissalowed whether the horizontal scroll handling was already decided for the current gesture
     */
    private var requestDissalowed = false
    /**
     * @property startY startcoordinately y
     */
    private var startY = 0f
    /**
     * @property webviewer webviewer from [com.allalin.pageslibrary.models.TWXWebviewer]
     */
    private var webviewer: TWXWebviewer? = null

    init {
        //init listeners
        baseView?.setOnTouchListener(this)
        baseView?.setOnTouchInterceptListener(this)
        // RecyclerView will not recycle this holder, so the viewer keeps its loaded document.
        setIsRecyclable(false)
    }

    /**
     * @param motionEvent motionevent to handle scroll
     */
    private fun onTouch(motionEvent: MotionEvent?){
        // On touch-down the start point is recorded and parents are barred from scrolling
        // horizontally until the gesture is judged.
        if(motionEvent!!.action == MotionEvent.ACTION_DOWN){
            //record start touch
            startX = motionEvent.x
            startY = motionEvent.y
            TWXViewHelper.requestDisallowHorizontalViews(baseView!!, true)
        }else if(motionEvent.action != MotionEvent.ACTION_UP && motionEvent.action != MotionEvent.ACTION_CANCEL){
            //get if motion event is scrolling horizontally
            val isScrolligHorizontally = TWXViewHelper.isScrollingHorizontally(adapter!!.density, startY, startX, motionEvent, 20)
            // isScrollingHorizontally may return null. Only a definite true counts, and only the
            // first such move decides for the whole gesture.
            if(isScrolligHorizontally != null && isScrolligHorizontally == true) {
                if (!requestDissalowed) {
                    // Positive means the finger moved left, toward the next page, e.g. startX 300
                    // and x 200 give 100. On the first page (moving right) or the last page
                    // (moving left), the parent gets the scroll.
                    val distance = startX - motionEvent.x
                    // let the parent scroll when swiping past the first or last page
                    if (distance < 0 && (baseView != null && baseView!!.currentPage == 0)) {
                        TWXViewHelper.requestDisallowHorizontalViews(baseView!!, false)
                    } else if (distance > 0 && (baseView != null && baseView!!.currentPage == (baseView!!.pageCount - 1))) {
                        TWXViewHelper.requestDisallowHorizontalViews(baseView!!, false)
                    } else {
                        TWXViewHelper.requestDisallowHorizontalViews(baseView!!, true)
                    }
                    requestDissalowed = true
                }
            }
        } else {
            //reset
            requestDissalowed = false
        }
    }

    override fun getId(): String {
        return webviewer!!.id
    }

    override fun onBackgroundIsLoaded() {
    }

    override fun onBind(element: TWXWebviewer, adapter: TWXArticleRecyclerPageAdapter, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)

        //set variables
        this.webviewer = element
        this.adapter = adapter
        // A null file throws. A missing file is reported through onArticlePageException and the
        // viewer stays uninitialised.
        val file = adapter!!.listener.getPdfFile(element)
        if(file!!.exists()) {
            baseView?.init(adapter.listener.pdfHandler!!, false, file.path, "")
        } else {
            adapter.listener.onArticlePageException(RuntimeException(context.resources.getString(R.string.file_not_exist)))
        }
    }

    override fun onDestroy() {
        baseView?.onStop()
        baseView?.onDestroy()
    }

    override fun onEndRescale() {
    }

    override fun onInterceptTouch(event: MotionEvent?): Boolean {
        //call intercept touch
        onTouch(event)
        // Returning false leaves the event to the viewer. This call only watches it.
        return false
    }

    override fun onPause() {
        baseView?.onPause()
    }

    override fun onReset(animated: Boolean, sender: Any?) {
    }

    override fun onResume() {
        baseView?.onResume()
    }

    override fun onStartRescale() {
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        //call ontouch
        onTouch(motionEvent)
        // The viewer's own result decides whether the touch is consumed. It throws if baseView is
        // null.
        return baseView?.onTouchEvent(motionEvent)!!
    }

    override fun onUnBind() {
        // Unbinding only pauses. onDestroy also stops and destroys the viewer.
        baseView?.onPause()
    }

    /**
     * PDF listener
     */
    interface Listener{
        /**
         * @property pdfHandler to handle pdf files
         */
        val pdfHandler: TWXPdfIHandler?

        /**
         * @param webviewer [com.allalin.pageslibrary.models.TWXWebviewer] to handle pdf files
         * @return an instance of the pdf file
         */
        fun getPdfFile(webviewer: TWXWebviewer?): File?
    }
}
