// Stands in for the vendor PDF SDK's Renderer, which draws a page into a bitmap. pdfbox-android renders
// the page, scaled to the bitmap; if that fails, the page shows as a plain light sheet of its size.
package com.zaltero.sdk.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.zaltero.sdk.common.Progressive;

public class Renderer {
    private final Bitmap bitmap;

    public Renderer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Progressive startRender(PDFPage page, Object pause) {
        return () -> {
            bitmap.eraseColor(Color.WHITE);
            try {
                float scale = bitmap.getWidth() / page.getWidth();
                Bitmap image = new PDFRenderer(page.doc.getPDDocument()).renderImage(page.getIndex(), scale);
                new Canvas(bitmap).drawBitmap(image, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            } catch (Exception e) {
                Log.w("Renderer", "Page " + page.getIndex() + " shows as a blank sheet", e);
            }
            return Progressive.FINISHED;
        };
    }
}
