/*
 * Lets a component hand out the Toolbar it owns.
 */
package com.selronia.libcore.android.views;

public interface ToolbarController
{
    Toolbar getToolbar();
}
