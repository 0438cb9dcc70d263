package com.selronia.libcore.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The library's application class. Log helpers, CONTEXT, VERSION and REVISION come from the base.
 */
public class App extends net.velbeza.android.utilities.Application {

    // The activity currently at the root: LaunchController or AppController, set in their onCreate.
    public static Activity CURRENT_ROOT_CONTROLLER;

    // Store builds keep server error bodies and the push registration row out of sight. Like
    // AppData.clockOnApp, it stays false unless an app sets it: nothing in this app does.
    public static boolean IS_APP_STORE_BUILD = false;

    /**
     * The app's single preferences store, named by getPrefsName().
     */
    public static SharedPreferences getSharedPreferences() {
        return CONTEXT.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    public static void dismissKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) CONTEXT.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the view and shows the soft keyboard for it.
     */
    public static void presentKeyboard(View view) {
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) CONTEXT.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
