// Stands in for the vendor PDF SDK's PDFDoc: a PDF document opened from memory. pdfbox-android parses it
// and gives its pages, information dictionary and outline.
package com.zaltero.sdk.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.pdf.objects.PDFDictionary;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PDFDoc {
    private final byte[] data;
    private PDDocument document;

    public PDFDoc(byte[] data) throws PDFException {
        if (data == null) throw new PDFException("No document data");
        this.data = data;
    }

    public boolean isEmpty() {
        return data.length == 0;
    }

    /** Parses the document on the first resume(); a null password opens a document that has none. */
    public Progressive startLoad(byte[] password, boolean cacheStream, Object pause) {
        return () -> {
            try {
                document = PDDocument.load(data, password == null ? "" : new String(password, StandardCharsets.UTF_8));
                return Progressive.FINISHED;
            } catch (IOException e) {
                throw new PDFException(e);
            }
        };
    }

    /** The pdfbox-android document behind this stand-in; it throws until startLoad has run. */
    public PDDocument getPDDocument() throws PDFException {
        if (document == null) throw new PDFException("The document is not loaded");
        return document;
    }

    public int getPageCount() throws PDFException {
        return getPDDocument().getNumberOfPages();
    }

    public PDFPage getPage(int index) throws PDFException {
        if (index < 0 || index >= getPageCount()) throw new PDFException("No page " + index);
        return new PDFPage(this, index, getPDDocument().getPage(index));
    }

    public PDFDictionary getInfo() throws PDFException {
        return new PDFDictionary(getPDDocument().getDocumentInformation().getCOSObject());
    }

    /** The outline's root; a document without an outline gives a root without children. */
    public Bookmark getRootBookmark() throws PDFException {
        return new Bookmark(this, getPDDocument().getDocumentCatalog().getDocumentOutline());
    }

    public void delete() {
        try {
            if (document != null) document.close();
        } catch (IOException ignored) {
            // Nothing is left to release.
        }
        document = null;
    }
}
