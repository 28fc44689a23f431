package com.allalin.articlelibrary.ui.detail.fragment

import android.os.Bundle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * The page of an InDesign article: for now only what the pager calls. The item is downloaded like
 * any other; showing its pages (TWXPageCollectionViewController) comes with the article page.
 */
class TWXDetailPageArticle : TWXDetailPage() {

    /**
     * The page the article is to open at, kept in the arguments.
     */
    fun scrollToPage(page: Int) {
        arguments?.putInt("pageToOpen", page)
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    companion object {
        @JvmStatic
        fun newInstance(position: Int, project: TWXProject?, collection: TWXCollection?, style: TWXCollectionStyle?, contentItemId: String?, pageToOpen: Int): TWXDetailPageArticle {
            val fragment = TWXDetailPageArticle()
            val args = Bundle()
            args.putParcelable("project", project)
            args.putParcelable("collection", collection)
            args.putParcelable("style", style)
            args.putString("contentItemId", contentItemId)
            args.putInt("position", position)
            args.putInt("pageToOpen", pageToOpen)
            fragment.arguments = args
            return fragment
        }
    }
}
