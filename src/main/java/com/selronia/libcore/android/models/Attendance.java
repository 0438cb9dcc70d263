/*
 * Models a worker's attendance state and wraps the asynchronous calls that fetch it and clock a
 * shift on or off. The static methods pass the work to an HTTPClient, either the one given or the
 * shared instance, and relay its callback to the caller's handler. A status fetch turns the
 * returned JSON into an Attendance through the private constructor, while clocking on or off
 * passes only the error onward. Each method logs and returns without sending a request when the
 * handler is null.
 */
package com.selronia.libcore.android.models;

import android.location.Location;
import android.util.Log;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;

import java.io.Serializable;

import net.velbeza.android.utilities.json.JsonObject;

public class Attendance implements Serializable {

	private static final long serialVersionUID = 1L;

	public interface ResultHandler<T> {
		void onResult(T result, String statusMessage, Exception error);
	}

	public enum GeoLocationTracking {
		GEO_LOCATION_UNKNOWN(0), GEO_LOCATION_NEVER(1), GEO_LOCATION_FORCED(2), GEO_LOCATION_USER_CHOICE(3);

		private final int value;

		private GeoLocationTracking(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans the constants in order, and an unmatched value such as 7 falls back to
		 * GEO_LOCATION_UNKNOWN instead of throwing.
		 */
		public static GeoLocationTracking fromValue(int value) {
			for (GeoLocationTracking v : values()) {
				if (v.value == value) {
					return v;
				}
			}
			return GEO_LOCATION_UNKNOWN;
		}
	}

	public boolean isClockedOn;
	public Date clockedOn;
	public String shiftDetails;
	public ScheduleShift scheduleShift;
	public long scheduledShiftAttendanceID;
	public GeoLocationTracking locationTracking;
	public Date currentUTC;
	public long handsetTolerance;
	public boolean allowAdhoc;
	public String statusMessage;

	public static void loadAttendanceStatus(HTTPClient httpClient, ResultHandler<Attendance> resultHandler) {
		// An attendance ID of 0, for the current status, is passed when the caller gives none.
		loadAttendanceStatus(httpClient, 0, resultHandler);
	}

	/**
	 * Uses the shared HTTPClient instance, unlike the overload above that takes a client.
	 */
	public static void loadAttendanceStatus(ResultHandler<Attendance> resultHandler) {
		loadAttendanceStatus(HTTPClient.getInstance(), 0, resultHandler);
	}

	public static void loadAttendanceStatus(HTTPClient httpClient, int shiftAttendanceID, final ResultHandler<Attendance> resultHandler) {
		// Checked before any request, so a null handler means no network call is made.
		if (resultHandler == null) {
			Log.e("Time2Work", "resultHandler can not be null.");
			return;
		}

		httpClient.getAttendanceStatus(shiftAttendanceID, new HTTPClient.ResultHandler<JsonObject>() {
			@Override
			public void onResult(JsonObject result, String digest, Exception error) {
				// A missing body is reported like an error, with a null result and status message;
				// error itself may be null when only the body is absent.
				if (error != null || result == null) {
					resultHandler.onResult(null, null, error);
				} else {
					// The status message is passed raw from the JSON, while the object's
					// statusMessage field holds the cleaned copy.
					resultHandler.onResult(new Attendance(result), result.getString("StatusMessage"), null);
				}
			}
		});
	}

	public static void clockOn(Location currentLocation, ScheduleShift scheduleShift, final EmptyResultHandler resultHandler) {
		if (resultHandler == null) {
			Log.e("Time2Work", "resultHandler can not be null.");
		} else {
			HTTPClient.getInstance().clockOn(currentLocation, scheduleShift, new HTTPClient.ResultHandler<JsonObject>() {
				@Override
				public void onResult(JsonObject result, String digest, Exception error) {
					// Success is signalled by a null error, and the response body and digest are
					// dropped.
					resultHandler.onResult(error);
				}
			});
		}
	}

	public static void clockOff(Location currentLocation, Attendance attendance, final EmptyResultHandler resultHandler) {
		if (resultHandler == null) {
			Log.e("Time2Work", "resultHandler can not be null.");
		} else {
			HTTPClient.getInstance().clockOff(currentLocation, attendance, new HTTPClient.ResultHandler<JsonObject>() {
				@Override
				public void onResult(JsonObject result, String digest, Exception error) {
					resultHandler.onResult(error);
				}
			});
		}
	}

	/**
	 * Keys are read with fixed casing, including the lower-case "shiftdetails". Optional keys are
	 * null-checked so their fields keep Java defaults (null or 0) when absent, while IsClockedOn,
	 * ClockedOn, GeoLocationTracked and StatusMessage are read without a check.
	 */
	private Attendance(JsonObject jsonObject) {
		isClockedOn = jsonObject.getBoolean("IsClockedOn");
		clockedOn = Date.dateFromWorkingTimeZoneString(jsonObject.getString("ClockedOn"));
		shiftDetails = Utils.StringUtils.clean(jsonObject.getString("shiftdetails"));
		if (jsonObject.get("ScheduleShift") != null) {
			scheduleShift = new ScheduleShift(jsonObject.getObject("ScheduleShift"));
		}
		if (jsonObject.get("ScheduleShiftAttendanceID") != null) {
			scheduledShiftAttendanceID = jsonObject.getLong("ScheduleShiftAttendanceID");
		}
		locationTracking = GeoLocationTracking.fromValue(jsonObject.getInt("GeoLocationTracked"));
		if (jsonObject.get("CurrentUTC") != null) {
			currentUTC = Date.dateFromISO8601UTCString(jsonObject.getString("CurrentUTC"));
		}
		if (jsonObject.get("HandsetTolerance") != null) {
			handsetTolerance = jsonObject.getLong("HandsetTolerance");
		}
		// An explicit default, so a response without AllowAdhoc leaves ad hoc clocking disallowed.
		allowAdhoc = false;
		if (jsonObject.get("AllowAdhoc") != null) {
			allowAdhoc = jsonObject.getBoolean("AllowAdhoc");
		}
		statusMessage = Utils.StringUtils.clean(jsonObject.getString("StatusMessage"));
	}
}
