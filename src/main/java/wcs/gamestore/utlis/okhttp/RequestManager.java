/*
 * Wraps each built Request in a RequestCall, which is sent only when execute is called. Both
 * builders start from withHeaders. On the callback, a body read as text goes to succeed, while a
 * transport error or a failed body read goes to failed.
 */
package wcs.gamestore.utlis.okhttp;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds GET (params in the query) and POST (params as a form body) requests; execute sends them
 * asynchronously through one shared OkHttpClient.
 */
public class RequestManager {
    /**
     * One client for every call, so all requests share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public RequestCall doGet(String url, Map<String, String> headers, Map<String, String> params) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return new RequestCall(withHeaders(headers).url(urlBuilder.build()).build());
    }

    public RequestCall doPost(String url, Map<String, String> headers, Map<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        return new RequestCall(withHeaders(headers).url(url).post(body.build()).build());
    }

    /**
     * The headers and params maps must not be null; pass empty maps when there are none.
     */
    private Request.Builder withHeaders(Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        /**
         * Each execute makes a new Call from the same Request, so one RequestCall can be sent more
         * than once.
         */
        public void execute(final BasicCallback callback) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.failed(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String result;
                    try {
                        result = response.body().string();
                    } catch (IOException e) {
                        callback.failed(call, e);
                        return;
                    } finally {
                        // Closing on both paths releases the connection whether the read succeeded
                        // or threw.
                        response.close();
                    }
                    // succeed runs outside the try, so an exception thrown inside it is not
                    // reported through failed.
                    callback.succeed(call, result);
                }
            });
        }
    }
}
