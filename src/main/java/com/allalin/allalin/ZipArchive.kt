/*
 * Unpacks a zip archive into a folder and reports progress to an optional ZipArchiveDelegate.
 * extractAll totals the entries' uncompressed sizes, then copies each file in 64 KB blocks and
 * sends the running share as a whole percentage, only when it changes, ending with 100.
 */
package com.allalin.allalin

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

class ZipArchive(private val path: String) {

    /**
     * Unpacks every entry below destination, reporting the share of uncompressed bytes written as
     * a percentage. Entries that would land outside destination are refused. The archives the
     * app downloads carry no password, so a non-empty one is refused too.
     */
    @Throws(IOException::class)
    fun extractAll(destination: String, overwrite: Boolean, password: String, delegate: ZipArchiveDelegate?) {
        if (password.isNotEmpty()) {
            throw IOException("Encrypted archives are not supported: $path")
        }
        // Canonical paths resolve ".." and links, so the containment check below compares real
        // locations.
        val root = File(destination).canonicalFile
        root.mkdirs()
        ZipFile(path).use { zip ->
            val entries = zip.entries().toList()
            // Unknown sizes (-1) count as 0 and the total is at least 1, so the division never
            // divides by zero; entries of 300 and 700 bytes give 1000.
            val total = entries.sumOf { maxOf(it.size, 0L) }.coerceAtLeast(1L)
            var written = 0L
            var lastPercent = -1L
            for (entry in entries) {
                val target = File(root, entry.name).canonicalFile
                // The added separator keeps a sibling such as "out2" from passing as inside "out".
                if (!target.path.startsWith(root.path + File.separator) && target != root) {
                    throw IOException("Entry outside the destination: ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                target.parentFile?.mkdirs()
                // A skipped file's bytes are never added to written, so the loop can end below
                // 100.
                if (target.exists() && !overwrite) {
                    continue
                }
                zip.getInputStream(entry).use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            written += read
                            // With a total of 1000, 250 bytes written give 25; minOf caps the
                            // value when entries hold more than they declared.
                            val percent = minOf(100L, written * 100 / total)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                delegate?.percentDone(percent)
                            }
                        }
                    }
                }
            }
            // Sends 100 once when skipped files, missing sizes or an empty archive kept the loop
            // below it.
            if (lastPercent != 100L) {
                delegate?.percentDone(100L)
            }
        }
    }
}
