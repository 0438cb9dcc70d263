/*
 * Wraps a sticky-header list with a centred message view that serves as the list's empty view and
 * can also be inserted into the same parent just after the list. The list and the message share
 * alpha and fade in together.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selronia.libcore.android.models.AppData;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SectionedListView extends StickyListHeadersListView
{
	public String noDataMessage = "No data";

	private Label _noDataView;

	public SectionedListView(Context context)
	{
		super(context);
		
		this.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);

		this.setDivider(null);
		this.setDividerHeight(0);
		
		_noDataView = new Label(context);
		_noDataView.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
		_noDataView.setGravity(Gravity.CENTER);
		_noDataView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		_noDataView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Eat any touches while message visible
			}
		});
		
		this.setEmptyView(_noDataView);
	}
	
	public void setNoData(boolean value)
	{
		if (value)
		{
			_noDataView.setText(noDataMessage);
			
			// Insertion happens at most once, only while the message is detached and the list has
			// a parent. Passing false changes nothing, so the message keeps its text and place.
			if (_noDataView.getParent() == null && this.getParent() != null)
			{
				// Insert the empty view right after this list in its parent
				for (int i = 0; i < ((ViewGroup)getParent()).getChildCount(); i++)
				{
					if (((ViewGroup)getParent()).getChildAt(i) == SectionedListView.this)
					{
						((ViewGroup)getParent()).addView(_noDataView, i + 1);
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void setAlpha(float value)
	{
		super.setAlpha(value);
		
		// Kept in step so the message fades along with the list.
		_noDataView.setAlpha(value);
	}
	
	public void fadeIn()
	{
		this.animate().setDuration(300).alpha(1);
		_noDataView.animate().setDuration(300).alpha(1);
	}

	public void reloadData()
	{
		if (getAdapter() != null)
		{
			if (getAdapter() instanceof BaseAdapter)
			{
				((BaseAdapter)getAdapter()).notifyDataSetChanged();
			}
			else
			{
				// An adapter that is not a BaseAdapter cannot be notified, so setting the same
				// adapter again is used to refresh the rows.
				this.setAdapter(getAdapter());
			}
		}
	}
}
