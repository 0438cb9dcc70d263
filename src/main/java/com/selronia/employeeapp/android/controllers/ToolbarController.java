/*
 * Marks a screen that supplies its own Toolbar through getToolbar.
 */
package com.selronia.employeeapp.android.controllers;

import com.selronia.employeeapp.android.views.Toolbar;

public interface ToolbarController {
    Toolbar getToolbar();
}
