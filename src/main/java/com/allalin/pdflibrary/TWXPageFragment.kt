/*
 * Shows every page of the document as a thumbnail grid. newInstance packs the reader options into
 * the arguments, and onCreateView reads them back to colour the view, build a TWXPageViewAdapter
 * on the options' document and current page, and scroll to that page. Taps on pages reach the
 * hosting activity, which must implement the adapter's listener.
 */
package com.allalin.pdflibrary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pdflibrary.list.TWXPageViewAdapter
import com.allalin.pdflibrary.models.TWXPdfReaderOptions

/**
 * The page overview: every page of the document in a grid, the current one marked. A tap on a page
 * goes to the activity (TWXPageViewAdapter.TWXPageViewListener).
 */
class TWXPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.twx_pdf_pages, container, false)
        // The arguments must come from newInstance with non-null options. A fragment created any
        // other way, or given null, throws here.
        val options = requireArguments().getParcelable<TWXPdfReaderOptions>(ARG_OPTIONS)!!
        view.setBackgroundColor(options.backgroundColor)
        val pageList = view.findViewById<RecyclerView>(R.id.page_list)
        // Three columns, so page index 7 sits in row 2, column 1, counting from 0.
        pageList.layoutManager = GridLayoutManager(requireContext(), COLUMNS)
        pageList.adapter = TWXPageViewAdapter(
            options.getDoc()!!, options.page, options.focusBackground,
            requireActivity() as TWXPageViewAdapter.TWXPageViewListener
        )
        // This brings the current page into view. With a long document it could otherwise sit far
        // below the first rows.
        pageList.scrollToPosition(options.page)
        return view
    }

    companion object {
        private const val COLUMNS = 3
        private const val ARG_OPTIONS = "com.allalin.pdflibrary.ARG_OPTIONS"

        fun newInstance(options: TWXPdfReaderOptions?): TWXPageFragment {
            val fragment = TWXPageFragment()
            fragment.arguments = Bundle().apply { putParcelable(ARG_OPTIONS, options) }
            return fragment
        }
    }
}
