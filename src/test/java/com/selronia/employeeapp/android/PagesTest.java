/*
 * Checks pages and images whose addresses and content come from the test server. page fetches a
 * URL directly with the given request headers and returns the body as UTF-8 after requiring status
 * 200. This lets a test confirm what a web view would receive with the headers it sent. width
 * gives a shown bitmap's pixel width, or -1 when there is none. Every test runs on a tall 400 by
 * 1600 dp screen.
 */
package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.CustomUrlController;
import com.selronia.employeeapp.android.controllers.FullScreenController;
import com.selronia.employeeapp.android.controllers.HelpController;
import com.selronia.employeeapp.android.views.ListHeaderView;
import com.selronia.libcore.android.Date;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@Config(qualifiers = "w400dp-h1600dp")
public class PagesTest extends ServerTest
{
    /** The page as the server serves it to a web view sending these headers. */
    static String page(String url, Map<String, String> headers) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(connection::setRequestProperty);
        // A status other than 200 fails here, before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int width(ImageView image)
    {
        // -1 covers a missing or non-bitmap drawable, so a wait for width 64 keeps polling until a
        // bitmap is set.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    /**
     * Help must open in a full-screen web view at /help/mobileApp. One custom item must open an
     * in-app web view whose extra headers make the page show the signed-in user. Another must go
     * to the browser through ACTION_VIEW.
     */
    @Test
    public void helpAndCustomMenuPagesOpenWhereTheirItemsSay() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Help");
        FullScreenController help = opened(FullScreenController.class);
        assertEquals(HelpController.class, help.getIntent().getSerializableExtra("ControllerClass"));
        ShadowWebView helpView = shadowOf(find(root(help), WebView.class));
        assertEquals(url() + "/help/mobileApp", helpView.getLastLoadedUrl());
        assertTrue(page(helpView.getLastLoadedUrl(), Map.of()).contains("Harbour Street Cafe mobile app"));

        tapMenu(app, "Cafe news");
        await(() -> topController(app) instanceof CustomUrlController);
        ShadowWebView news = shadowOf(find(topScreen(app), WebView.class));
        assertEquals(url() + "/pages/news", news.getLastLoadedUrl());
        // Passing the web view's last additional headers repeats its request, so the signed-in
        // text shows that those headers identify the user.
        assertTrue(page(news.getLastLoadedUrl(), news.getLastAdditionalHttpHeaders()).contains("Signed in as Alex Morgan."));

        tapMenu(app, "Staff policies");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url() + "/pages/policies", browser.getDataString());
    }

    /**
     * Logo and icon widths of 160 and 64 show the server images were loaded, and the logo must
     * also be stored as app_logo.png in the files directory. The day note icon is awaited because
     * it may load after the day opens.
     */
    @Test
    public void theLogoMenuIconsAndDayButtonComeFromTheServer() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        View menu = openMenu(app);
        await(() -> findByText(menu, "Sign out") != null);
        assertEquals(160, width((ImageView) ((ViewGroup) find(menu, ListHeaderView.class)).getChildAt(0)));
        // The icon is the second child of the row two levels above the Schedule label.
        assertEquals(64, width((ImageView) ((ViewGroup) findByText(menu, "Schedule").getParent().getParent()).getChildAt(1)));
        assertTrue(new File(app.getFilesDir(), "app_logo.png").exists());

        View dayNote = findByText(openDay(app, new Date().dateAtStartOfDay()).getView(), "Day note");
        ImageView icon = (ImageView) ((ViewGroup) dayNote.getParent()).getChildAt(0);
        await(() -> width(icon) == 64);
    }
}
