// Stands in for the vendor PDF SDK's PDFPage: one page of a PDFDoc with its size, from pdfbox-android.
package com.zaltero.sdk.pdf;

import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.zaltero.sdk.common.Progressive;

import java.io.IOException;

public class PDFPage {
    final PDFDoc doc;
    private final int index;
    private final PDPage page;
    private boolean parsed;

    PDFPage(PDFDoc doc, int index, PDPage page) {
        this.doc = doc;
        this.index = index;
        this.page = page;
    }

    public int getIndex() {
        return index;
    }

    public PDPage getPDPage() {
        return page;
    }

    private boolean isTurned() {
        return page.getRotation() % 180 != 0;
    }

    /** Width as shown, in points: the crop box, turned by the page's rotation. */
    public float getWidth() {
        PDRectangle box = page.getCropBox();
        return isTurned() ? box.getHeight() : box.getWidth();
    }

    public float getHeight() {
        PDRectangle box = page.getCropBox();
        return isTurned() ? box.getWidth() : box.getHeight();
    }

    public boolean isParsed() {
        return parsed;
    }

    /** A page without a content stream. */
    public boolean isEmpty() {
        return !page.hasContents();
    }

    /** Parses the page's content stream on the first resume(); a stream that does not parse is an error. */
    public Progressive startParse(int flags, Object pause, boolean reparse) {
        return () -> {
            try {
                new PDFStreamParser(page).parse();
                parsed = true;
                return Progressive.FINISHED;
            } catch (IOException e) {
                return Progressive.ERROR;
            }
        };
    }
}
