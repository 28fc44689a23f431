// Stands in for the vendor PDF SDK's PDFDictionary, such as a document's information dictionary.
package com.zaltero.sdk.pdf.objects;

import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;

public class PDFDictionary {
    private final COSDictionary dictionary;

    public PDFDictionary(COSDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** The entry under key, or null when there is none. */
    public PDFObject getElement(String key) {
        COSBase value = dictionary.getDictionaryObject(key);
        return value == null ? null : new PDFObject(value);
    }
}
