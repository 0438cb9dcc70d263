package net.velbeza.android.utilities.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes the body as an image; bitmap is null when the body is missing or cannot be decoded.
 */
public abstract class BitmapResultHandler extends ResultHandler
{
    @Override
    protected void onResult(Request request, Response response, byte[] data, Error error)
    {
        Bitmap bitmap = (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        onResult(request, response, bitmap, error);
    }

    protected abstract void onResult(Request request, Response response, Bitmap bitmap, Error error);
}
