// Stands in for Telerik's calendar library (com.telerik.*), which can't be had.
package com.telerik.android.common;

public interface Procedure<T> {
    void apply(T argument);
}
