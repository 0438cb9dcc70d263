/*
 * Shows a web page from a menu item's URL, title and optional headers in a WebView with JavaScript
 * and DOM storage enabled. A spinner in the host's toolbar is reused across instances through a
 * static view id and is visible while a page loads. Web permission requests are granted only when
 * the scheme, host and port match the loaded URL. File-chooser requests open a system picker,
 * whose result comes back through onActivityResult to the stored uploadMessage callback. Back
 * presses step back through the WebView's history first.
 */
package com.selronia.employeeapp.android.controllers;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selronia.libcore.android.models.AppMenuItem;
import com.selronia.libcore.android.views.LoadingSpinner;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.velbeza.android.utilities.Device;

public class CustomUrlController extends ViewController
{
    private Uri url;
    private WebView webView;
    private LoadingSpinner activityIndicator;

    private ImageView backButton;
    private ImageView forwardButton;

    /**
     * Passed only to the first loadUrl call, and null selects the plain load.
     */
    private HashMap<String, String> headers;

    /**
     * Copies the title, URL and headers into the arguments, and viewDidLoad reads them back under
     * the same keys.
     */
    public static CustomUrlController newInstance(AppMenuItem content)
    {
        CustomUrlController controller = new CustomUrlController();
        Bundle bundle = new Bundle();
        bundle.putString("title", content.title);
        bundle.putString("url", content.contentUrl);
        bundle.putSerializable("headers", content.urlHeaders);
        controller.setArguments(bundle);
        return controller;
    }

    @Override
    protected void viewDidLoad()
    {
        super.viewDidLoad();

        url = Uri.parse(getArguments().getString("url"));
        setTitle(getArguments().getString("title"));
        headers = (HashMap<String, String>) getArguments().getSerializable("headers");

        LinearLayout main = new LinearLayout(getActivity());
        main.setOrientation(LinearLayout.VERTICAL);
        getViewGroup().addView(main);

        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        // Allows media to play without a user gesture. The setting exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webView.setWebViewClient(new WebViewClient()
        {

            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // activityIndicator is assigned further down in viewDidLoad, before loadUrl runs,
                // so it is already set when the page callbacks arrive.
                activityIndicator.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                activityIndicator.setVisibility(View.GONE);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        webView.setWebChromeClient( new WebChromeClient()
        {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onPermissionRequest(PermissionRequest request)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // For example, an https origin without a port matches a page URL that uses
                    // https on port 443, while a different host or scheme is denied.
                    if (isSameOrigin(request.getOrigin()))
                    {
                        request.grant(request.getResources());
                    }
                    else
                    {
                        request.deny();
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams)
            {
                // make sure there is no existing message
                if (uploadMessage != null)
                {
                    // The earlier callback is answered with null before a new one is stored, so no
                    // callback the WebView handed out is left without a value.
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // we'll need this later
                    uploadMessage = filePathCallback;

                    Intent intent = fileChooserParams.createIntent();
                    try
                    {
                        // The picker's result arrives in onActivityResult under
                        // REQUEST_SELECT_FILE, which passes it to uploadMessage.
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // no file chooser available
                        uploadMessage = null;

                        Toast.makeText( getContext(),
                                "Cannot Open File Chooser", Toast.LENGTH_LONG  ).show();
                        return false;
                    }
                }
                else
                {
                    // only supported on Lollipop and above
                    uploadMessage = null;
                    Toast.makeText( getContext(),
                            "Only supported on Android 5+", Toast.LENGTH_LONG  ).show();
                    return false;
                }

                // Returning true tells the WebView that the stored callback will be answered
                // later.
                return true;
            }
        } );

        main.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // Because ID_SPINNER is static, a later instance finds the spinner an earlier one added to
        // the host toolbar instead of adding a second one. The host activity must implement
        // ToolbarController.
        if (ID_SPINNER != 0)
        {
            Toolbar toolbar = ((ToolbarController) getActivity()).getToolbar();
            activityIndicator = (LoadingSpinner) toolbar.findViewById(ID_SPINNER);
        }

        boolean newItem = false;

        // When no id is stored, or no view with that id is in this toolbar, a new spinner is
        // created and the static id is replaced with a freshly generated one.
        if (activityIndicator == null)
        {
            newItem = true;
            ID_SPINNER = new ViewIdGenerator().generateViewId();
            activityIndicator = new LoadingSpinner(getActivity());
            activityIndicator.setId(ID_SPINNER);
        }

        // Stays hidden until onPageStarted shows it.
        activityIndicator.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            activityIndicator.setIndeterminateTintList(new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{Color.WHITE}));
        }

        // These params are built every time but are used only when the spinner is new.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(LoadingSpinner.getSize(), LoadingSpinner.getSize(), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        params.setMargins(0, 0, Device.toPixels(15), 0);

        if (newItem)
        {
            ((ToolbarController) getActivity()).getToolbar().addView(activityIndicator, params);
        }

        if (headers != null)
        {
            webView.loadUrl(url.toString(), headers);
        }
        else
        {
            webView.loadUrl(url.toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A request code other than REQUEST_SELECT_FILE, or no pending callback, is ignored.
        // parseResult turns the picker's result code and intent into the Uri array given to the
        // WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            if (requestCode != REQUEST_SELECT_FILE)
            {
                return;
            }

            if (uploadMessage == null)
            {
                return;
            }

            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
        else
        {
            Toast.makeText(getContext(), "Failed to select content", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Two URIs match when the scheme and host are equal ignoring case and the effective ports are
     * equal. A null origin, or a loaded URL without a scheme or host, never matches.
     */
    private boolean isSameOrigin(Uri origin)
    {
        if (origin == null || url == null) return false;
        String scheme = url.getScheme();
        String host = url.getHost();
        return scheme != null && host != null
                && scheme.equalsIgnoreCase(origin.getScheme())
                && host.equalsIgnoreCase(origin.getHost())
                && effectivePort(url) == effectivePort(origin);
    }

    /**
     * Fills in the default port for http and https when the URI has none, so "https" without a
     * port equals port 443. Any other scheme without a port gives -1, which matches another -1.
     */
    private static int effectivePort(Uri uri)
    {
        int port = uri.getPort();
        if (port != -1) return port;
        String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme)) return 443;
        if ("http".equalsIgnoreCase(scheme)) return 80;
        return -1;
    }

    /**
     * Returns true when the press was used to go back in the WebView's history, and false when
     * there is no history to go back to.
     */
    @Override
    protected boolean handleOnBackPressed()
    {
        if (webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (activityIndicator != null)
        {
            // The spinner may be shared with other instances through the toolbar, so it is hidden
            // while this page is not in front.
            activityIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Before API 17, a compare-and-set loop takes the counter's value and advances it, wrapping
     * from above 0x00FFFFFF back to 1. The counter belongs to each generator instance and starts
     * at 1. From API 17 the platform's View.generateViewId is used instead.
     */
    public class ViewIdGenerator
    {
        private final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

        public int generateViewId()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                for (; ; )
                {
                    final int result = sNextGeneratedId.get();
                    int newValue = result + 1;
                    if (newValue > 0x00FFFFFF) newValue = 1;
                    if (sNextGeneratedId.compareAndSet(result, newValue))
                    {
                        return result;
                    }
                }
            }
            else
            {
                return View.generateViewId();
            }
        }
    }

    /**
     * Shared by all instances, and 0 means no spinner id has been generated yet.
     */
    private static int ID_SPINNER = 0;

    /**
     * Request code that links the file-chooser activity to onActivityResult.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * The pending WebView file-chooser callback, set in onShowFileChooser and cleared once it has
     * been answered.
     */
    public ValueCallback<Uri[]> uploadMessage;
}
