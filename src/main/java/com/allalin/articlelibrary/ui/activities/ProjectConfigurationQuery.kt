/*
 * Copies the unpublished-articles reader setting onto the shared project, then writes that project
 * to the projects table.
 */
package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings

internal class ProjectConfigurationQuery(private val database: TWXDatabase) : Runnable {
    override fun run() {
        TWXProjectActivity.project!!.showUnpublished = TWXReaderSettings.includeUnpublishedArticles()
        database.projectsDao()!!.insert(TWXProjectActivity.project)
    }
}
