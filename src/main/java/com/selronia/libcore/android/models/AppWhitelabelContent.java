/*
 * Derives the app's color palette and its logo and launch image locations from a white-label JSON
 * object, or from defaults when the object is null. Each color falls back to a fixed default when
 * missing or unparseable, with some defaults depending on AppData.clockOnApp. Darker shades are
 * computed from the main and background colors in HSV space, and the logo download is queued as
 * soon as it is parsed.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.DownloadResource;
import com.selronia.libcore.android.HTTPClient;

import java.io.Serializable;

import net.velbeza.android.utilities.json.JsonObject;

public class AppWhitelabelContent implements Serializable {
    public int mainColor;
    public int mainColorDark;
    public int mainColorLight;
    public int mainFontColor;
    public int mainFontHighlight;
    public int mainFontContrast;


    public int fontColorLight;
    public int fontColorDark;
    public int backgroundColor;
    public int backgroundColorDark;
    public int backgroundColorDarker;
    public int backgroundColorDarkest;

    public int colorKeyline;

    public String logoUrl;
    public String logoFilename;
    public String launchImageUrl;
    public String launchImageFilename;

    // Constructor
    public AppWhitelabelContent(JsonObject json) {
        mainColor = json != null ? stringToColor(json.getString("MainColour")) : 0;
        // stringToColor returns 0 for absent or bad input, so 0 means use the default; a color
        // that really parses to 0, fully transparent black, also gets the default.
        if (mainColor == 0) {
            mainColor = AppData.clockOnApp ?  Color.parseColor("#3DC4E3") : Color.parseColor("#8adcee");
        }

        float hsv[] = new float[3];
        // Scaling the HSV value by 0.8 darkens by a fifth while keeping hue and saturation: a
        // value of 1.0 becomes 0.8.
        Color.colorToHSV(mainColor, hsv);
        hsv[2] *= 0.8f;
        mainColorDark = Color.HSVToColor(hsv);

        mainColorLight = json != null ? stringToColor(json.getString("MainColourLight")) : 0;
        if (mainColorLight == 0) {
            mainColorLight = Color.parseColor("#b3e8f4");
        }
        mainFontColor = json != null ? stringToColor(json.getString("MainFontColour")) : 0;
        if (mainFontColor == 0) {
            mainFontColor = Color.parseColor("#666666");
        }
        mainFontHighlight = mainColor;
        mainFontContrast = json != null ? stringToColor(json.getString("MainFontContrastColour")) : 0;
        if (mainFontContrast == 0) {
            mainFontContrast = Color.parseColor("#FFFFFF");
        }
        fontColorLight = json != null ? stringToColor(json.getString("FontColourLight")) : 0;
        if (fontColorLight == 0) {
            fontColorLight = Color.parseColor("#999999");
        }
        fontColorDark = json != null ? stringToColor(json.getString("FontColourDark")) : 0;
        if (fontColorDark == 0) {
            fontColorDark = Color.parseColor("#333333");
        }
        backgroundColor = json != null ? stringToColor(json.getString("BackgroundColour")) : 0;
        if (backgroundColor == 0) {
            if (AppData.clockOnApp) {
                backgroundColor = Color.parseColor("#f2f1f0");
            } else {
                backgroundColor = Color.parseColor("#FFFFFF");
            }
        }

        // colorToHSV refills the shared array each time, so each shade scales the background's own
        // value rather than compounding: white at 1.0 gives 0.97, 0.94 and 0.91.
        Color.colorToHSV(backgroundColor, hsv);
        hsv[2] *= 0.97f;
        backgroundColorDark = Color.HSVToColor(hsv);

        Color.colorToHSV(backgroundColor, hsv);
        hsv[2] *= 0.94f;
        backgroundColorDarker = Color.HSVToColor(hsv);

        Color.colorToHSV(backgroundColor, hsv);
        hsv[2] *= 0.91f;
        backgroundColorDarkest = Color.HSVToColor(hsv);

        colorKeyline = backgroundColorDarker;

        logoUrl = json != null ? addPathToUrl(json.getString("LogoURL")) : "";
        // A null LogoURL skips the download; otherwise the logo is queued under a fixed file name.
        if (logoUrl != null) {
            logoFilename = "app_logo.png";
            DownloadResource.getInstance().queueFile(logoUrl, logoFilename);
        }
        launchImageUrl = json != null ? addPathToUrl(json.getString("LaunchImageURL")) : "";
        // The launch image file name is fixed, but unlike the logo, nothing is queued for download
        // here.
        launchImageFilename = "app_launch.png";
    }
    private int stringToColor(String string) {
        if (string != null && string.length() > 0) {
            try {
                // Server colors come without a leading hash sign; parse failures are logged and
                // treated as missing.
                return Color.parseColor("#" + string);
            } catch (Exception e) {
                App.log("Unable to parse color from bulkdata");
            }
        }
        return 0;
    }
    private String addPathToUrl(String url) {
        if (url != null) {
            if (!url.contains("http:") && !url.contains("https")) {
                String baseUrl = HTTPClient.getInstance().getBaseURL().toExternalForm();
                if (!baseUrl.endsWith("/")) {
                    baseUrl += "/";
                }
                url = baseUrl + url;
            }
        }
        return url;
    }
}
