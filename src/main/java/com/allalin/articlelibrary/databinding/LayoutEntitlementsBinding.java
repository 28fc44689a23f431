/*
 * Inflates layout_entitlements and wraps it through bind(). The layout's root is the web view
 * itself, so getRoot() and wvEntitlementsSignup return the same TWXWebView.
 */
package com.allalin.articlelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.allalin.articlelibrary.R;
import com.allalin.pageslibrary.views.webview.TWXWebView;

/**
 * Binding of layout_entitlements (the sign-in web page), as the data-binding generator makes it:
 * a field per view id.
 */
public final class LayoutEntitlementsBinding {
    @NonNull private final TWXWebView rootView;
    @NonNull public final TWXWebView wvEntitlementsSignup;

    private LayoutEntitlementsBinding(@NonNull TWXWebView rootView, @NonNull TWXWebView wvEntitlementsSignup) {
        this.rootView = rootView;
        this.wvEntitlementsSignup = wvEntitlementsSignup;
    }

    @NonNull
    public TWXWebView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutEntitlementsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attach false lets the inflater apply the parent's layout params
        // without adding the view.
        View root = inflater.inflate(R.layout.layout_entitlements, parent, false);
        // attachToParent true needs a non-null parent, or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutEntitlementsBinding bind(@NonNull View rootView) {
        // Both fields receive the one root view; a root that is not a TWXWebView throws
        // ClassCastException.
        return new LayoutEntitlementsBinding((TWXWebView) rootView, (TWXWebView) rootView);
    }
}
