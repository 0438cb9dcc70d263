package com.selronia.employeeapp.android.controllers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.StateSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.views.LoadingSpinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.velbeza.android.utilities.Async;
import net.velbeza.android.utilities.Device;

public class LaunchUrlController extends ViewController {

	/**
	 * Spinner view id shared by all instances; zero means no spinner has been made yet, so the
	 * first controller generates an id and adds one to the toolbar, and later controllers look it
	 * up by this id and reuse it.
	 */
	private static int ID_SPINNER = 0;

	private LoadingSpinner activityIndicator;
	private WebView webView;
	private ImageView backButton;
	private ImageView forwardButton;
	private Uri url;
	private HashMap<String, String> headers;

	/**
	 * Packs url, title and headers into the arguments Bundle that viewDidLoad reads back; headers
	 * may be null, and the page then loads without extra headers.
	 */
	public static LaunchUrlController newInstance(String url, String title, HashMap<String, String> headers) {
		LaunchUrlController controller = new LaunchUrlController();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		args.putSerializable("headers", headers);
		controller.setArguments(args);
		return controller;
	}

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
		// Relative URLs become absolute before parsing, e.g. "help/faq" becomes the base URL
		// followed by "/help/faq".
		this.url = Uri.parse(addPathToUrl(getArguments().getString("url")));
		setTitle(getArguments().getString("title"));
		headers = (HashMap<String, String>) getArguments().getSerializable("headers");

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		getViewGroup().addView(layout);

        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				activityIndicator.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				activityIndicator.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A command URL that fails to load hides the WebView rather than going to the
				// default error handling.
				if (checkInterceptUrl(failingUrl)) {
					Async.doOnMainThread(new Async.Task() {
						@Override
						public void execute(Context context) {
							webView.setVisibility(View.INVISIBLE);
						}
					});
				} else {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
				// shouldInterceptRequest runs off the main thread, so the visibility change is
				// posted to it; the version checks in the two overloads make each URL get checked
				// in only one of them on a given API level. The super response is returned
				// unchanged, so requests are only observed, never altered.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && checkInterceptUrl(request.getUrl().toString())) {
					Async.doOnMainThread(new Async.Task() {
						@Override
						public void execute(Context context) {
							webView.setVisibility(View.INVISIBLE);
						}
					});
				}
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && checkInterceptUrl(url)) {
					Async.doOnMainThread(new Async.Task() {
						@Override
						public void execute(Context context) {
							webView.setVisibility(View.INVISIBLE);
						}
					});
				}
				return super.shouldInterceptRequest(view, url);
			}
		});
		// Zero height with weight 1 lets the WebView take all remaining vertical space.
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f));

        boolean addToToolbar = false;

        // findViewById returns null when the current toolbar does not hold the spinner, and a new
        // one is then created and added below.
        if (ID_SPINNER != 0) {
			activityIndicator = (LoadingSpinner) ((ToolbarController)getActivity()).getToolbar().findViewById(ID_SPINNER);
		}
		if (activityIndicator == null) {
			ID_SPINNER = new ViewIdGenerator().generateViewId();
			activityIndicator = new LoadingSpinner(getActivity());
			activityIndicator.setId(ID_SPINNER);
			addToToolbar = true;
		}

		// Starts hidden because onPageStarted shows it; on API 21+ the indeterminate drawable is
		// tinted white for every state.
		activityIndicator.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activityIndicator.setIndeterminateTintList(new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{Color.WHITE}));
		}

		// These params are used only when the spinner is newly added: 15dp from the right edge,
		// vertically centred.
		Toolbar.LayoutParams params = new Toolbar.LayoutParams(LoadingSpinner.getSize(), LoadingSpinner.getSize(), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		params.setMargins(0, 0, Device.toPixels(15), 0);

		if (addToToolbar) {
			((ToolbarController) getActivity()).getToolbar().addView(activityIndicator, params);
		}

        if (headers != null) {
            webView.loadUrl(url.toString(), headers);
        } else {
            webView.loadUrl(url.toString());
        }
	}

	@Override
	protected boolean handleOnBackPressed() {
		// Returning true consumes the back press; false leaves it unhandled here.
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The spinner sits in the shared toolbar, so it is hidden here so that a load still in
		// progress does not leave it visible after this controller pauses.
		if (activityIndicator != null) {
			activityIndicator.setVisibility(View.GONE);
		}
	}

	// Handles the app's own command URLs; returns true when the URL was one of them.
	private boolean checkInterceptUrl(String url) {
		// Both auth commands match either raw or URL-encoded, so they are also caught inside
		// another URL's parameter, e.g. "t2wappcmd%3A%2F%2Fauthenticated"; the encoding exception
		// cannot occur for UTF-8.
		try {
			if (url.contains("t2wappcmd://authenticated") || url.contains(URLEncoder.encode("t2wappcmd://authenticated", "UTF-8"))) {
				Uri uri = Uri.parse(url);
				Intent data = new Intent();
				data.putExtra("authenticated", true);
				for (String key : uri.getQueryParameterNames()) {
					data.putExtra(key, uri.getQueryParameter(key));
				}
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			// Same handling, with authenticated set to false.
			if (url.contains("t2wappcmd://unauthenticated") || url.contains(URLEncoder.encode("t2wappcmd://unauthenticated", "UTF-8"))) {
				Uri uri = Uri.parse(url);
				Intent data = new Intent();
				data.putExtra("authenticated", false);
				for (String key : uri.getQueryParameterNames()) {
					data.putExtra(key, uri.getQueryParameter(key));
				}
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The close command matches only raw and only at the start of the URL, and finishes
		// without setting a result.
		if (url.startsWith("t2wappcmd://close")) {
			close();
			return true;
		}

		return false;
	}

	private void close() {
		// Posted to the main thread because checkInterceptUrl can run on the WebView's background
		// thread.
		Async.doOnMainThread(new Async.Task() {
			@Override
			public void execute(Context context) {
				getActivity().finish();
			}
		});
	}

	private void closeAndUpdate() {
		Async.doOnMainThread(new Async.Task() {
			@Override
			public void execute(Context context) {
				getActivity().finish();
			}
		});
	}

	public String addPathToUrl(String url) {
		// Null, empty and http:/https: URLs pass through unchanged; any other value is appended to
		// the base URL after exactly one added slash when the base URL lacks a trailing one.
		if (url != null && url.length() > 0 && !url.startsWith("http:") && !url.startsWith("https:")) {
			String newUrl = HTTPClient.getInstance().getBaseURL().toExternalForm();
			if (!newUrl.endsWith("/")) {
				newUrl += "/";
			}
			newUrl += url;
			return newUrl;
		} else {
			return url;
		}
	}

	/**
	 * The empty override keeps this screen's menu without items.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// do not add menu items
	}

	/**
	 * Supplies the spinner's id, using View.generateViewId on API 17+ and its own counter on older
	 * versions.
	 */
	public class ViewIdGenerator {
		private final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

		/**
		 * Generate a value suitable for use in setId(int).
		 * This value will not collide with ID values generated at build time by aapt for R.id.
		 *
		 * @return a generated ID value
		 */
		public int generateViewId() {
			// The compare-and-set loop retries when another thread changes the counter between the
			// read and the update. Values run from 1 to 0x00FFFFFF, then wrap, so returning
			// 0x00FFFFFF sets the next value to 1.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				for (; ; ) {
					final int result = sNextGeneratedId.get();
					// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
					int newValue = result + 1;
					if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
					if (sNextGeneratedId.compareAndSet(result, newValue)) {
						return result;
					}
				}
			} else {
				return View.generateViewId();
			}
		}
	}
}
