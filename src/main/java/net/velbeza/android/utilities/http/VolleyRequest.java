/*
 * Volley request that returns the raw response bytes and gives the listener both the bytes and the
 * full NetworkResponse. The constructor links the listener back to this request.
 * parseNetworkResponse stores the NetworkResponse on the listener before deliverResponse passes
 * the bytes on, so status and headers are already set when onResponse runs.
 */
package net.velbeza.android.utilities.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

class VolleyRequest extends Request<byte[]>
{
    private Map<String, String> _parameters;
    private VolleyResponseListener _responseListener;

    public VolleyRequest(int method, String url, VolleyResponseListener responseListener)
    {
        super(method, url, responseListener);
        _responseListener = responseListener;
        _responseListener.request = this;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
    {
        // save network response to our listener customer
        _responseListener.response = response;

        // parseCacheHeaders builds the cache entry from the response headers, which lets Volley's
        // cache reuse this response for later requests.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response)
    {
        _responseListener.onResponse(response);
    }
}
