/*
 * Groups one cached alert dialog with the spinner, icon, title and message views that AlertView
 * updates on each show.
 */
package com.selronia.libcore.android.views;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class DialogHolder {

    public View progressView;
    public ImageView iconView;
    public TextView titleView;
    public TextView messageView;
    public AlertDialog dialog;

}// END OF CLASS
