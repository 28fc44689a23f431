/*
 * Copies the writer's token onto its sign-in project and then inserts that project, so the saved
 * row holds the new token.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.data.room.TWXDatabase

/**
 * Runnable used to update token.
 */
internal class TokenDatabaseTask(private val writer: SignInTokenWriter, private val database: TWXDatabase) : Runnable {

    override fun run() {
        writer.signIn.project.entitlementToken = writer.token
        database.projectsDao().insert(writer.signIn.project)
    }
}
