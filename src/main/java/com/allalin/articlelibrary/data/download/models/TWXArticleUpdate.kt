/*
 * Serializable download event for one article: tag, content item, offline flag, a mutable stage
 * taken from the constants below, progress and an optional error.
 */
package com.allalin.articlelibrary.data.download.models

import com.allalin.articlelibrary.data.room.models.TWXContentItem

import java.io.Serializable

class TWXArticleUpdate(val tag: String, val item: TWXContentItem, val isOfflineDownload: Boolean, var stage: Int) : Serializable {
    var progress: Int = 0
    var throwable: Throwable? = null

    companion object {
        const val STAGE_ARTICLE_CREATED = 0
        const val STAGE_ARTICLE_ADDED = 1
        const val STAGE_ARTICLE_PROGRESS = 2
        /**
         * Stage numbers skip 3, and the error stage is 112, outside the 0–6 run.
         */
        const val STAGE_ARTICLE_COMPLETED = 4

        const val STAGE_ARTICLE_CANCELED = 5
        const val STAGE_ARTICLE_ERROR = 112
        const val STAGE_IMAGE_COMPLETED = 6
    }
}
