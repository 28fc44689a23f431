package com.allalin.pageslibrary.models.interfaces;

import com.allalin.pageslibrary.models.TWXPage;
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder;

import java.util.List;

/**
 * What a pager adapter or a page adapter offers to the view showing its pages: lookups of element
 * holders by id and the page lifecycle.
 */
public interface IPageViewAdapter {
    boolean areTheSamePages(List<TWXPage> pages);

    void refreshPages(List<TWXPage> pages);

    TWXBaseViewHolder<?> getItemViewHolder(String id);

    void onPause();

    void onResume();

    void onReset(boolean animated, Object sender);
}
