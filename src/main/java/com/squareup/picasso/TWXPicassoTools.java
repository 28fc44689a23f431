package com.squareup.picasso;

/**
 * Reaches Picasso's memory cache, which Picasso keeps to its own package.
 */
public final class TWXPicassoTools {

    private TWXPicassoTools() {
    }

    public static void clearCache() {
        Picasso picasso = Picasso.singleton;
        if (picasso != null) {
            picasso.cache.clear();
        }
    }
}
