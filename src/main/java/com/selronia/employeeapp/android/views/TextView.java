/*
 * Editable text field built on EditText with its default background removed.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.widget.EditText;

public class TextView extends EditText
{
	public TextView(Context context)
	{
		super(context);

		this.setBackgroundDrawable(null);
	}
}
