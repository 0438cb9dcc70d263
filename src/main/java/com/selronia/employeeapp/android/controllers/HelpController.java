/*
 * Shows the server's mobile help page in a JavaScript-enabled web view that fills the controller,
 * with a white loading spinner placed in the host activity's toolbar. viewDidLoad builds the page
 * address from the HTTP client's base URL. It then sets the web view client to show the spinner
 * when a page starts and hide it when it finishes, and starts loading only as its last step. A
 * DONE action in the options menu finishes the whole hosting activity.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.StateSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.views.LoadingSpinner;

import net.velbeza.android.utilities.Device;

public class HelpController extends ViewController {
    private ImageView backButton;
    private ImageView forwardButton;
    private LoadingSpinner activityIndicator;
    private WebView webView;
    private Uri url;

    public HelpController newInstance() {
        return new HelpController();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        // The address is rebuilt from the shared HTTP client each time the view loads, so the help
        // page follows whatever base URL the client holds at that moment.
        url = Uri.parse(String.format("%s/help/mobileApp", HTTPClient.getInstance().getBaseURL().toString()));
        setTitleTextAndColor("Help", AppData.getWhiteLabelContent().mainFontContrast);

        LinearLayout rootView = new LinearLayout(getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);
        getViewGroup().addView(rootView);

        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                activityIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // INVISIBLE keeps the spinner's space in the toolbar while no page is loading.
                activityIndicator.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // A height of 0 with weight 1 lets the web view take all vertical space left in the
        // column.
        rootView.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        activityIndicator = new LoadingSpinner(getActivity());
        activityIndicator.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // WILD_CARD matches every state, so the spinner is white in all states; the tint-list
            // call needs API 21, hence the version check.
            activityIndicator.setIndeterminateTintList(new ColorStateList(new int[][] { StateSet.WILD_CARD }, new int[] { Color.WHITE }));
        }

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(LoadingSpinner.getSize(), LoadingSpinner.getSize(), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // The right margin of 15 goes through Device.toPixels and keeps the spinner off the
        // toolbar's right edge.
        params.setMargins(0, 0, Device.toPixels(15), 0);
        ((ToolbarController) getActivity()).getToolbar().addView(activityIndicator, params);

        // Loading starts last so the spinner already exists when onPageStarted fires; moving this
        // above the spinner setup would reach a null field.
        webView.loadUrl(url.toString());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        com.selronia.employeeapp.android.views.Toolbar.RightButton btnDone = new com.selronia.employeeapp.android.views.Toolbar.RightButton(getActivity());
        btnDone.setText("DONE");
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        MenuItem itemDone = menu.add(btnDone.getText());
        itemDone.setActionView(btnDone);
        itemDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void close() {
        // Finishing the activity removes every controller it hosts, not just this one.
        getActivity().finish();
    }
}
