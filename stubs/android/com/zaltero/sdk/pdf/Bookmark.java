// Stands in for the vendor PDF SDK's Bookmark: an entry of a PDFDoc's outline, read by pdfbox-android.
package com.zaltero.sdk.pdf;

import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.pdf.actions.Action;
import com.zaltero.sdk.pdf.actions.Destination;

import java.io.IOException;

public class Bookmark {
    private final PDFDoc doc;
    private final PDOutlineNode node;

    Bookmark(PDFDoc doc, PDOutlineNode node) {
        this.doc = doc;
        this.node = node;
    }

    public boolean hasChild() {
        return node != null && node.hasChildren();
    }

    public Bookmark getFirstChild() {
        PDOutlineItem child = node == null ? null : node.getFirstChild();
        return child == null ? null : new Bookmark(doc, child);
    }

    public Bookmark getNextSibling() {
        PDOutlineItem next = node instanceof PDOutlineItem ? ((PDOutlineItem) node).getNextSibling() : null;
        return next == null ? null : new Bookmark(doc, next);
    }

    public String getTitle() {
        return node instanceof PDOutlineItem ? ((PDOutlineItem) node).getTitle() : "";
    }

    /** The page the entry leads to, from its destination or its go-to action; null when it has none. */
    public Destination getDestination() throws PDFException {
        if (!(node instanceof PDOutlineItem)) return null;
        PDOutlineItem item = (PDOutlineItem) node;
        try {
            return Destination.of(doc, item.getDestination(), item.getAction());
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    public Action getAction() {
        return new Action(doc);
    }
}
