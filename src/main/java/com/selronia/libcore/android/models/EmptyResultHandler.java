/*
 * Callback that carries only the error, if any, from an operation with no result.
 */
package com.selronia.libcore.android.models;

public interface EmptyResultHandler {
    void onResult(Exception error);
}
