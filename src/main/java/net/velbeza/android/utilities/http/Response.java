package net.velbeza.android.utilities.http;

import com.android.volley.NetworkResponse;

/**
 * The HTTP response a result came from: status code, raw body and its digest (the ETag header,
 * null when the server sent none).
 */
public class Response
{
    private final int _statusCode;
    private final byte[] _data;
    private final String _digest;

    Response(NetworkResponse networkResponse)
    {
        _statusCode = networkResponse.statusCode;
        _data = networkResponse.data;
        // Volley's header map ignores case
        _digest = (networkResponse.headers != null) ? networkResponse.headers.get("ETag") : null;
    }

    public int getStatusCode()
    {
        return _statusCode;
    }

    public byte[] getData()
    {
        return _data;
    }

    public String getDigest()
    {
        return _digest;
    }
}
