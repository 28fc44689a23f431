// Stands in for the vendor PDF SDK's PDFException, which its document, page and view calls throw.
package com.zaltero.sdk;

public class PDFException extends Exception {
    public PDFException(String message) {
        super(message);
    }

    public PDFException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
