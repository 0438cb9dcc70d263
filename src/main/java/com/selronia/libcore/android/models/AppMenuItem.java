/*
 * Builds one navigation menu entry from JSON: title, icon, target, whether it opens in an external
 * browser view, and extra request headers. The target string decides the entry's type, with fixed
 * app: strings naming built-in screens and anything else treated as a custom page. Relative paths
 * become absolute against the HTTP client's base URL.
 */
package com.selronia.libcore.android.models;

import com.selronia.android.libcore.R;
import com.selronia.libcore.android.DownloadResource;
import com.selronia.libcore.android.HTTPClient;

import java.io.Serializable;
import java.util.HashMap;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

public class AppMenuItem implements Serializable {

    public String title;
    public String iconUrl;
    public String contentUrl;
    public boolean externalWebView;

    public HashMap<String, String> urlHeaders = new HashMap<String, String>();

    // Constructor
    public AppMenuItem(JsonObject json) {
        title = json.getString("Title");

        // The icon download is queued during construction under the name from getIconFileName, so
        // title must already be set.
        iconUrl = addPathToUrl(json.getString("Icon"));
        if (iconUrl != null) {
            DownloadResource.getInstance().queueFile(iconUrl, getIconFileName());
        }

        contentUrl = json.getString("URL");

        // Open it in the browser?
        String launchView = json.getString("LaunchView");
        // A missing LaunchView means an in-app view; any value containing Browser opens
        // externally.
        externalWebView = launchView == null ? false : launchView.contains("Browser");

        // Only custom targets get the base URL prepended; app: strings must stay untouched, or
        // getMenuType would later read them as custom. A prefixed custom URL still matches no app:
        // case, so it stays custom.
        if (AppMenuType.fromString(contentUrl) == AppMenuType.MENU_CUSTOM) {
            contentUrl = addPathToUrl(contentUrl);
        }

        // Headers
        JsonArray<JsonObject> headers = json.getArray("URLHeaders");
        // Headers are optional; with duplicate names, the last value wins.
        if (headers != null) {
            for (JsonObject object : headers) {
                urlHeaders.put(object.getString("Name"), object.getString("Value"));
            }
        }
    }

    public AppMenuType getMenuType() {
        return AppMenuType.fromString(contentUrl);
    }

    private String addPathToUrl(String url) {
        if (url == null || url.length() <= 0) {
            return url;
        }
        // Anything containing neither http: nor https is treated as relative. A base lacking a
        // trailing slash gets one, so a base ending in api and icons/a.png join as api/icons/a.png
        // rather than apiicons/a.png.
        if (!url.contains("http:") && !url.contains("https")) {
            String baseUrl = HTTPClient.getInstance().getBaseURL().toExternalForm();
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            url = baseUrl + url;
        }
        return url;
    }

    public String getIconFileName() {
        // Every character other than letters, digits, dot and hyphen becomes an underscore, so My
        // Shifts becomes My_Shifts; title must not be null.
        return title.replaceAll("[^a-zA-Z0-9.-]", "_");
    }

    public int getDefaultIcon() {
        // MENU_NOTIFICATIONS has no case here and, like any unmatched type, yields 0.
        switch (getMenuType()) {
            case MENU_CUSTOM:
                return R.drawable.menu_default;
            case MENU_SCHEDULE:
                return R.drawable.menu_schedule;
            case MENU_ADJUSTMENTS:
                return R.drawable.menu_leave_early_overtime;
            case MENU_AVAILABILITY:
                return R.drawable.menu_availability;
            case MENU_OFFERED_SHIFTS:
                return R.drawable.menu_offered;
            case MENU_SHIFT_SWAPS:
                return R.drawable.menu_swap;
            case MENU_LEAVE:
                return R.drawable.menu_leave;
            case MENU_SKILLS:
                return R.drawable.menu_skills;
            case MENU_SETTINGS:
                return R.drawable.menu_preferences;
            case MENU_HELP:
                return R.drawable.menu_help;
            case MENU_SIGN_OUT:
                return R.drawable.menu_sign_out;
        }
        return 0;
    }

    public enum AppMenuType {
        MENU_CUSTOM(0),
        MENU_NOTIFICATIONS(1),
        MENU_SCHEDULE(2),
        MENU_ADJUSTMENTS(3),
        MENU_AVAILABILITY(4),
        MENU_OFFERED_SHIFTS(5),
        MENU_SHIFT_SWAPS(6),
        MENU_LEAVE(7),
        MENU_SKILLS(8),
        MENU_SETTINGS(9),
        MENU_HELP(10),
        MENU_SIGN_OUT(11);

        private final int value;
        private AppMenuType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        public static AppMenuType fromValue(int value) {
            for (AppMenuType menuType : values()) {
                if (menuType.value == value) {
                    return menuType;
                }
            }
            return AppMenuType.MENU_CUSTOM;
        }

        /**
         * Matching is exact and case-sensitive; null and any other string, including full URLs,
         * give MENU_CUSTOM.
         */
        public static AppMenuType fromString(String string) {
            if (string == null) {
                return AppMenuType.MENU_CUSTOM;
            }
            switch (string) {
                case "app:Notifications":
                    return AppMenuType.MENU_NOTIFICATIONS;
                case "app:Schedule":
                    return AppMenuType.MENU_SCHEDULE;
                case "app:Adjustments":
                    return AppMenuType.MENU_ADJUSTMENTS;
                case "app:Availability":
                    return AppMenuType.MENU_AVAILABILITY;
                case "app:OfferedShifts":
                    return AppMenuType.MENU_OFFERED_SHIFTS;
                case "app:ShiftSwaps":
                    return AppMenuType.MENU_SHIFT_SWAPS;
                case "app:Leave":
                    return AppMenuType.MENU_LEAVE;
                case "app:Skills":
                    return AppMenuType.MENU_SKILLS;
                case "app:Settings":
                    return AppMenuType.MENU_SETTINGS;
                case "app:Help":
                    return AppMenuType.MENU_HELP;
                case "app:SignOut":
                    return AppMenuType.MENU_SIGN_OUT;
            }
            return AppMenuType.MENU_CUSTOM;
        }
    }
}
