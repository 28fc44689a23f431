/*
 * Hosts the main document view. onCreateView loads the document from the options, opens it on
 * options.page, and wires page, tap and link events to the listener and the options' handler. It
 * also builds the table of contents from the outline and sets up an initially hidden search
 * results list. The activity then drives the fragment through its public methods: page jumps,
 * showing or hiding the TOC, search and the page number, and text to speech. The TOC and search
 * panels report their opening and closing back through the listener. Most view fields are null
 * until onCreateView has run, and the public methods return quietly in that case.
 */
package com.allalin.pdflibrary

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.allalin.pdflibrary.models.TWXPdfPageHelper
import com.allalin.pdflibrary.models.TWXPdfReaderOptions
import com.allalin.pdflibrary.models.TWXPdfSearchItem
import com.zaltero.sdk.PDFException
import com.zaltero.sdk.PDFViewCtrl
import com.zaltero.sdk.pdf.Bookmark

/**
 * The document view: the pages from options.page on, the page number, the table of contents and
 * the search results. A tap on the document goes to the listener, which toggles the toolbar.
 */
class TWXViewFragment : Fragment() {

    /**
     * Implemented by the hosting activity; onAttach casts the context to it. Open and close
     * callbacks fire only when a panel's state actually changes.
     */
    interface ViewFragmentListener {
        fun onCloseSearchView()
        fun onCloseTocView()
        fun onOpenSearchView()
        fun onOpenTocView()
        fun onDocumentClicked()
        fun onPDFError(ex: PDFException)
        fun onPageChanged(pageNumber: Int)
        fun onSearchItemClicked(searchItem: TWXPdfSearchItem?)
        fun onTocItemListenerClicked(bookmark: Bookmark?)
    }

    private var options: TWXPdfReaderOptions? = null
    private var listener: ViewFragmentListener? = null
    private var pdfViewCtrl: PDFViewCtrl? = null
    private var pageNumber: TextView? = null
    private var tocList: ListView? = null
    private var searchPanel: View? = null
    private var searchAdapter: ArrayAdapter<TWXPdfSearchItem>? = null
    /**
     * Kept outside the view so that a recreated view restores whether the page number was shown or
     * hidden.
     */
    private var pageNumberVisible = true
    private var textToSpeech: TextToSpeech? = null
    /**
     * Parallel to the TOC adapter's titles: entry i here is the bookmark for row i. This alignment
     * lets the item click index straight into the list.
     */
    private val tocBookmarks = ArrayList<Bookmark>()

    val isTocVisible: Boolean
        get() = tocList?.visibility == View.VISIBLE

    /**
     * Throws ClassCastException if the host does not implement ViewFragmentListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as ViewFragmentListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.twx_pdf_view, container, false)
        // Arguments are expected from newInstance with non-null options. Otherwise this throws.
        val options = requireArguments().getParcelable<TWXPdfReaderOptions>(ARG_OPTIONS)!!
        this.options = options
        val pdfViewCtrl = view.findViewById<PDFViewCtrl>(R.id.pdf_view_ctrl)
        this.pdfViewCtrl = pdfViewCtrl
        pageNumber = view.findViewById(R.id.page_number)
        tocList = view.findViewById(R.id.toc_list)
        searchPanel = view.findViewById(R.id.search_panel)

        view.setBackgroundColor(options.backgroundColor)
        pageNumber!!.setBackgroundColor(options.toolbarColor)
        pageNumber!!.setTextColor(options.toolbarTextColor)
        pdfViewCtrl.setDoc(options.getDoc())
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Two-page facing layout applies only when the device is in landscape and the options say
        // the document suits two-up. Portrait always shows single pages.
        if (landscape && options.isTwoUp()) pdfViewCtrl.setPageLayoutMode(PDFViewCtrl.PAGELAYOUTMODE_FACING)
        pdfViewCtrl.gotoPage(options.page)
        // On each page change, the page number label is refreshed and the zero-based page index is
        // passed to the activity.
        pdfViewCtrl.registerPageEventListener { _, curPageIndex ->
            showPageNumber()
            listener?.onPageChanged(curPageIndex)
        }
        pdfViewCtrl.setOnClickListener { listener?.onDocumentClicked() }
        pdfViewCtrl.setLinkEventListener { uri -> options.handler?.onLinkClicked(uri, activity, pdfViewCtrl) }
        showPageNumber()
        // This restores the visibility chosen through showPageNumbering or hidePageNumnering
        // before the view was last destroyed.
        pageNumber!!.visibility = if (pageNumberVisible) View.VISIBLE else View.GONE

        // The TOC is loaded before the click listener is set, so tocBookmarks already matches the
        // adapter rows.
        loadToc(options)
        tocList!!.setOnItemClickListener { _, _, position, _ ->
            listener?.onTocItemListenerClicked(tocBookmarks[position])
        }

        val searchList = view.findViewById<ListView>(R.id.search_list)
        searchAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1)
        searchList.adapter = searchAdapter
        // An empty result list shows the search_empty view instead. onSearchUpdated with an empty
        // list therefore reads as "no matches".
        searchList.emptyView = view.findViewById(R.id.search_empty)
        searchList.setOnItemClickListener { _, _, position, _ ->
            // The results close and the search field folds away; its text is kept for the next search.
            listener?.onSearchItemClicked(searchAdapter!!.getItem(position))
            closeSearch(true)
            listener?.onCloseSearchView()
        }
        return view
    }

    override fun onDestroyView() {
        // Stops any reading in progress so the speech engine does not outlive the view.
        stopTextPageToSpeech()
        super.onDestroyView()
    }

    /** The outline's entries, depth first, the titles indented by their level. */
    private fun loadToc(options: TWXPdfReaderOptions) {
        // Clearing first keeps a repeated load from duplicating entries.
        tocBookmarks.clear()
        val titles = ArrayList<String>()
        try {
            val root = options.getDoc()?.rootBookmark
            if (root != null && root.hasChild()) addBookmarks(root.firstChild, 0, titles)
        } catch (e: PDFException) {
            // The adapter is still set below, so a failure part-way through the outline shows the
            // titles gathered so far.
            listener?.onPDFError(e)
        }
        tocList!!.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, titles)
    }

    /**
     * Walks each sibling chain and recurses into children before moving on, so entries come out
     * depth first. Each bookmark and its title are appended together, keeping both lists the same
     * length. For example, a chapter (level 0) with one section (level 1) gives "Chapter" then "
     * Section", with four spaces per level.
     */
    private fun addBookmarks(first: Bookmark?, level: Int, titles: MutableList<String>) {
        var bookmark = first
        while (bookmark != null) {
            tocBookmarks.add(bookmark)
            titles.add("    ".repeat(level) + bookmark.title)
            if (bookmark.hasChild()) addBookmarks(bookmark.firstChild, level + 1, titles)
            bookmark = bookmark.nextSibling
        }
    }

    private fun showPageNumber() {
        val pdfViewCtrl = pdfViewCtrl ?: return
        // currentPage is zero-based, so it is shown plus one: index 0 of a 12-page document gives
        // page 1 of 12.
        pageNumber?.text = getString(R.string.pdf_page_number, pdfViewCtrl.currentPage + 1, pdfViewCtrl.pageCount)
    }

    fun goToPage(page: Int) {
        pdfViewCtrl?.gotoPage(page)
    }

    fun setVisibilityToc(visible: Boolean) {
        val tocList = tocList ?: return
        // Setting the same state again is a no-op, so the listener hears only real changes.
        if (isTocVisible == visible) return
        tocList.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) listener?.onOpenTocView() else listener?.onCloseTocView()
    }

    /** Null clears the results of an earlier search; a list shows its pages, or that none matched. */
    fun onSearchUpdated(items: List<TWXPdfSearchItem>?) {
        // Before onCreateView there is no adapter, and updates are dropped.
        val searchAdapter = searchAdapter ?: return
        searchAdapter.clear()
        if (items == null) {
            searchPanel?.visibility = View.GONE
            return
        }
        searchAdapter.addAll(items)
        // The TOC is hidden first, reporting onCloseTocView if it was open, so the two panels
        // never show together.
        setVisibilityToc(false)
        searchPanel?.visibility = View.VISIBLE
        listener?.onOpenSearchView()
    }

    /** Hides the search results, and the keyboard with hideKeyboard. */
    fun closeSearch(hideKeyboard: Boolean) {
        searchPanel?.visibility = View.GONE
        searchAdapter?.clear()
        // The keyboard needs the view's window token, so without a view only the panel is hidden.
        val view = view ?: return
        if (hideKeyboard) {
            val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun showPageNumbering() {
        // The flag is recorded as well as the view, so the choice survives a recreated view.
        pageNumberVisible = true
        pageNumber?.visibility = View.VISIBLE
        options?.handler?.onOpenToolbar()
    }

    fun hidePageNumnering() {
        pageNumberVisible = false
        pageNumber?.visibility = View.GONE
        options?.handler?.onCloseToolbar()
    }

    /** Reads the shown page's text aloud; when it is done, the activity turns play off again. */
    fun playPdfTextToSpeech(activity: TWXPdfViewActivity) {
        val text = try {
            // Only the page currently shown is read. A page with no text yields an empty string.
            TWXPdfPageHelper.getTextFromPdfPage(pdfViewCtrl!!.doc, pdfViewCtrl!!.currentPage) ?: ""
        } catch (e: PDFException) {
            listener?.onPDFError(e)
            ""
        }
        // Any earlier engine is stopped and released before a new one is made, so only one reads
        // at a time.
        stopTextPageToSpeech()
        // Declared before assignment so the init callback can refer to the engine it belongs to.
        var speech: TextToSpeech? = null
        speech = TextToSpeech(activity) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Input beyond the engine's maximum length is cut off, so only the start of a long
                // page is spoken. QUEUE_FLUSH drops anything still queued.
                speech!!.speak(text.take(TextToSpeech.getMaxSpeechInputLength()), TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
            } else {
                // If the engine fails to start, the activity is told to reset its play state, just
                // as it is when reading ends.
                activity.pauseSpeechConfig()
            }
        }
        speech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit

            override fun onDone(utteranceId: String?) {
                activity.pauseSpeechConfig()
            }

            override fun onError(utteranceId: String?) {
                activity.pauseSpeechConfig()
            }
        })
        textToSpeech = speech
    }

    fun stopTextPageToSpeech() {
        // stop ends speech and shutdown releases the engine. Nulling the field makes a second call
        // do nothing.
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
    }

    companion object {
        private const val ARG_OPTIONS = "com.allalin.pdflibrary.ARG_OPTIONS"
        private const val UTTERANCE_ID = "pdf-page"

        fun newInstance(options: TWXPdfReaderOptions?): TWXViewFragment {
            val fragment = TWXViewFragment()
            fragment.arguments = Bundle().apply { putParcelable(ARG_OPTIONS, options) }
            return fragment
        }
    }
}
