// Stands in for the vendor PDF SDK's Progressive: a job (loading a document, parsing a page, rendering)
// that its caller drives with resume() until it is no longer to be continued.
package com.zaltero.sdk.common;

import com.zaltero.sdk.PDFException;

public interface Progressive {
    int ERROR = 0;
    int TO_BE_CONTINUED = 1;
    int FINISHED = 2;

    int resume() throws PDFException;
}
