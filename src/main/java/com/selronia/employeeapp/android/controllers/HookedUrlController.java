/*
 * Opens a caller-given URL, with optional extra request headers, in a web view that closes this
 * screen when the page requests special command URLs. newInstance packs the URL, title, headers
 * and a date into the fragment arguments, and viewDidLoad unpacks them, configures the web view,
 * reuses or creates a toolbar spinner and loads the page. Each request the web view makes is
 * checked against the command prefixes; a match hides the web view and pops the controller, in one
 * case after reloading calendar days for the stored date. Page permission requests are granted
 * only to the scheme, host and port of the opening URL.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.views.AlertView;
import com.selronia.libcore.android.views.LoadingSpinner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.velbeza.android.utilities.Async;
import net.velbeza.android.utilities.Device;

public class HookedUrlController extends ViewController {
    private ImageView backButton;
    private ImageView forwardButton;
    private LoadingSpinner activityIndicator;
    private WebView webView;
    private Uri url;
    private HashMap<String, String> headers;
    /**
     * Static so the spinner's view ID outlives this instance: later screens find the spinner
     * already in the shared toolbar instead of adding another. 0 means no spinner has been made
     * yet.
     */
    private static int ID_SPINNER = 0;
    private Date date;


    /**
     * Everything goes into the arguments bundle so that viewDidLoad reads it from there; the
     * headers and the date are stored as Serializable values.
     */
    public static HookedUrlController newInstance(String url, String title, HashMap<String, String> headers, Date date) {
        HookedUrlController controller = new HookedUrlController();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putSerializable("headers", headers);
        args.putSerializable("date", date);
        controller.setArguments(args);
        return controller;
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        url = Uri.parse(getArguments().getString("url"));
        setTitle(getArguments().getString("title"));
        headers = (HashMap<String, String>) getArguments().getSerializable("headers");
        date = ((Date) getArguments().getSerializable("date"));

        LinearLayout rootView = new LinearLayout(getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);
        getViewGroup().addView(rootView);

        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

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
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebView calls this off the main thread, so the visibility change is posted to
                // it. The version checks here and below let only one of the two overloads act on a
                // given platform, so a command URL is handled once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (checkInterceptUrl(request.getUrl().toString())) {
                        Async.doOnMainThread(new Async.Task() {
                            @Override
                            public void execute(Context context) {
                                webView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } 

                // Returning the default response lets the WebView load the request as usual;
                // hiding the view keeps the page off screen while the controller closes.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (checkInterceptUrl(url)) {
                        Async.doOnMainThread(new Async.Task() {
                            @Override
                            public void execute(Context context) {
                                webView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (isLoadedOrigin(request.getOrigin())) {
                        // The comparison is against the URL this screen opened, not the page
                        // currently shown, so pages reached by navigating elsewhere are denied.
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
        });

        rootView.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        boolean attach_spinner = false;
        // If the toolbar no longer holds a view with that ID, findViewById returns null and a new
        // spinner is made below.
        if (ID_SPINNER != 0) {
            activityIndicator = (LoadingSpinner) ((ToolbarController) getActivity()).getToolbar().findViewById(ID_SPINNER);
        }

        if (activityIndicator == null) {
            attach_spinner = true;
            ID_SPINNER = new ViewIdGenerator().generateViewId();
            activityIndicator = new LoadingSpinner(getActivity());
            activityIndicator.setId(ID_SPINNER);
        }

        activityIndicator.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activityIndicator.setIndeterminateTintList(new ColorStateList(new int[][] { StateSet.WILD_CARD }, new int[] { Color.WHITE }));
        }

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(LoadingSpinner.getSize(), LoadingSpinner.getSize(), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        params.setMargins(0, 0, Device.toPixels(15), 0);
        // Only a newly made spinner is added; a found one is already in the toolbar and keeps the
        // params it was added with.
        if (attach_spinner) {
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
        // Returning true consumes the back press by stepping back in page history; false leaves
        // the press to the default handling.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The spinner sits in the shared toolbar, outside this controller's view, so it must be
        // hidden explicitly when the screen pauses.
        if (activityIndicator != null) {
            activityIndicator.setVisibility(View.GONE);
        }
    }

    private boolean isLoadedOrigin(Uri origin) {
        if (origin == null || url == null || origin.getHost() == null) {
            return false;
        }
        // String.valueOf turns a null scheme into text that cannot equal a real scheme. Ports go
        // through portOf, so an https origin with no port matches an opening URL that names port
        // 443.
        return origin.getHost().equalsIgnoreCase(url.getHost())
                && String.valueOf(origin.getScheme()).equalsIgnoreCase(url.getScheme())
                && portOf(origin) == portOf(url);
    }

    private static int portOf(Uri uri) {
        // getPort returns -1 when the URI names no port; the scheme's default then applies, and
        // any scheme other than https or http stays -1, which equals only another unknown port.
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        return -1;
    }

    // The loaded page requests these command URLs to close this screen.
    private boolean checkInterceptUrl(String url) {
        // closerefresh is tested first because it also starts with the close prefix; in the other
        // order every closerefresh URL would take the plain close path.
        if (url.startsWith("t2wappcmd://closerefresh")) {
            closeAndUpdate();
            return true;
        } else if (url.startsWith("t2wappcmd://close")) {
            close();
            return true;
        }

        return false;
    }

    private void close() {
        Async.doOnMainThread(new Async.Task() {
            @Override
            public void execute(Context context) {
                getNavigationController().popViewController();
            }
        });
    }

    private void closeAndUpdate() {
        Async.doOnMainThread(new Async.Task() {
            @Override
            public void execute(Context context) {
                AlertView.show(getActivity(), "Loading\u2026", AlertView.Mode.LOADING);
                // The stored date is both start and end, so one day is reloaded. The alert is
                // hidden and the screen popped whether the load gave a result or an exception.
                CalendarDay.load(date, date, new ResultHandler<List<CalendarDay>>() {
                    @Override
                    public void onResult(List<CalendarDay> result, Exception ex) {
                        AlertView.hide(getActivity());
                        getNavigationController().popViewController();
                    }
                });
            }
        });
    }

    /**
     * On API 17 and up the platform hands out the ID; below that a per-generator counter does,
     * wrapping back to 1.
     */
    public class ViewIdGenerator {
        private final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

        public int generateViewId() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                for (;;) {
                    final int result = sNextGeneratedId.get();
                    int newValue = result + 1;
                    if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                    // compareAndSet fails if another thread moved the counter between the read and
                    // the write; the loop then retries, so two callers never get the same value
                    // from one generator.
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
