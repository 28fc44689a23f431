// Stands in for the vendor PDF SDK's PDFObject: one value of a PDF dictionary.
package com.zaltero.sdk.pdf.objects;

import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSString;

public class PDFObject {
    private final COSBase object;

    PDFObject(COSBase object) {
        this.object = object;
    }

    /** The text of a string object; other objects give an empty string. */
    public String getString() {
        return object instanceof COSString ? ((COSString) object).getString() : "";
    }
}
