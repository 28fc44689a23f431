// Stands in for the vendor PDF SDK's TextPage: the text of one page, as pdfbox-android's text stripper reads it.
package com.zaltero.sdk.pdf;

import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.zaltero.sdk.PDFException;

import java.io.IOException;

public class TextPage {
    private final String text;

    public TextPage(PDFPage page, int flags) throws PDFException {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(page.getIndex() + 1);
            stripper.setEndPage(page.getIndex() + 1);
            text = stripper.getText(page.doc.getPDDocument());
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    public int getCharCount() {
        return text.length();
    }

    public String getChars(int start, int count) {
        return text.substring(start, start + count);
    }
}
