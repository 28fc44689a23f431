/*
 * Runnable that blanks the entitlement token of the fragment's project and saves the project
 * through the projects DAO, for use inside a database transaction.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import com.allalin.articlelibrary.data.room.TWXDatabase

internal class ClearEntitlementTokenQuery(private val fragment: TWXEntitlementsFragment, private val database: TWXDatabase): Runnable{

    override fun run() {
        fragment.project!!.entitlementToken = ""
        database.projectsDao()!!.insert(fragment.project)
    }
}
