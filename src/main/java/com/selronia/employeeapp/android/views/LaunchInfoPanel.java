/*
 * A 370 dp panel with a swipeable pager of info pages and a page indicator laid over its bottom
 * edge. The pages are Fragments created by a FragmentPagerAdapter on the hosting activity's
 * support fragment manager, so the context must be an AppCompatActivity. The panel listens for
 * page changes on the pager and moves the indicator to the selected page. The indicator is sized
 * from the adapter's page count and is made invisible.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selronia.employeeapp.android.R;
import com.selronia.libcore.android.Font;

import net.velbeza.android.utilities.Device;

public class LaunchInfoPanel extends FrameLayout implements ViewPager.OnPageChangeListener {
	/**
	 * The adapter reports this count, and the indicator reads its page count back from the
	 * adapter, so the two always agree.
	 */
	private static final int PAGE_COUNT = 1;
	PageControl _pageIndicator;
	
	/* Constructor
	 *****************************/
	public LaunchInfoPanel(Context context) {
		super(context);
		
		// A parent that adds this panel with its own layout params replaces these ones.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(370)));
		
		ViewPager viewPager = new ViewPager(context);
		// The pager needs a view id, because the fragment pager adapter adds page fragments into
		// it by container id and uses that id in their tags.
		viewPager.setId(this.hashCode());
		viewPager.setOnPageChangeListener(this);
		viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		this.addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// This cast throws if the panel is built with any context other than an AppCompatActivity.
		Adapter adapter = new Adapter(((AppCompatActivity) context).getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		
		_pageIndicator = new PageControl(context);
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM;
		addView(_pageIndicator, layoutParams);
		_pageIndicator.setNumberOfPages(viewPager.getAdapter().getCount());
		_pageIndicator.setCurrentPage(0);
		_pageIndicator.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Required by the listener interface; scroll state and progress are not tracked.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int pageNumber) {
		// Keeps the indicator on the page that was swiped to.
		_pageIndicator.setCurrentPage(pageNumber);
	}
	
	/* Adapter Class
	 *****************************/
	private class Adapter extends FragmentPagerAdapter {
		
		Adapter(FragmentManager manager) {
			super(manager);
		}
		
		@Override
		public Fragment getItem(int position) {
			return Page.newInstance(position);
		}
		
		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}
	
	/* Page Class
	 *****************************/
	public static class Page extends Fragment {
		int _page;
		
		/* newInstance
		 *****************************/
		public static Page newInstance(int page) {
			Page f = new Page();
			Bundle args = new Bundle();
			args.putInt("page", page);
			f.setArguments(args);
			return f;
		}
		
		/* onCreateView
		 *****************************/
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Reads back the page number stored by newInstance; the image chosen below is the same
			// for every page.
			_page = getArguments().getInt("page");
			FrameLayout panel = new FrameLayout(getActivity());
			
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageResource(R.drawable.swipable_panel_1);
			FrameLayout.LayoutParams imageViewLP = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_HORIZONTAL
			);
			// The image is centred horizontally 80 dp from the top, and the white label sits at
			// 263 dp, both inside the 370 dp panel.
			imageViewLP.topMargin = Device.toPixels(80);
			panel.addView(imageView, imageViewLP);
			
			Label label = new Label(getActivity());
			label.setGravity(Gravity.CENTER);
			label.setTextColor(0xFFFFFFFF);
			label.setFont(Font.lightBrandFont(14));
			FrameLayout.LayoutParams labelLP = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_HORIZONTAL
			);
			labelLP.topMargin = Device.toPixels(263);
			panel.addView(label, labelLP);
			return panel;
		}
	}
	
}
