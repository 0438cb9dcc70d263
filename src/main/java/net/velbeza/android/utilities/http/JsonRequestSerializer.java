package net.velbeza.android.utilities.http;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.velbeza.android.utilities.json.JsonObject;

/**
 * Sends the parameters as a JSON object body; query strings stay form-encoded.
 */
public class JsonRequestSerializer extends RequestSerializer
{
    @Override
    public String getContentType()
    {
        return "application/json; charset=UTF-8";
    }

    // parameters must be a Map (usually a JsonObject); null gives an empty body
    @Override
    public byte[] getBody(Object parameters)
    {
        if (parameters == null)
            return new byte[0];
        JsonObject json = new JsonObject();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) parameters).entrySet())
            json.put(String.valueOf(entry.getKey()), entry.getValue());
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
