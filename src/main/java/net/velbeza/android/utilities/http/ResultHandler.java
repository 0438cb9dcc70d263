package net.velbeza.android.utilities.http;

/**
 * Receives the raw body of a request on the main thread. On success error is null; on failure
 * response and data are those of the error response, or null when none arrived.
 */
public abstract class ResultHandler
{
    protected abstract void onResult(Request request, Response response, byte[] data, Error error);
}
