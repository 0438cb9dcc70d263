/*
 * Groups static helpers in nested classes: one shrinks a bitmap until its JPEG fits under a byte
 * limit, one turns blank strings into null, and one builds analytics properties stamped with the
 * current UTC time. Extending the shared utilities class makes its members reachable under this
 * name too.
 */
package com.selronia.libcore.android;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils extends net.velbeza.android.utilities.Utils {

    static public class BitmapUtils
    {
        /**
         * Quality is a fraction mapped to a JPEG level from 1 to 100; 0.75 gives 75 and 1.5 gives
         * 100. The size check is strict, so the data must be shorter than size bytes. Any
         * exception is logged and returns null.
         */
        static public byte[] jpegImageData(Bitmap image, int size, float quality)
        {
            int _quality = (int) (quality * 100.0f);

            if(_quality < 1)
            {
                _quality = 1;
            }

            if(_quality > 100)
            {
                _quality = 100;
            }

            try
            {
                int width = image.getWidth();
                int height = image.getHeight();

                Bitmap scaledImage = null;

                while(true)
                {
                    // The first pass at full size may return the original bitmap itself, which
                    // must not be recycled.
                    if(scaledImage != null && scaledImage != image)
                    {
                        scaledImage.recycle();
                    }

                    scaledImage = Bitmap.createScaledBitmap(image, width, height, true);
                    ByteArrayOutputStream byteImage = new ByteArrayOutputStream();

                    scaledImage.compress(Bitmap.CompressFormat.JPEG, _quality, byteImage);

                    byte[] data = byteImage.toByteArray();
                    byteImage.close();

                    if(data.length < size)
                    {
                        return data;
                    }

                    // Truncated, so a side of 1 or 2 still shrinks; at 0 createScaledBitmap throws
                    // and the image cannot fit.
                    width = (int)(width * 0.8f);
                    height = (int)(height * 0.8f);
                }
            }
            catch (Exception e)
            {
                App.log(e);

                return null;
            }
        }
    }

    static public class StringUtils
    {
        static public String clean(String string) {
            if (string == null) {
                return null;
            }

            string = string.trim();

            // Whitespace-only input trims to empty, so it also gives null; " a " gives "a".
            if (string.equals("")) {
                return null;
            }

            return string;
        }
    }

    static public class AnalyticsUtils
    {
        /**
         * With no extra parameters, the object holds only the timestamp.
         */
        static public JSONObject GetTimestampEventProperties() {

            ArrayList<Pair<String, String>> parameters = new ArrayList<>();

            return GetTimestampEventProperties(parameters);
        }

        static public JSONObject GetTimestampEventProperties(List<? extends Pair<String, ?>> parameters) {
            JSONObject properties = new JSONObject();

            try {

                // Added before the parameters, so a parameter named "Timestamp" replaces it.
                properties.put("Timestamp", new Date().iso8601UTCString());

                for (Pair<String, ?> parameter : parameters) {
                    properties.put(parameter.first, parameter.second);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return properties;
        }
    }
}
