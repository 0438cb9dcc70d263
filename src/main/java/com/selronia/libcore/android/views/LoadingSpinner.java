/*
 * A ProgressBar that gives itself square layout params of getSize(), Device.toPixels(30), per
 * side; a parent adding it with its own params replaces them.
 */
package com.selronia.libcore.android.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import net.velbeza.android.utilities.Device;

public class LoadingSpinner extends ProgressBar {

    public static int getSize() {
        return Device.toPixels(30);
    }

    public LoadingSpinner(Context context) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(getSize(), getSize()));
    }

}// END OF CLASS
