/*
 * Inflates one paywall row through inflate() and bind(), which finds the three text views by id.
 * setPurchaseOption then copies an option's title, info and price into them at once. The caller
 * sets a new option whenever the row is reused.
 */
package com.allalin.articlelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption;

/**
 * Binding of layout_paywall_item (one paywall row), as the data-binding generator makes it: a
 * field per view id and the layout's variable purchaseOption, whose title, info and price it shows.
 */
public final class LayoutPaywallItemBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView paywallItemTitle;
    @NonNull public final TextView paywallItemInfo;
    @NonNull public final TextView paywallItemPrice;
    /**
     * The last option given to setPurchaseOption; null until one is set.
     */
    @Nullable private TWXNewPurchaseOption mPurchaseOption;

    private LayoutPaywallItemBinding(@NonNull LinearLayout rootView, @NonNull TextView paywallItemTitle, @NonNull TextView paywallItemInfo,
                                     @NonNull TextView paywallItemPrice) {
        this.rootView = rootView;
        this.paywallItemTitle = paywallItemTitle;
        this.paywallItemInfo = paywallItemInfo;
        this.paywallItemPrice = paywallItemPrice;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @Nullable
    public TWXNewPurchaseOption getPurchaseOption() {
        return mPurchaseOption;
    }

    public void setPurchaseOption(@Nullable TWXNewPurchaseOption purchaseOption) {
        // Kept only so getPurchaseOption can return it; the views below are updated right away,
        // not in a later binding pass.
        mPurchaseOption = purchaseOption;
        // A null option clears all three texts and hides the info line.
        paywallItemTitle.setText(purchaseOption == null ? null : purchaseOption.getTitle());
        String info = purchaseOption == null ? null : purchaseOption.getInfo();
        paywallItemInfo.setText(info);
        // The info line takes space only when it has text: null or "" gives GONE, e.g. "Billed
        // yearly" gives VISIBLE.
        paywallItemInfo.setVisibility(info == null || info.isEmpty() ? View.GONE : View.VISIBLE);
        paywallItemPrice.setText(purchaseOption == null ? null : purchaseOption.getPrice());
    }

    @NonNull
    public static LayoutPaywallItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_paywall_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutPaywallItemBinding bind(@NonNull View rootView) {
        // Each lookup returns null if the layout lacks that id, even though the fields are marked
        // @NonNull.
        return new LayoutPaywallItemBinding((LinearLayout) rootView, rootView.findViewById(R.id.paywall_item_title),
                rootView.findViewById(R.id.paywall_item_info), rootView.findViewById(R.id.paywall_item_price));
    }
}
