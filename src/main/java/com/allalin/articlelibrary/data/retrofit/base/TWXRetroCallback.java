package com.allalin.articlelibrary.data.retrofit.base;

/**
 * Hears how a call to the distribution platform ended: the status code and body of a successful
 * response, or why it failed (the server's error text when it gave one).
 */
public class TWXRetroCallback<T> {

    public void onResponse(int code, T body) {
    }

    public void onFailure(Throwable t) {
    }
}
