// Stands in for the vendor PDF SDK's Destination: the page a bookmark leads to, from pdfbox-android.
package com.zaltero.sdk.pdf.actions;

import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.pdf.PDFDoc;

public class Destination {
    private final PDPageDestination destination;

    public Destination(PDPageDestination destination) {
        this.destination = destination;
    }

    /** The index of the page in doc; a destination given by number (a remote one) gives that number. */
    public int getPageIndex(PDFDoc doc) throws PDFException {
        PDPage page = destination.getPage();
        return page != null ? doc.getPDDocument().getPages().indexOf(page) : destination.getPageNumber();
    }
}
