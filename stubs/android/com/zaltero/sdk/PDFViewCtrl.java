// Stands in for the vendor PDF SDK's PDFViewCtrl: the view that shows a PDFDoc a page (or, facing, two
// pages) at a time. The stand-in Renderer draws the pages; a horizontal swipe turns them, a tap on a
// link annotation reports the link's URI or turns to the page of its destination (pdfbox-android reads the
// annotations), any other tap clicks the view.
package com.zaltero.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.pdf.Renderer;
import com.zaltero.sdk.pdf.actions.Destination;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFViewCtrl extends View {
    public static final int PAGELAYOUTMODE_SINGLE = 1;
    public static final int PAGELAYOUTMODE_FACING = 3;

    public interface IPageEventListener {
        void onPageChanged(int oldPageIndex, int curPageIndex);
    }

    public interface ILinkEventListener {
        void onLinkClicked(String uri);
    }

    private static final float MARGIN = 8f;
    private PDFDoc doc;
    private int currentPage;
    private int pageLayoutMode = PAGELAYOUTMODE_SINGLE;
    private final List<IPageEventListener> pageListeners = new ArrayList<>();
    private ILinkEventListener linkListener;
    private final Bitmap[] pageBitmaps = new Bitmap[2];
    private final int[] bitmapPages = {-1, -1};
    private final GestureDetector gestures;

    public PDFViewCtrl(Context context) {
        this(context, null);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // pdfbox-android reads its fonts and glyph lists from the app's assets.
        PDFBoxResourceLoader.init(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                int step = pageLayoutMode == PAGELAYOUTMODE_FACING ? 2 : 1;
                gotoPage(currentPage + (velocityX < 0 ? step : -step));
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                PDAnnotationLink link = linkAt(e.getX(), e.getY());
                PDAction action = link == null ? null : link.getAction();
                if (action instanceof PDActionURI && linkListener != null) linkListener.onLinkClicked(((PDActionURI) action).getURI());
                else if (link == null || !gotoPage(destinationPage(link))) performClick();
                return true;
            }
        });
    }

    public void setDoc(PDFDoc doc) {
        this.doc = doc;
        currentPage = 0;
        clearBitmaps();
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public void closeDoc() {
        if (doc != null) doc.delete();
        doc = null;
        clearBitmaps();
    }

    public int getPageCount() {
        try {
            return doc == null ? 0 : doc.getPageCount();
        } catch (PDFException e) {
            return 0;
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Shows the page; facing, the pair it belongs to (0-1, 2-3, ...). */
    public boolean gotoPage(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) return false;
        if (pageLayoutMode == PAGELAYOUTMODE_FACING) pageIndex -= pageIndex % 2;
        int oldPage = currentPage;
        currentPage = pageIndex;
        clearBitmaps();
        if (oldPage != pageIndex) {
            for (IPageEventListener listener : new ArrayList<>(pageListeners)) listener.onPageChanged(oldPage, pageIndex);
        }
        return true;
    }

    public void setPageLayoutMode(int mode) {
        pageLayoutMode = mode;
        gotoPage(currentPage);
        clearBitmaps();
    }

    public void registerPageEventListener(IPageEventListener listener) {
        pageListeners.add(listener);
    }

    public void setLinkEventListener(ILinkEventListener listener) {
        linkListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clearBitmaps();
    }

    private void clearBitmaps() {
        bitmapPages[0] = -1;
        bitmapPages[1] = -1;
        invalidate();
    }

    private int shownPages() {
        int shown = pageLayoutMode == PAGELAYOUTMODE_FACING ? 2 : 1;
        return Math.max(0, Math.min(shown, getPageCount() - currentPage));
    }

    /** Where the page in the given slot goes: fitted into its share of the view, centred. */
    private RectF pageRect(PDFPage page, int slot, int slots) {
        float slotWidth = (getWidth() - MARGIN * 2) / slots;
        float scale = Math.min(slotWidth / page.getWidth(), (getHeight() - MARGIN * 2) / page.getHeight());
        float width = page.getWidth() * scale;
        float height = page.getHeight() * scale;
        float left = MARGIN + slotWidth * slot + (slots == 1 ? (slotWidth - width) / 2 : slot == 0 ? slotWidth - width : 0);
        float top = (getHeight() - height) / 2;
        return new RectF(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int slots = pageLayoutMode == PAGELAYOUTMODE_FACING ? 2 : 1;
        for (int slot = 0; slot < shownPages(); slot++) {
            try {
                PDFPage page = doc.getPage(currentPage + slot);
                RectF rect = pageRect(page, slot, slots);
                if (rect.width() < 1 || rect.height() < 1) continue;
                if (bitmapPages[slot] != page.getIndex()) {
                    pageBitmaps[slot] = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
                    Progressive progressive = new Renderer(pageBitmaps[slot]).startRender(page, null);
                    while (progressive.resume() == Progressive.TO_BE_CONTINUED) {
                        // Rendered in steps until done.
                    }
                    bitmapPages[slot] = page.getIndex();
                }
                canvas.drawBitmap(pageBitmaps[slot], null, rect, null);
            } catch (PDFException e) {
                Log.w("PDFViewCtrl", "Page not shown", e);
            }
        }
    }

    /** The link annotation under the view point (x, y), if any. */
    private PDAnnotationLink linkAt(float x, float y) {
        int slots = pageLayoutMode == PAGELAYOUTMODE_FACING ? 2 : 1;
        for (int slot = 0; slot < shownPages(); slot++) {
            try {
                PDFPage page = doc.getPage(currentPage + slot);
                RectF rect = pageRect(page, slot, slots);
                if (!rect.contains(x, y)) continue;
                PDPage pdPage = page.getPDPage();
                PDRectangle box = pdPage.getCropBox();
                float pageX = box.getLowerLeftX() + (x - rect.left) / rect.width() * box.getWidth();
                float pageY = box.getUpperRightY() - (y - rect.top) / rect.height() * box.getHeight();
                for (PDAnnotation annotation : pdPage.getAnnotations()) {
                    if (annotation instanceof PDAnnotationLink && annotation.getRectangle().contains(pageX, pageY)) {
                        return (PDAnnotationLink) annotation;
                    }
                }
            } catch (PDFException | IOException e) {
                Log.w("PDFViewCtrl", "Links not read", e);
            }
        }
        return null;
    }

    /** The index of the page in this document that the link's destination or go-to action leads to; -1 if none. */
    private int destinationPage(PDAnnotationLink link) {
        try {
            Destination destination = Destination.of(doc, link.getDestination(), link.getAction());
            return destination == null ? -1 : destination.getPageIndex(doc);
        } catch (PDFException | IOException e) {
            Log.w("PDFViewCtrl", "Link destination not read", e);
            return -1;
        }
    }
}
