package net.velbeza.android.utilities.http;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Turns Volley's callbacks into one ResultHandler call. VolleyRequest fills request when it is
 * built and response when the network answer is parsed.
 */
class VolleyResponseListener implements com.android.volley.Response.Listener<byte[]>, com.android.volley.Response.ErrorListener
{
    com.android.volley.Request<byte[]> request;
    NetworkResponse response;

    private final ResultHandler _handler;

    VolleyResponseListener(ResultHandler handler)
    {
        _handler = handler;
    }

    @Override
    public void onResponse(byte[] data)
    {
        _handler.onResult(new Request(request), new Response(response), data, null);
    }

    // the error carries the HTTP status, 0 when no response arrived (timeout, no connection)
    @Override
    public void onErrorResponse(VolleyError volleyError)
    {
        NetworkResponse networkResponse = volleyError.networkResponse;
        _handler.onResult(new Request(request),
                (networkResponse != null) ? new Response(networkResponse) : null,
                (networkResponse != null) ? networkResponse.data : null,
                new Error((networkResponse != null) ? networkResponse.statusCode : 0, volleyError));
    }
}
