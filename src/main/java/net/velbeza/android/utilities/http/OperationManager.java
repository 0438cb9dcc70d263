/*
 * Sends HTTP requests through a Volley queue. Every connection that queue opens goes through the
 * optional proxy, if one is set, and carries an explicit Host header and the User-Agent from
 * Application.getUserAgent. The get, put, post and delete helpers all pass into execute. Execute
 * appends map parameters as a query string for GET, HEAD and DELETE, prefixes the base URL to
 * relative paths, and builds a VolleyRequest whose content type, headers and body come from the
 * RequestSerializer. The serializer is captured when a request is built, while the proxy is read
 * each time a connection opens. Responses reach the caller's ResultHandler through a
 * VolleyResponseListener.
 */
package net.velbeza.android.utilities.http;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.velbeza.android.utilities.Application;

public class OperationManager
{
    private Uri _baseUrl;
    private final RequestQueue _operationQueue;
    private Proxy _proxy;
    private SecurityPolicy _securityPolicy;
    private RequestSerializer _requestSerializer;

    public OperationManager(Uri url)
    {
        _baseUrl = url;
        // you may add your own trust manager if needed
        _operationQueue = Volley.newRequestQueue(Application.CONTEXT, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url)
                    throws IOException
            {
                // our very scary hack (if proxy's presented)
                final HttpURLConnection connection = (HttpURLConnection) ((_proxy != null) ? url.openConnection(_proxy) : url.openConnection());
                String host = url.getHost();
                int port = url.getPort();
                if (port != -1)
                {
                    if (url.getProtocol().equalsIgnoreCase("http") && port != 80)
                        host += ":" + port;
                    else if (url.getProtocol().equalsIgnoreCase("https") && port != 443)
                        host += ":" + port;
                    else if (!url.getProtocol().equalsIgnoreCase("http") && !url.getProtocol().equalsIgnoreCase("https"))
                        host += ":" + port;
                }
                connection.setRequestProperty("Host", host);
                // The User-Agent is rebuilt for each connection, so it reflects the current
                // VERSION and REVISION.
                connection.setRequestProperty("User-Agent", Application.getUserAgent());
                return connection;
            }
        });
        _requestSerializer = new RequestSerializer();
        setSecurityPolicy(SecurityPolicy.DEFAULT_POLICY);
    }

    public Uri getBaseUrl()
    {
        return _baseUrl;
    }

    public Proxy getProxy()
    {
        return _proxy;
    }

    public void setProxy(Proxy proxy)
    {
        _proxy = proxy;
    }

    public void setProxy(String host, int port)
    {
        // The InetSocketAddress constructor tries to resolve the host name at once, so this call
        // can do a DNS lookup on the calling thread.
        _proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    public SecurityPolicy getSecurityPolicy()
    {
        return _securityPolicy;
    }

    public void setSecurityPolicy(SecurityPolicy securityPolicy)
    {
        // A null argument falls back to the shared DEFAULT_POLICY, and the constructor goes
        // through this setter, so getSecurityPolicy never returns null.
        _securityPolicy = (securityPolicy != null) ? securityPolicy : SecurityPolicy.DEFAULT_POLICY;
    }

    public RequestSerializer getRequestSerializer()
    {
        return _requestSerializer;
    }

    public void setRequestSerializer(RequestSerializer requestSerializer)
    {
        // A null argument gets a fresh serializer, so execute always has one to use.
        _requestSerializer = (requestSerializer != null) ? requestSerializer : new RequestSerializer();
    }

    public void get(String url, ResultHandler callback)
    {
        get(url, null, callback);
    }

    public void get(String url, Map<String, String> parameters, ResultHandler callback)
    {
        get(url, parameters, null, callback);
    }

    public void get(String url, Map<String, String> parameters, Map<String, String> headers, ResultHandler callback)
    {
        execute(url,
                Request.Method.GET,
                parameters,
                headers,
                callback);
    }

    public void put(String url, Object parameters, ResultHandler callback)
    {
        execute(url,
                Request.Method.PUT,
                parameters,
                null,
                callback);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void post(String url, Object parameters, ResultHandler callback)
    {
        execute(url,
                Request.Method.POST,
                parameters,
                null,
                callback);
    }

    public void post(String url, Object parameters, Map<String, String> headers, ResultHandler callback)
    {
        execute(url,
                Request.Method.POST,
                parameters,
                headers,
                callback);
    }

    public void delete(String url, ResultHandler callback)
    {
        execute(url,
                Request.Method.DELETE,
                null,
                null,
                callback);
    }

    private void execute(String url, final int method, final Object parameters, final Map<String, String> headers, ResultHandler callback)
    {
        final String urlString;
        // Captured once, so a later setRequestSerializer does not change requests already queued.
        final RequestSerializer requestSerializer = _requestSerializer;

        // Only a Map is turned into a query string, and only for GET, HEAD or DELETE. For these
        // methods, parameters that are not a map are neither sent in the URL nor in the body,
        // since getBody also sends nothing for them.
        if ((parameters instanceof Map<?,?>) &&
                (method == Request.Method.GET ||
                        method == Request.Method.HEAD ||
                        method == Request.Method.DELETE))
        {
            Map typedParameters = (Map) parameters;
            urlString = url + requestSerializer.getQueryString(typedParameters);
        }
        else
            // by default, we don't modify url
            urlString = url;

        boolean isRelative = ((urlString == null || !urlString.startsWith("http")));
        // create the request that will carry our serialized body data
        VolleyRequest request = new VolleyRequest(method,
                // construct full url (if needed)
                (isRelative) ? (_baseUrl + urlString) : urlString,
                new VolleyResponseListener(callback))
        {
            // called by underlying volley API
            @Override
            public String getBodyContentType()
            {
                return requestSerializer.getContentType();
            }

            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError
            {
                // merge default headers
                Map<String, String> compositeHeaders = new HashMap<String, String>(requestSerializer.getHeaders());

                // merge them with custom headers given for this request
                if (headers != null)
                    compositeHeaders.putAll(headers);

                // Custom headers are applied after the serializer defaults, so a caller's header
                // with the same name replaces the default.
                return compositeHeaders;
            }

            // serialize parameters and produce body
            @Override
            public byte[] getBody()
                    throws AuthFailureError
            {
                // GET, HEAD and DELETE send an empty body. Every other method sends the
                // serializer's encoding of the parameters, even when they are null.
                byte[] body = new byte[0];
                if (method != Request.Method.GET &&
                        method != Request.Method.HEAD &&
                        method != Request.Method.DELETE)
                    body = requestSerializer.getBody(parameters);
                return body;
            }
        };

        // set the timeout & retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));

        // run it baby
        _operationQueue.add(request);
    }
}
