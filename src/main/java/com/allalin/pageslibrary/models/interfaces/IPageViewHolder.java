package com.allalin.pageslibrary.models.interfaces;

import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.allalin.pageslibrary.models.TWXPage;
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder;

import java.util.List;

/**
 * A view that shows the pages of an article (a pager of pages, or a single page collection), as
 * the article screen drives it.
 */
public interface IPageViewHolder {
    int getPagesCount();

    int getCurrentPage();

    boolean isPageVisible(int page);

    void showPage(int page, boolean animate);

    void showNextPage(boolean animate);

    void showPreviousPage(boolean animate);

    void goToTopOfPage(boolean animate);

    void goToBottomOfPage(boolean animate);

    boolean areTheSamePages(List<TWXPage> pages);

    void refreshPages(List<TWXPage> pages);

    TWXBaseViewHolder<?> getItemViewHolder(String id);

    void setScale(double scale);

    void setLayoutParams(RelativeLayout.LayoutParams params);

    void setRecycledViewPool(RecyclerView.RecycledViewPool pool);

    void onPause();

    void onResume();

    void onReset(boolean animated, Object data);
}
