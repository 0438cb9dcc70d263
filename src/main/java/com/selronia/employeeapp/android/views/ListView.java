/*
 * A list with the theme background, no row dividers, and a Label registered as its empty view
 * showing noDataMessage. setEmptyView only switches the visibility of a view that is already in a
 * layout. setNoData therefore inserts the label into the list's parent, right after the list.
 * Alpha changes and fadeIn are applied to the label as well, so list and label fade together.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.selronia.libcore.android.models.AppData;

public class ListView extends android.widget.ListView {
	/* Variables
	 *****************************/
	private Label _noDataView;
	/**
	 * Read when setNoData(true) runs, so change it before that call.
	 */
	public String noDataMessage = "No data";
	
	/* Constructors
	 *****************************/
	public ListView(Context context) {
		super(context);
		this.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
		this.setDivider(null);
		this.setDividerHeight(0);
		_noDataView = new Label(context);
		_noDataView.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
		_noDataView.setGravity(Gravity.CENTER);
		_noDataView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_noDataView.setClickable(false);
		this.setEmptyView(_noDataView);
	}
	
	/* Getters/Setters
	 *****************************/
	public void setNoData(boolean noData) {
		// The label is inserted only once, because later calls find it already has a parent.
		// Passing false does not remove it, but both values set the parent's clickable flag to
		// match.
		if (noData) {
			_noDataView.setText(noDataMessage);
			
			// Insert the empty view right after this list in the parent
			if (_noDataView.getParent() == null && getParent() != null) {
				ViewGroup parent = (ViewGroup) getParent();
				
				int index;
				// Finds the list among its siblings: with the list at index 2, the label goes in
				// at index 3.
				for (index = 0; index < parent.getChildCount(); index++) {
					if (parent.getChildAt(index) == ListView.this) {
						break;
					}
				}
				parent.addView(_noDataView, index + 1);
			}
		}
		
		if (getParent() != null) {
			((ViewGroup) getParent()).setClickable(noData);
		}
	}
	
	@Override
	public void setAlpha(float alpha) {
		super.setAlpha(alpha);
		_noDataView.setAlpha(alpha);
	}
	
	public void fadeIn() {
		animate().setDuration(300).alpha(1);
		_noDataView.animate().setDuration(300).alpha(1);
	}
	
	public void reloadData() {
		// With header or footer views the list holds its own wrapper around the adapter it was given.
		ListAdapter adapter = getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter() : getAdapter();
		// A BaseAdapter is told its data changed; any other adapter is set again to force the rows
		// to rebuild.
		if (adapter != null) {
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			} else {
				setAdapter(adapter);
			}
		}
	}
	
	public View getViewAtPosition(int position) {
		final int firstPosition = getFirstVisiblePosition();
		// Visible rows map to child views by offset: with the first visible row at 10 and 5
		// children, positions 10 to 14 are on screen and position 12 is child 2. Any other
		// position gets a new view from the adapter with no view to reuse, and that view is not
		// placed on screen.
		final int lastPosition  = firstPosition + getChildCount() - 1;
		
		if (position >= firstPosition && position <= lastPosition) {
			return getChildAt(position - firstPosition);
		} else {
			return getAdapter().getView(position, null, this);
		}
	}
}
