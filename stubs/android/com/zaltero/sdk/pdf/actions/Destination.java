// Stands in for the vendor PDF SDK's Destination: the page a bookmark or a link leads to, from pdfbox-android.
package com.zaltero.sdk.pdf.actions;

import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.pdf.PDFDoc;

import java.io.IOException;

public class Destination {
    private final PDPageDestination destination;

    public Destination(PDPageDestination destination) {
        this.destination = destination;
    }

    /** The page destination given, or that of the go-to action, named ones looked up in doc; null when there is none. */
    public static Destination of(PDFDoc doc, PDDestination destination, PDAction action) throws PDFException, IOException {
        if (destination == null && action instanceof PDActionGoTo) destination = ((PDActionGoTo) action).getDestination();
        if (destination instanceof PDNamedDestination) {
            destination = doc.getPDDocument().getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
        }
        return destination instanceof PDPageDestination ? new Destination((PDPageDestination) destination) : null;
    }

    /** The index of the page in doc; a destination given by number (a remote one) gives that number. */
    public int getPageIndex(PDFDoc doc) throws PDFException {
        PDPage page = destination.getPage();
        return page != null ? doc.getPDDocument().getPages().indexOf(page) : destination.getPageNumber();
    }
}
