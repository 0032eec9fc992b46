package wcs.gamestore.utlis.okhttp;

import okhttp3.Call;

/**
 * Result of one RequestManager request, called on OkHttp's thread.
 */
public abstract class BasicCallback {
    /** The response arrived; result is its body text, whatever the HTTP status. */
    public abstract void succeed(Call call, String result);

    /** The request failed in transport. */
    public abstract void failed(Call call, Exception e);
}
