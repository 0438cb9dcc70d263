package net.velbeza.android.utilities.http;

import java.nio.charset.StandardCharsets;

import net.velbeza.android.utilities.json.JsonObject;

/**
 * Parses the body (of a success or an error response) as a JSON object; result is null when the
 * body is missing, empty or not a JSON object.
 */
public abstract class JsonObjectResultHandler extends ResultHandler
{
    @Override
    protected void onResult(Request request, Response response, byte[] data, Error error)
    {
        JsonObject result = (data != null) ? JsonObject.fromString(new String(data, StandardCharsets.UTF_8)) : null;
        onResult(request, response, result, error);
    }

    protected abstract void onResult(Request request, Response response, JsonObject result, Error error);
}
