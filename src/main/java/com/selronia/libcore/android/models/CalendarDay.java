/*
 * Builds the model for one calendar day from a server JSON object: header and detail text,
 * buttons, sections of typed items, advertisements and availability defaults. Description and
 * detail strings pass through formattedString, which swaps numbered placeholders for dates and
 * times taken from a parameter array. A static map, filled by load as each server response
 * arrives, holds parsed days keyed by their start-of-day date. minDate, maxDate and refreshCache
 * read that map's sorted keys, and refreshCache reloads the whole span they cover. The image
 * getters turn server-sent name strings into bundled drawable resources, matching
 * case-insensitively and falling back to a "none" image.
 */
package com.selronia.libcore.android.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selronia.android.libcore.R;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

/**
 * Serializable, and so are its nested model classes, so a parsed day can travel as one object
 * graph; nested classes that are not static hold a reference to their enclosing day.
 */
public class CalendarDay implements Serializable
{
    /**
     * Numeric codes for the "ItemType" field of each item JSON object; shifts(), leave(),
     * availability(), unavailability() and offered() filter items by these values.
     */
    public enum ItemType
    {
        /**
         * Integer.MAX_VALUE keeps this fallback code from clashing with any real code; fromValue
         * also returns it for codes that are not listed.
         */
        NONE(Integer.MAX_VALUE),
        TEXT(0),
        DOUBLE_TEXT(1),
        SHIFT(2),
        SPLIT_SHIFT(3),
        OFFERED_SHIFT(4),
        AVAILABLE(5),
        UNAVAILABLE(6),
        LEAVE(7),
        SHIFT_SWAP(8),
        TRAINING(9),
        DUMMY(9999);

        private final int value;

        private ItemType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Linear search over the constants. For example, 3 returns SPLIT_SHIFT, while 42 matches
         * nothing and returns NONE instead of throwing.
         */
        public static ItemType fromValue(int value)
        {
            ItemType[] values = ItemType.values();
            for (ItemType type : values)
            {
                if (type.getValue() == value)
                {
                    return type;
                }
            }
            return ItemType.NONE;
        }
    }

    /**
     * One entry inside a Section, such as a shift, leave or availability line. Only JSON parsing
     * or DummyItem can create one, because both constructors are private.
     */
    public static class Item implements Serializable
    {
        public ItemType type;

        public String description;

        /**
         * Raw icon key from the server. getIconImage maps it to a drawable; an empty key gets the
         * "none" image.
         */
        private String _iconImageName;

        /**
         * Used only by DummyItem; it sets empty strings so getIconImage falls through to the
         * default image.
         */
        private Item(ItemType type)
        {
            this.type = type;

            this.description = "";
            this._iconImageName = "";
        }

        private Item(JsonObject json)
        {
            this.type = ItemType.fromValue(json.getInt("ItemType"));
            // Placeholders such as {1} in the description are filled from the matching
            // "Parameters" entries before the text is stored.
            this.description = formattedString(json.getString("Description"), json.getArray("Parameters"));
            this._iconImageName = json.getString("Icon");
        }

        /**
         * Checks the key against each known name in order, ignoring case, and decodes a new Bitmap
         * from app resources on every call, with nothing cached.
         */
        public Bitmap getIconImage()
        {
            if (this._iconImageName.equalsIgnoreCase("LEAVE"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_leave_approved);
            }

            if (this._iconImageName.equalsIgnoreCase("LEAVEREQUESTED"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_leave_applied);
            }

            if (this._iconImageName.equalsIgnoreCase("LEAVEREJECTED"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_leave_denied);
            }

            if (this._iconImageName.equalsIgnoreCase("SWAPAVAIL"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_swap_available);
            }

            if (this._iconImageName.equalsIgnoreCase("SWAPREQUEST"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_swap_requested);
            }

            if (this._iconImageName.equalsIgnoreCase("OFFERED"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_shift_booked_unconfirmed);
            }

            // "SHIFTPULSE" shares the unconfirmed-booking image with "OFFERED".
            if (this._iconImageName.equalsIgnoreCase("SHIFTPULSE"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_shift_booked_unconfirmed);
            }

            if (this._iconImageName.equalsIgnoreCase("SHIFT"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_shift_booked);
            }

            if (this._iconImageName.equalsIgnoreCase("SPLIT"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_shift_split);
            }

            // "CANCELLED" is named explicitly, yet it gets the same image as the fallback below.
            if (this._iconImageName.equalsIgnoreCase("CANCELLED"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_none);
            }

            if (this._iconImageName.equalsIgnoreCase("AVAILABLE"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_available);
            }

            if (this._iconImageName.equalsIgnoreCase("UNAVAILABLE"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_unavailable);
            }
            if (this._iconImageName.equalsIgnoreCase("TRAINING"))
            {
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_training);
            }

            // Any unrecognised key, including the empty one a DummyItem carries, ends up here.
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_none);
        }
    }

    /**
     * A titled group of items inside a day. Item order follows the "Items" array.
     */
    public class Section implements Serializable
    {
        public String title;

        public List<Item> items;

        private Section(JsonObject json)
        {
            // Titles pass through the same clean helper used for the day's header and additional
            // text.
            this.title = Utils.StringUtils.clean(json.getString("SectionTitle"));

            this.items = new ArrayList<>();
            // Each element becomes an Item through the JSON constructor, so its description is
            // formatted on the spot.
            for (JsonObject itemJson : json.getArray("Items"))
            {
                this.items.add(new Item(itemJson));
            }
        }
    }

    /**
     * Promotional block attached to a day, holding a list of advertised adjustments plus display
     * text and a background colour.
     */
    public class Advertisement implements Serializable
    {
        public List<AdvertisedAdjustment> adjustments = new ArrayList<>();
        public String description;
        public int descriptionBackgroundColor;
        public String shortDescription;

        private Advertisement(JsonObject json)
        {
            // Adjustments are built first, in array order, into the list set up in the field
            // initialiser.
            for (JsonObject advertisedAdjustmentJson : json.getArray("AdvertisedAdjustments"))
            {
                this.adjustments.add(new AdvertisedAdjustment(advertisedAdjustmentJson));
            }

            this.description = Utils.StringUtils.clean(json.getString("Description"));
            // The hex string from "BackColourHex" is converted with the project's Color.parseColor
            // into the int stored for drawing.
            this.descriptionBackgroundColor = Color.parseColor(json.getString("BackColourHex"));
            this.shortDescription = Utils.StringUtils.clean(json.getString("ShortDescription"));
        }
    }

    /**
     * Display state of a day's button, read from the "ButtonStatus" code.
     */
    public enum ButtonStatus
    {
        ENABLED(0),
        DISABLED(1),
        HIDDEN(2);

        private final int value;

        private ButtonStatus(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Unknown codes fall back to ENABLED, so an unexpected value from the server leaves the
         * button usable.
         */
        public static ButtonStatus fromValue(int value)
        {
            ButtonStatus[] values = ButtonStatus.values();
            for (ButtonStatus status : values)
            {
                if (status.getValue() == value)
                {
                    return status;
                }
            }
            return ButtonStatus.ENABLED;
        }
    }

    /**
     * Kind of action a day's button performs, read from the "ButtonType" code. CUSTOM_BUTTON pairs
     * with the optional CustomButton payload.
     */
    public enum ButtonType
    {
        SHIFT_SWAP_AVAILABLE(0),
        SHIFT_SWAP_ACCEPT(1),
        SHIFT_SWAP_UPDATE(2),
        AVAILABILITY(3),
        AVAILABLE(4),
        UNAVAILABLE(5),
        REQUEST_LEAVE(6),
        LEAVE_BOOKED(7),
        LEAVE_PENDING(8),
        IM_SICK(9),
        SHIFT_ACCEPT(10),
        TRAINING_ACCEPT(11),
        CUSTOM_BUTTON(12);

        private final int value;

        private ButtonType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Linear search like the other enums. Here an unknown code maps to AVAILABLE, since this
         * enum has no NONE constant.
         */
        public static ButtonType fromValue(int value)
        {
            ButtonType[] values = ButtonType.values();
            for (ButtonType type : values)
            {
                if (type.getValue() == value)
                {
                    return type;
                }
            }
            return ButtonType.AVAILABLE;
        }
    }

    /**
     * Server-defined button with its own label, icon, action target and extra request headers.
     */
    public class CustomButton implements Serializable
    {
        public String titleText;
        public String iconName;
        public String actionUrl;
		public int iconResourceVersion;
		
        /**
         * Header name to value. A repeated "Name" in the JSON keeps the last value, because put
         * overwrites.
         */
        public HashMap<String, String> urlHeaders = new HashMap<>();

        /**
         * With null JSON every field keeps its default: null strings, version 0 and an empty
         * header map.
         */
        private CustomButton(JsonObject json)
        {
            // Needed because Button passes getObject("Custom") straight in, and that value can be
            // null.
            if (json != null)
            {
                this.titleText = json.getString("Text");
                // The icon and action strings are both made absolute against the client's base URL
                // when they are relative.
                this.iconName = addPathToUrl(json.getString("Icon"));
                this.actionUrl = addPathToUrl(json.getString("Action"));
                this.iconResourceVersion = json.getInt("IconResourceVersion");

                // "URLHeaders" is optional, so a missing array leaves the map empty.
                JsonArray<JsonObject> urlHeadersJson = json.getArray("URLHeaders");
                if (urlHeadersJson != null)
                {
                    for (JsonObject urlHeaderJson : urlHeadersJson)
                    {
                        this.urlHeaders.put(urlHeaderJson.getString("Name"), urlHeaderJson.getString("Value"));
                    }
                }
            }
        }

        /**
         * Strings that are null or empty pass through unchanged. So does any string that contains
         * "http:" or "https" anywhere, not just at the start.
         */
        public String addPathToUrl(String urlString)
        {
            // Add In Full URL for Images and Actions when a Relative URL is specified
            if ((urlString != null) && urlString.length() > 0 && !urlString.contains("http:") && !urlString.contains("https"))
            {
                // The base comes from the shared HTTPClient, so relative paths resolve against
                // whatever base URL that client currently holds.
                String baseURL = HTTPClient.getInstance().getBaseURL().toExternalForm();

                // Adds exactly one separator. A base ending in "app" plus "icons/x.png" becomes
                // the base followed by "/icons/x.png". A relative path that itself starts with "/"
                // would still give a double slash.
                if (!baseURL.endsWith("/"))
                {
                    baseURL = baseURL + "/";
                }

                urlString = baseURL + urlString;
            }

            return urlString;
        }


		/**
		 * Builds a flat name for storing the icon locally, with the version number in front so a
		 * new icon version gets a new name.
		 */
		public String getIconFileName()
		{
			// Every character outside letters, digits, '.' and '-' becomes '_'. With version 3 and
			// icon path "img/a b.png", the result is "3img_a_b.png". Scheme separators in an
			// absolute URL are flattened the same way.
			String iconName = this.iconName.replaceAll("[^a-zA-Z0-9.-]", "_");
			return String.format("%d%s", this.iconResourceVersion, iconName);
		}
    }

    /**
     * One action button on a day. The enclosing day owns it, in the order of the "Buttons" array.
     */
    public class Button implements Serializable
    {
        public ButtonType type;
        public ButtonStatus status;

        public CustomButton customButton;

        /**
         * Both codes go through fromValue, so unknown numbers become AVAILABLE and ENABLED instead
         * of failing.
         */
        private Button(JsonObject json)
        {
            this.type = ButtonType.fromValue(json.getInt("ButtonType"));
            this.status = ButtonStatus.fromValue(json.getInt("ButtonStatus"));
            // customButton stays null unless the "Custom" key is present. Callers must check it
            // before use, even when type is CUSTOM_BUTTON.
            if (json.containsKey("Custom"))
            {
                this.customButton = new CustomButton(json.getObject("Custom"));
            }
        }
    }

    /**
     * Trimmed to the start of the day by the constructor, and used as the key in the static cache.
     */
    public Date date;

    public String headerText;
    public String detailText;
    public String additionalText;
    public int additionalTextColor;

    /**
     * Set to "" by the constructor when absent, so getHeaderImage and getIconImageType can call
     * equalsIgnoreCase on it without a null check.
     */
    private String _headerImageName;

    public List<Button> buttons;

    public List<Section> sections;

    public List<Advertisement> advertisements;

    /**
     * False unless the JSON carries "DefaultUnavailable"; the same holds for
     * enableRapidAvailability.
     */
    public boolean defaultUnavailable;
    
    public boolean enableRapidAvailability;
    
    /**
     * Stays null when "DefaultAvailFrom" is missing. The same holds for defaultAvailTo.
     */
    public Date defaultAvailFrom;

    public Date defaultAvailTo;

    /**
     * Earliest loaded day, or null before any load has put days into the cache.
     */
    public static Date minDate()
    {
        return CalendarDay.earliestCachedDate();
    }

    public static Date maxDate()
    {
        return CalendarDay.latestCachedDate();
    }

    /**
     * Process-wide store shared by every load call. Entries are only added or replaced here, never
     * removed, so a later response for the same date replaces the earlier day.
     */
    private static final HashMap<Date, CalendarDay> cache = new HashMap<>();
    public static Map<Date, CalendarDay> cache()
    {
        return CalendarDay.cache;
    }

    /**
     * Sorts a fresh copy of the keys on each call, using Date.compare. The map itself stays
     * unordered, and callers may change the returned list freely.
     */
    private static List<Date> cachedDates()
    {
        List<Date> dates = new ArrayList<>(CalendarDay.cache().keySet());
        Collections.sort(dates, new Comparator<Date>()
                                {
                                        @Override
                                        public int compare(Date lhs, Date rhs)
                                        {
                                            return lhs.compare(rhs);
                                        }
                                }
        );

        return dates;
    }

    /**
     * Walks the full sort just to read the first element. It returns null when the cache is empty.
     */
    public static Date earliestCachedDate()
    {
        Date date = null;
        List<Date> dates = CalendarDay.cachedDates();
        if (dates.size() > 0)
        {
            date = dates.get(0);
        }
        return date;
    }

    /**
     * Mirrors earliestCachedDate, reading the last element of the sorted copy.
     */
    public static Date latestCachedDate()
    {
        Date date = null;
        List<Date> dates = CalendarDay.cachedDates();
        if (dates.size() > 0)
        {
            date = dates.get(dates.size() - 1);
        }
        return date;
    }

    /**
     * Asks HTTPClient for the user's calendar between the two dates, then parses each returned
     * object, caches it and passes the whole batch to resultHandler.
     */
    public static void load(Date startDate, Date endDate, final ResultHandler<List<CalendarDay>> resultHandler)
    {
        HTTPClient.getInstance().getUserCalendar(startDate, endDate, new HTTPClient.ResultHandler<JsonArray<JsonObject>>()
                                             {
                                                 @Override
                                                 public void onResult(JsonArray<JsonObject> json, String digest, Exception error)
                                                 {
                                                     // The list always exists, so on failure (json null)
                                                     // the handler still gets an empty list together with
                                                     // the error.
                                                     List<CalendarDay> days = new ArrayList<>();
                                                     if (json != null)
                                                     {
                                                         for (JsonObject day : json)
                                                         {
                                                             CalendarDay calendarDay = new CalendarDay(day);
                                                             days.add(calendarDay);
                                                             // Each parsed day is cached under its own date, so
                                                             // the response decides the keys, not the requested
                                                             // range.
                                                             CalendarDay.cache.put(calendarDay.date, calendarDay);
                                                         }
                                                     }
                                                     // The handler may be null when the caller only wants
                                                     // the cache filled.
                                                     if (resultHandler != null)
                                                     {
                                                         resultHandler.onResult(days, error);
                                                     }
                                                 }
                                             }
        );
    }

    /**
     * Reloads one range spanning the earliest to the latest cached date, so any dates in between
     * are fetched too, even ones that were never loaded.
     */
    public static void refreshCache(ResultHandler<List<CalendarDay>> resultHandler)
    {
        List<Date> dates = CalendarDay.cachedDates();
        // With an empty cache nothing is requested and resultHandler is never called.
        if (dates.size() > 0)
        {
            CalendarDay.load(dates.get(0), dates.get(dates.size()-1), resultHandler);
        }
    }

    /**
     * Shared by Item descriptions and the day's detail text. It cleans the text, unifies line
     * endings and replaces each {n} with parameter n rendered as a date, time or date-time.
     */
    private static String formattedString(String description, JsonArray<JsonObject> parameters)
    {
        // If clean gives null, the placeholder work is skipped and the final clean receives null.
        String formattedString = Utils.StringUtils.clean(description);

        if (formattedString != null)
        {
            // Make sure we have '\n' line endings regardless of format
            formattedString = formattedString.replaceAll("(\r\n|\r)", "\n");

            // Replace {n} placeholders with the formatted value of parameter n
            String pattern = "\\{\\d+\\}";
            Pattern objectPattern = Pattern.compile(pattern, Pattern.MULTILINE);
            Matcher objectMatcher = objectPattern.matcher(formattedString);
            StringBuffer stringBuffer = new StringBuffer();
            while (objectMatcher.find())
            {
                // Strips the braces from the match: "{12}" gives substring(1, 3), which is "12",
                // then 12.
                int parameterNumber = Integer.parseInt(objectMatcher.group().substring(1, (objectMatcher.group().length() - 1)));
                String replacementString = "";
                // Scans every parameter and does not stop at the first match, so a later entry
                // with the same Number and a usable date and format replaces an earlier one.
                for (JsonObject parameter : parameters)
                {
                    if (parameter.getInt("Number") == parameterNumber)
                    {
                        // Each value is parsed in the working time zone. A value that cannot be
                        // parsed, an unknown FormatName or a missing Number all leave the empty
                        // replacement, which deletes the placeholder.
                        Date parameterDate = Date.dateFromWorkingTimeZoneString(parameter.getString("Value"));
                        if (parameterDate != null)
                        {
                            String formatName = parameter.getString("FormatName");
                            if (formatName.equalsIgnoreCase("DATE"))
                            {
                                replacementString = parameterDate.mediumDateString();
                            }

                            if (formatName.equalsIgnoreCase("TIME"))
                            {
                                replacementString = parameterDate.shortTimeString();
                            }

                            if (formatName.equalsIgnoreCase("DATETIME"))
                            {
                                replacementString = parameterDate.shortString();
                            }
                        }
                    }
                }
                // Writes the text before the match plus the replacement into the buffer. For
                // "Starts {1}" with parameter 1 of format TIME, the result is "Starts " followed
                // by the short time string.
                objectMatcher.appendReplacement(stringBuffer, replacementString);
            }
            // Copies the text after the last placeholder; without it the trailing text would be
            // lost.
            objectMatcher.appendTail(stringBuffer);

            formattedString = stringBuffer.toString();
        }

        // Cleaned again, since the replacements can change the text.
        return Utils.StringUtils.clean(formattedString);
    }

    /**
     * Parses one day object from the calendar endpoint. Buttons, sections and advertisements are
     * built in array order, and the availability fields are optional.
     */
    public CalendarDay(JsonObject json)
    {
        Date date = Date.dateFromWorkingTimeZoneString(json.getString("CalendarDate"));
        // Dropping the time of day means two timestamps on the same calendar day give the same
        // date, which is the cache key. If the date cannot be parsed, the date stays null.
        this.date = (date != null) ? date.dateAtStartOfDay() : null;

        this.headerText = Utils.StringUtils.clean(json.getString("HeaderText"));
        // Detail text uses its own "DetailParameters" array for placeholder values.
        this.detailText = formattedString(json.getString("DetailText"), json.getArray("DetailParameters"));
        this.additionalText = Utils.StringUtils.clean(json.getString("AdditionalInfo"));
        this.additionalTextColor = Color.parseColor(json.getString("AdditionalInfoHex"));

        // The same name string drives getHeaderImage, getIconImageType and getIconImage.
        this._headerImageName = json.getString("HeaderImage");
        if (this._headerImageName == null)
        {
            this._headerImageName = "";
        }

        this.buttons = new ArrayList<>();
        for (JsonObject buttonJson : json.getArray("Buttons"))
        {
            this.buttons.add(new Button(buttonJson));
        }

        this.sections = new ArrayList<>();
        for (JsonObject sectionJson : json.getArray("Sections"))
        {
            this.sections.add(new Section(sectionJson));
        }

        this.advertisements = new ArrayList<>();
        for(JsonObject advertisementJson : json.getArray("Advertisements"))
        {
            this.advertisements.add(new Advertisement(advertisementJson));
        }

        // Reads the flag only when the key exists and keeps false otherwise.
        if (json.containsKey("DefaultUnavailable"))
        {
            this.defaultUnavailable = json.getBoolean("DefaultUnavailable");
        } else
        {
            this.defaultUnavailable = false;
        }

        if (json.containsKey("EnableRapidAvailability"))
        {
            this.enableRapidAvailability = json.getBoolean("EnableRapidAvailability");
        } else
        {
            this.enableRapidAvailability = false;
        }

        // Both default availability bounds are parsed as ISO 8601 UTC, unlike CalendarDate, which
        // uses the working time zone.
        if (json.containsKey("DefaultAvailFrom"))
        {
            this.defaultAvailFrom = Date.dateFromISO8601UTCString(json.getString("DefaultAvailFrom"));
        }

        if (json.containsKey("DefaultAvailTo"))
        {
            this.defaultAvailTo = Date.dateFromISO8601UTCString(json.getString("DefaultAvailTo"));
        }
    }

    /**
     * Chooses the large header artwork. Several names share one image: LEAVE and LEAVEREQUESTED,
     * and SHIFT, SPLIT, SWAPAVAIL and SWAPREQUEST.
     */
    public Bitmap getHeaderImage()
    {
        // A rejected leave has its own image below, so only approved and requested leave share
        // this one.
        if (this._headerImageName.equalsIgnoreCase("LEAVE") || this._headerImageName.equalsIgnoreCase("LEAVEREQUESTED"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_leave);
        }

        if (this._headerImageName.equalsIgnoreCase("LEAVEREJECTED"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_leave_denied);
        }

        if (this._headerImageName.equalsIgnoreCase("OFFERED"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_shift_generic);
        }

        // Every booked-shift variant, swaps included, uses the same booked-shift hero image.
        if (this._headerImageName.equalsIgnoreCase("SHIFT") || this._headerImageName.equalsIgnoreCase("SPLIT") || this._headerImageName.equalsIgnoreCase("SWAPAVAIL") || this._headerImageName.equalsIgnoreCase("SWAPREQUEST"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_shift_booked);
        }

        if (this._headerImageName.equalsIgnoreCase("CANCELLED"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_none);
        }

        if (this._headerImageName.equalsIgnoreCase("AVAILABLE"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_available);
        }

        if (this._headerImageName.equalsIgnoreCase("UNAVAILABLE"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_unavailable);
        }

        if (this._headerImageName.equalsIgnoreCase("PARTAVAILABLE"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_partavailable);
        }

        if (this._headerImageName.equalsIgnoreCase("PARTUNAVAILABLE"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_partunavailable);
        }

        if (this._headerImageName.equalsIgnoreCase("MIXEDAVAILABLE"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_mixedavailable);
        }

        if (this._headerImageName.equalsIgnoreCase("TRAINING"))
        {
            return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_training);
        }

        // The empty name set in the constructor, and any unknown name, fall through to this image.
        return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_hero_none);
    }

    /**
     * Classifies the day's header image name so callers can act on the status without decoding
     * bitmaps.
     */
    public enum IconImageType
    {
        NONE,
        LEAVE_APPROVED,
        LEAVE_APPLIED,
        LEAVE_DENIED,
        SWAP_AVAILABLE,
        SWAP_REQUESTED,
        SHIFT_BOOKED_UNCONFIRMED,
        SHIFT_BOOKED,
        SHIFT_SPLIT,
        AVAILABLE,
        UNAVAILABLE,
        TRAINING,
		PARTIALLYAVAILABLE,
		PARTIALLYUNAVAILABLE,
        MIXEDAVAILABLE,
        DUMMY
    }

    /**
     * The same case-insensitive checks as getHeaderImage, but with each swap and leave state kept
     * separate. It never returns DUMMY, and CANCELLED maps to NONE.
     */
    public IconImageType getIconImageType()
    {
        if (this._headerImageName.equalsIgnoreCase("LEAVE"))
        {
            return IconImageType.LEAVE_APPROVED;
        }

        if (this._headerImageName.equalsIgnoreCase("LEAVEREQUESTED"))
        {
            return IconImageType.LEAVE_APPLIED;
        }

        if (this._headerImageName.equalsIgnoreCase("LEAVEREJECTED"))
        {
            return IconImageType.LEAVE_DENIED;
        }

        if (this._headerImageName.equalsIgnoreCase("SWAPAVAIL"))
        {
            return IconImageType.SWAP_AVAILABLE;
        }

        if (this._headerImageName.equalsIgnoreCase("SWAPREQUEST"))
        {
            return IconImageType.SWAP_REQUESTED;
        }

        if (this._headerImageName.equalsIgnoreCase("OFFERED"))
        {
            return IconImageType.SHIFT_BOOKED_UNCONFIRMED;
        }

        if (this._headerImageName.equalsIgnoreCase("SHIFT"))
        {
            return IconImageType.SHIFT_BOOKED;
        }

        if (this._headerImageName.equalsIgnoreCase("SPLIT"))
        {
            return IconImageType.SHIFT_SPLIT;
        }

        if (this._headerImageName.equalsIgnoreCase("CANCELLED"))
        {
            return IconImageType.NONE;
        }

        if (this._headerImageName.equalsIgnoreCase("AVAILABLE"))
        {
            return IconImageType.AVAILABLE;
        }

        if (this._headerImageName.equalsIgnoreCase("UNAVAILABLE"))
        {
            return IconImageType.UNAVAILABLE;
        }

        if (this._headerImageName.equalsIgnoreCase("PARTAVAILABLE"))
        {
            return IconImageType.PARTIALLYAVAILABLE;
        }
        if (this._headerImageName.equalsIgnoreCase("PARTUNAVAILABLE"))
        {
            return IconImageType.PARTIALLYUNAVAILABLE;
        }

        if (this._headerImageName.equalsIgnoreCase("MIXEDAVAILABLE"))
        {
            return IconImageType.MIXEDAVAILABLE;
        }

        if (this._headerImageName.equalsIgnoreCase("TRAINING"))
        {
            return IconImageType.TRAINING;
        }
        return IconImageType.NONE;
    }

    /**
     * Decodes the small status icon for the type from getIconImageType. Each case returns at once,
     * so there is no fall-through.
     */
    public Bitmap getIconImage()
    {
        IconImageType iconImageType = this.getIconImageType();

        // NONE and DUMMY have no case here and reach the default image after the switch.
        switch (iconImageType)
        {
            case LEAVE_APPROVED:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_leave_approved);

            case LEAVE_APPLIED:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_leave_applied);

            case LEAVE_DENIED:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_leave_denied);

            case SWAP_AVAILABLE:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_swap_available);

            case SWAP_REQUESTED:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_swap_requested);

            case SHIFT_BOOKED_UNCONFIRMED:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_shift_booked_unconfirmed);

            case SHIFT_BOOKED:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_shift_booked);

            case SHIFT_SPLIT:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_shift_split);

            case AVAILABLE:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_available);

            case UNAVAILABLE:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_unavailable);

			case PARTIALLYAVAILABLE:
   				 return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_partially_available);

			case PARTIALLYUNAVAILABLE:
			    return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_partially_unavailable);

            case MIXEDAVAILABLE:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_mixed_availability);

            case TRAINING:
                return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_training);

        }

        // Also covers CANCELLED days and days with an empty header name, since both give NONE.
        return BitmapFactory.decodeResource(App.CONTEXT.getResources(), R.drawable.day_status_none);
    }

    /**
     * Walks sections and then their items in order and keeps those whose type matches. The
     * returned items are the day's own objects, not copies.
     */
    private List<Item> itemsWithType(ItemType type)
    {
        List<Item> items = new ArrayList<>();
        for (Section section : this.sections)
        {
            for (Item item : section.items)
            {
                if (item.type == type)
                {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Builds a new list grouped as all TRAINING items, then SHIFT, then SPLIT_SHIFT, keeping
     * section order inside each group.
     */
    public List<Item> shifts()
    {
        List<Item> items = new ArrayList<>();
        items.addAll(itemsWithType(ItemType.TRAINING));
        items.addAll(itemsWithType(ItemType.SHIFT));
        items.addAll(itemsWithType(ItemType.SPLIT_SHIFT));
        return items;
    }

    public List<Item> leave()
    {
        List<Item> items = new ArrayList<>();
        items.addAll(itemsWithType(ItemType.LEAVE));
        return items;
    }

    public List<Item> availability()
    {
        List<Item> items = new ArrayList<>();
        items.addAll(itemsWithType(ItemType.AVAILABLE));
        return items;
    }

    public List<Item> unavailability()
    {
        List<Item> items = new ArrayList<>();
        items.addAll(itemsWithType(ItemType.UNAVAILABLE));
        return items;
    }

    public List<Item> offered()
    {
        List<Item> items = new ArrayList<>();
        items.addAll(itemsWithType(ItemType.OFFERED_SHIFT));
        return items;
    }

    /**
     * Placeholder item of type DUMMY with empty text. Its empty icon name makes Item.getIconImage
     * return the "none" image.
     */
    public static Item DummyItem()
    {
        return new Item(ItemType.DUMMY);
    }


}
