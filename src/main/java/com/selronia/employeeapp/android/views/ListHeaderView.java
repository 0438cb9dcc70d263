/*
 * An empty header whose only content is a one-pixel keyline divider pinned to its bottom edge; its
 * height comes from whatever layout params the caller gives it.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.selronia.libcore.android.models.AppData;

public class ListHeaderView extends FrameLayout {
	/* Constructors
	 *****************************/
	public ListHeaderView(Context context) {
		super(context);
		
		LayoutParams params;
		View         divider = new View(context);
		divider.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
		params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				1,
				Gravity.BOTTOM
		);
		addView(divider, params);
	}
}
