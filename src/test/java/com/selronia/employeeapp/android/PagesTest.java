package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static com.selronia.employeeapp.android.Views.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.CustomUrlController;
import com.selronia.employeeapp.android.controllers.FullScreenController;
import com.selronia.employeeapp.android.controllers.HelpController;
import com.selronia.employeeapp.android.controllers.ScheduleDayController;
import com.selronia.employeeapp.android.views.DayStatusToolbar;
import com.selronia.employeeapp.android.views.ListHeaderView;
import com.telerik.widget.calendar.CalendarCell;
import com.telerik.widget.calendar.RadCalendarView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@Config(qualifiers = "w400dp-h1600dp")
public class PagesTest extends ServerTest
{
    static Object top(AppController app)
    {
        return app.getSupportFragmentManager().findFragmentById(R.id.app_controller_content);
    }

    static View menu(AppController app)
    {
        app.getDrawer().openDrawer(Gravity.START, false);
        View menu = app.getMenuController().getView();
        await(() -> findByText(menu, "Sign out") != null);
        return menu;
    }

    /** The page as the server serves it to a web view sending these headers. */
    static String page(String url, Map<String, String> headers) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(connection::setRequestProperty);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int width(ImageView image)
    {
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void helpAndCustomMenuPagesOpenWhereTheirItemsSay() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        tapRow(menu(app), "Help");
        FullScreenController help = opened(FullScreenController.class);
        assertEquals(HelpController.class, help.getIntent().getSerializableExtra("ControllerClass"));
        ShadowWebView helpView = shadowOf((WebView) find(root(help), v -> v instanceof WebView));
        assertEquals(url() + "/help/mobileApp", helpView.getLastLoadedUrl());
        assertTrue(page(helpView.getLastLoadedUrl(), Map.of()).contains("Harbour Street Cafe mobile app"));

        tapRow(menu(app), "Cafe news");
        await(() -> top(app) instanceof CustomUrlController);
        ShadowWebView news = shadowOf((WebView) find(((CustomUrlController) top(app)).getView(), v -> v instanceof WebView));
        assertEquals(url() + "/pages/news", news.getLastLoadedUrl());
        assertTrue(page(news.getLastLoadedUrl(), news.getLastAdditionalHttpHeaders()).contains("Signed in as Alex Morgan."));

        tapRow(menu(app), "Staff policies");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url() + "/pages/policies", browser.getDataString());
    }

    @Test
    public void theLogoMenuIconsAndDayButtonComeFromTheServer() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        View menu = menu(app);
        assertEquals(160, width((ImageView) ((ViewGroup) find(menu, v -> v instanceof ListHeaderView)).getChildAt(0)));
        assertEquals(64, width((ImageView) ((ViewGroup) findByText(menu, "Schedule").getParent().getParent()).getChildAt(1)));
        assertTrue(new File(app.getFilesDir(), "app_logo.png").exists());

        RadCalendarView calendar = (RadCalendarView) find(root(app), v -> v instanceof RadCalendarView);
        Field cells = RadCalendarView.class.getDeclaredField("cells");
        cells.setAccessible(true);
        long today = new com.selronia.libcore.android.Date().dateAtStartOfDay().millisecondsSince1970();
        CalendarCell cell = ((List<CalendarCell>) cells.get(calendar)).stream().filter(c -> c.getDate() == today && c.getWidth() > 0).findFirst().get();
        long now = SystemClock.uptimeMillis();
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        await(() -> top(app) instanceof ScheduleDayController);
        View dayNote = findByText(((ScheduleDayController) top(app)).getView(), "Day note");
        ImageView icon = (ImageView) ((ViewGroup) dayNote.getParent()).getChildAt(0);
        await(() -> width(icon) == 64);
    }
}
