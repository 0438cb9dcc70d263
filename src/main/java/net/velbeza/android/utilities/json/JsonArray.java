package net.velbeza.android.utilities.json;

import java.util.ArrayList;

/**
 * A parsed JSON array; its elements are typed as in JsonObject.
 */
public class JsonArray<T> extends ArrayList<T>
{
    public JsonObject getObject(int index)
    {
        return (JsonObject) get(index);
    }

    // JSON text
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        JsonObject.write(builder, this);
        return builder.toString();
    }
}
