package net.velbeza.android.utilities.http;

/**
 * The request a result belongs to, handed to every ResultHandler.
 */
public class Request
{
    private final com.android.volley.Request<?> _volleyRequest;

    Request(com.android.volley.Request<?> volleyRequest)
    {
        _volleyRequest = volleyRequest;
    }
}
