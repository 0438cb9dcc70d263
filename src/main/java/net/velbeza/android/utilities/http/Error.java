package net.velbeza.android.utilities.http;

/**
 * A failed request: the HTTP status code (0 when no response arrived) and the Volley error as
 * cause.
 */
public class Error extends Exception
{
    private final int _code;

    Error(int code, Throwable cause)
    {
        super(cause);
        _code = code;
    }

    public int getCode()
    {
        return _code;
    }
}
