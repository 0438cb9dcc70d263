/*
 * Callback that delivers a loaded result together with any request error.
 */
package com.selronia.libcore.android.models;

public interface ResultHandler<T> {
    public void onResult(T result, Exception error);
}
