package com.allalin.pageslibrary.models.interfaces;

import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter;

/**
 * Told when the background of a page adapter (a page, a state or a scrollable) has loaded.
 */
public interface OnBackgroundedLoadedListener {
    void onBackgroundLoaded(TWXArticleRecyclerPageAdapter adapter);
}
