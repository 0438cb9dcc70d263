package com.selronia.libcore.android;

import android.graphics.Bitmap;

import com.selronia.libcore.android.models.EmptyResultHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.velbeza.android.utilities.http.BitmapResultHandler;
import net.velbeza.android.utilities.http.Error;
import net.velbeza.android.utilities.http.Request;
import net.velbeza.android.utilities.http.Response;

/**
 * Queued image downloads (url under a file name), kept in the files directory and in memory.
 * Queueing a file name again replaces its url. downloadFiles records the set (name and server) it
 * completed; while the set stays the same, files already stored are not fetched again.
 */
public class DownloadResource {

    private static final DownloadResource INSTANCE = new DownloadResource();
    private static final String SET_NAME_KEY = "DownloadResourceSetName";

    public static DownloadResource getInstance() {
        return INSTANCE;
    }

    // file name -> url, in queueing order
    private LinkedHashMap<String, String> _queue = new LinkedHashMap<>();
    private HashMap<String, Bitmap> _cache = new HashMap<>();

    public void queueFile(String url, String fileName) {
        _queue.remove(fileName);
        _queue.put(fileName, url);
    }

    /**
     * The stored bitmap, or null when the file was never downloaded.
     */
    public Bitmap getBitmapFromCache(String fileName) {
        Bitmap bitmap = _cache.get(fileName);
        if (bitmap == null && new File(App.getFilesDirectory(), fileName).exists()) {
            bitmap = App.getBitmap(App.getFilesDirectory(), fileName);
            if (bitmap != null) {
                _cache.put(fileName, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Downloads and stores the oldest queued file; the handler gets the download's error. With an
     * empty queue it is called at once with no error.
     */
    public void downloadNextFile(final EmptyResultHandler resultHandler) {
        Iterator<Map.Entry<String, String>> iterator = _queue.entrySet().iterator();
        if (!iterator.hasNext()) {
            resultHandler.onResult(null);
            return;
        }
        Map.Entry<String, String> next = iterator.next();
        iterator.remove();
        final String fileName = next.getKey();

        HTTPClient.getInstance().getAppImage(next.getValue(), new BitmapResultHandler() {
            @Override
            public void onResult(Request request, Response response, Bitmap bitmap, Error error) {
                if (bitmap != null) {
                    App.writeFile(App.getFilesDirectory(), fileName, response.getData());
                    _cache.put(fileName, bitmap);
                }
                resultHandler.onResult(error);
            }
        });
    }

    /**
     * Downloads every queued file, one after another, then calls the handler with the first error
     * met (or null). Files of the set last completed that are already stored are skipped.
     */
    public void downloadFiles(String setName, final EmptyResultHandler resultHandler) {
        // The server is part of the set, since file names such as the logo's are shared.
        final String set = setName + "@" + HTTPClient.getInstance().getBaseURL();
        if (set.equals(App.getSharedPreferences().getString(SET_NAME_KEY, null))) {
            Iterator<String> iterator = _queue.keySet().iterator();
            while (iterator.hasNext()) {
                if (new File(App.getFilesDirectory(), iterator.next()).exists()) {
                    iterator.remove();
                }
            }
        }
        downloadRemainingFiles(null, new EmptyResultHandler() {
            @Override
            public void onResult(Exception error) {
                App.getSharedPreferences().edit().putString(SET_NAME_KEY, set).apply();
                resultHandler.onResult(error);
            }
        });
    }

    private void downloadRemainingFiles(final Exception firstError, final EmptyResultHandler resultHandler) {
        if (_queue.isEmpty()) {
            resultHandler.onResult(firstError);
            return;
        }
        downloadNextFile(new EmptyResultHandler() {
            @Override
            public void onResult(Exception error) {
                downloadRemainingFiles(firstError != null ? firstError : error, resultHandler);
            }
        });
    }
}
