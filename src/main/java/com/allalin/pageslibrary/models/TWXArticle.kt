/*
 * Holds an article's portrait and landscape page lists, its name, title and page count, and the
 * music playlist.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable

class TWXArticle() : Serializable {
    var portraitPages: ArrayList<TWXPage>? = null
        get() = field ?: ArrayList()
    var landscapePages: ArrayList<TWXPage>? = null
        get() = field ?: ArrayList()
    var backgroundMusicPlaylist: String? = null
    var name: String? = null
        set(name) {
            // Spaces become hyphens, so "My Story" is stored as "My-Story".
            field = name!!.replace(" ", "-")
        }
    var title: String? = null
        get() = field ?: ""
    var pagescount: Int = 0

    /**
     * A null name still counts as valid; only "" fails.
     */
    fun isValid() = !(name == "")

    fun hasPortraitPages(): Boolean {
        return portraitPages != null && !portraitPages!!.isEmpty()
    }

    fun hasLandscapePages(): Boolean {
        return landscapePages != null && !landscapePages!!.isEmpty()
    }

    override fun toString(): String {
        return name!!
    }
}
