package net.velbeza.android.utilities.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the default headers of requests and form-encodes their parameters, in the query string or
 * as an application/x-www-form-urlencoded body.
 */
public class RequestSerializer
{
    private final Map<String, String> _headers = new HashMap<String, String>();

    // a null value removes the header
    public void setHeader(String name, String value)
    {
        if (value != null)
            _headers.put(name, value);
        else
            _headers.remove(name);
    }

    public Map<String, String> getHeaders()
    {
        return _headers;
    }

    public String getContentType()
    {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    // e.g. {a=1, b=x y} gives "?a=1&b=x+y"; no parameters give ""
    public String getQueryString(Map<?, ?> parameters)
    {
        return (parameters.isEmpty()) ? "" : "?" + encode(parameters);
    }

    // parameters must be a Map (a JsonObject is one); null gives an empty body
    public byte[] getBody(Object parameters)
    {
        if (parameters == null)
            return new byte[0];
        return encode((Map<?, ?>) parameters).getBytes(StandardCharsets.UTF_8);
    }

    private static String encode(Map<?, ?> parameters)
    {
        StringBuilder builder = new StringBuilder();
        try
        {
            for (Map.Entry<?, ?> entry : parameters.entrySet())
            {
                if (builder.length() > 0)
                    builder.append('&');
                builder.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            // UTF-8 is always supported
            throw new IllegalStateException(ex);
        }
        return builder.toString();
    }
}
