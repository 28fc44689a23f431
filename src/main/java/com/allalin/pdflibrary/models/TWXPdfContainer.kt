/*
 * Wraps a loaded PDFDoc together with the path it came from, built either by reading a file from
 * disk or from bytes already in memory; both constructors set doc and path together.
 */
package com.allalin.pdflibrary.models

import com.zaltero.sdk.PDFException
import com.zaltero.sdk.pdf.PDFDoc
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class TWXPdfContainer {

    lateinit var doc: PDFDoc
        private set
    lateinit var path: String
        private set

    @Throws(IOException::class, PDFException::class)
    constructor(path: String) {
        val file = File(path)
        // A missing file returns early and leaves doc and path unset, so reading either one
        // afterwards throws UninitializedPropertyAccessException.
        if (!file.exists()) return

        val fileInputStream = FileInputStream(file)
        val length = fileInputStream.available()
        val data = ByteArray(length)
        val bufferedInputStream = BufferedInputStream(fileInputStream)
        bufferedInputStream.read(data, 0, length)
        bufferedInputStream.close()
        fileInputStream.close()
        doc = PDFDoc(data)
        this.path = path
    }

    @Throws(PDFException::class)
    constructor(bytes: ByteArray, path: String) {
        doc = PDFDoc(bytes)
        this.path = path
    }
}
