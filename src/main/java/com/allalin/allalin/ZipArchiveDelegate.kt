package com.allalin.allalin

/**
 * Hears how far ZipArchive.extractAll has come.
 */
open class ZipArchiveDelegate {
    open fun percentDone(procentDone: Long) {}
}
