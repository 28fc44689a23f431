/*
 * Streams a response body to a file in 64 KB blocks and reports progress as a whole percentage
 * from 0 to 99, only when it changes, leaving 100 for the caller once its own work is done.
 */
package com.allalin.articlelibrary.data.download.jobs

import okhttp3.ResponseBody
import java.io.File

/**
 * Writes a downloaded body to a file, reporting the share written (0 to 99) as it goes.
 */
internal object TWXResourceStreams {

    fun copy(body: ResponseBody, file: File, progress: (Int) -> Unit) {
        // -1 when the length is unknown, and then no progress is reported at all.
        val length = body.contentLength()
        var written = 0L
        var reported = -1
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    written += read
                    if (length > 0) {
                        // Scaled to 99, not 100: 512 of 1024 bytes give 49.
                        val percent = (written * 99 / length).toInt()
                        if (percent != reported) {
                            reported = percent
                            progress(percent)
                        }
                    }
                }
            }
        }
    }
}
