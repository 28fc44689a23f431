package com.allalin.pageslibrary.layoutManager;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Places each item at the frame of its layout data (item i at layoutData[i]), scaled, moved in by
 * the spacing and shifted by the scroll offset. Scroll direction: 0 vertical, 1 horizontal, 2
 * both, 3 none. Only items within the view, widened on each side by the extra render space, are
 * attached, and items kept on screen (movies, sounds, web viewers...) always are.
 */
public class TWXFreeFlowLayoutManager extends RecyclerView.LayoutManager {

    private List<? extends TWXLayoutData> layoutData = new ArrayList<>();
    private int scrollDirection;
    private double scale = 1.0;
    // The scale given by setScale, which reset returns to after pinch rescales.
    private double baseScale = 1.0;
    // Scroll position: the content pixel at the view's left and top edge.
    private int offsetX = 0;
    private int offsetY = 0;
    private int initialOffsetX = 0;
    private int initialOffsetY = 0;
    private int extraRenderSpace = 0;
    private int spacingTop = 0;
    private int spacingBottom = 0;
    private int spacingLeft = 0;
    private int spacingRight = 0;
    private final Rect insets = new Rect();

    public TWXFreeFlowLayoutManager(int scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The frames of the items, in adapter order: a page's elements, or the cells a collection
     * calculator has worked out.
     */
    public void setLayoutData(List<? extends TWXLayoutData> layoutData) {
        this.layoutData = layoutData;
        requestLayout();
    }

    public int getScrollDirection() {
        return scrollDirection;
    }

    public void setScrollDirection(int scrollDirection) {
        this.scrollDirection = scrollDirection;
        requestLayout();
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
        this.baseScale = scale;
        requestLayout();
    }

    /**
     * Adds delta to the scale, keeping the content under the focus point in place.
     */
    public void rescale(double delta, float focusX, float focusY) {
        double newScale = scale + delta;
        if (newScale <= 0) return;
        offsetX = (int) Math.round((offsetX + focusX) * newScale / scale - focusX);
        offsetY = (int) Math.round((offsetY + focusY) * newScale / scale - focusY);
        scale = newScale;
        requestLayout();
    }

    public void setExtraRenderSpace(int extraRenderSpace) {
        this.extraRenderSpace = extraRenderSpace;
    }

    public void setSpacing(int top, int bottom, int left, int right) {
        spacingTop = top;
        spacingBottom = bottom;
        spacingLeft = left;
        spacingRight = right;
        requestLayout();
    }

    /**
     * The width and height inside the spacing, which cells are laid out in.
     */
    public int getContentWidth() {
        return getWidth() - spacingLeft - spacingRight;
    }

    public int getContentHeight() {
        return getHeight() - spacingTop - spacingBottom;
    }

    /**
     * The scroll position to start from, and to return to on reset.
     */
    public void setInitialOffset(int dx, int dy) {
        initialOffsetX = dx;
        initialOffsetY = dy;
        offsetX = dx;
        offsetY = dy;
        requestLayout();
    }

    public void reset() {
        scale = baseScale;
        offsetX = initialOffsetX;
        offsetY = initialOffsetY;
        requestLayout();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollDirection == 0 || scrollDirection == 2;
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollDirection == 1 || scrollDirection == 2;
    }

    public boolean isVerticalBegin() {
        return offsetY <= 0;
    }

    public boolean isVerticalEnd() {
        return offsetY >= maxOffsetY();
    }

    public boolean isHorizontalBegin() {
        return offsetX <= 0;
    }

    public boolean isHorizontalEnd() {
        return offsetX >= maxOffsetX();
    }

    /** Left of the leftmost item, relative to the view. */
    public int getFirstWidthItemLeft() {
        int min = Integer.MAX_VALUE;
        for (TWXLayoutData data : layoutData) min = Math.min(min, left(data));
        return layoutData.isEmpty() ? 0 : min;
    }

    /** Top of the topmost item, relative to the view. */
    public int getFirstHeightItemTop() {
        int min = Integer.MAX_VALUE;
        for (TWXLayoutData data : layoutData) min = Math.min(min, top(data));
        return layoutData.isEmpty() ? 0 : min;
    }

    /** Right of the rightmost item, relative to the view. */
    public int getLastWidthItemRight() {
        int max = Integer.MIN_VALUE;
        for (TWXLayoutData data : layoutData) max = Math.max(max, left(data) + data.getWidth(scale));
        return layoutData.isEmpty() ? 0 : max;
    }

    /** Bottom of the bottommost item, relative to the view. */
    public int getLastHeightItemBottom() {
        int max = Integer.MIN_VALUE;
        for (TWXLayoutData data : layoutData) max = Math.max(max, top(data) + data.getHeight(scale));
        return layoutData.isEmpty() ? 0 : max;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        for (TWXLayoutData data : layoutData) {
            data.setVisible(false);
            data.setView(null);
        }
        offsetX = Math.max(0, Math.min(offsetX, maxOffsetX()));
        offsetY = Math.max(0, Math.min(offsetY, maxOffsetY()));
        int count = Math.min(state.getItemCount(), layoutData.size());
        for (int i = 0; i < count; i++) {
            if (isInWindow(layoutData.get(i))) addItem(i, recycler);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(offsetY + dy, maxOffsetY()));
        int consumed = target - offsetY;
        offsetY = target;
        offsetChildrenVertical(-consumed);
        fill(recycler, state);
        return consumed;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(offsetX + dx, maxOffsetX()));
        int consumed = target - offsetX;
        offsetX = target;
        offsetChildrenHorizontal(-consumed);
        fill(recycler, state);
        return consumed;
    }

    /**
     * Brings the item to where the content starts, along the directions that scroll.
     */
    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position >= layoutData.size()) return;
        if (canScrollHorizontally()) offsetX = layoutData.get(position).getLeft(scale);
        if (canScrollVertically()) offsetY = layoutData.get(position).getTop(scale);
        requestLayout();
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return offsetX;
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return contentWidth();
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return getWidth();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return offsetY;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return contentHeight();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    /**
     * After a scroll: recycles the children that left the window and adds the items that came in.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = Math.min(state.getItemCount(), layoutData.size());
        SparseArray<View> attached = new SparseArray<>();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            int position = getPosition(child);
            if (position >= 0 && position < count && isInWindow(layoutData.get(position))) {
                attached.put(position, child);
            } else {
                if (position >= 0 && position < layoutData.size()) {
                    layoutData.get(position).setVisible(false);
                    layoutData.get(position).setView(null);
                }
                removeAndRecycleView(child, recycler);
            }
        }
        for (int i = 0; i < count; i++) {
            if (attached.get(i) == null && isInWindow(layoutData.get(i))) addItem(i, recycler);
        }
    }

    private void addItem(int position, RecyclerView.Recycler recycler) {
        TWXLayoutData data = layoutData.get(position);
        View view = recycler.getViewForPosition(position);
        addView(view);
        int width = data.getWidth(scale);
        int height = data.getHeight(scale);
        calculateItemDecorationsForChild(view, insets);
        view.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(0, width - insets.left - insets.right), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(0, height - insets.top - insets.bottom), View.MeasureSpec.EXACTLY));
        layoutDecorated(view, left(data), top(data), left(data) + width, top(data) + height);
        data.setVisible(true);
        data.setView(view);
    }

    private boolean isInWindow(TWXLayoutData data) {
        if (data.isKeepOnScreen()) return true;
        int left = left(data);
        int top = top(data);
        return left + data.getWidth(scale) >= -extraRenderSpace && left <= getWidth() + extraRenderSpace
                && top + data.getHeight(scale) >= -extraRenderSpace && top <= getHeight() + extraRenderSpace;
    }

    private int left(TWXLayoutData data) {
        return spacingLeft + data.getLeft(scale) - offsetX;
    }

    private int top(TWXLayoutData data) {
        return spacingTop + data.getTop(scale) - offsetY;
    }

    private int contentWidth() {
        int max = 0;
        for (TWXLayoutData data : layoutData) max = Math.max(max, data.getRight(scale));
        return spacingLeft + max + spacingRight;
    }

    private int contentHeight() {
        int max = 0;
        for (TWXLayoutData data : layoutData) max = Math.max(max, data.getBottom(scale));
        return spacingTop + max + spacingBottom;
    }

    private int maxOffsetX() {
        return Math.max(0, contentWidth() - getWidth());
    }

    private int maxOffsetY() {
        return Math.max(0, contentHeight() - getHeight());
    }
}
