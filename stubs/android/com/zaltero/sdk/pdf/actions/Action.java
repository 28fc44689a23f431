// Stands in for the vendor PDF SDK's Action of a bookmark: here only the document that owns it.
package com.zaltero.sdk.pdf.actions;

import com.zaltero.sdk.pdf.PDFDoc;

public class Action {
    private final PDFDoc document;

    public Action(PDFDoc document) {
        this.document = document;
    }

    public PDFDoc getDocument() {
        return document;
    }
}
