// Stand-in for the OkGo HTTP library (not served by any registry here): only the members this app calls, doing the HTTP through OkHttp 4.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * One HTTP call: url, params, headers and tag, sent by execute through the client set on OkGo.
 * R is the concrete request type, so the chained setters keep it.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class Request<T, R extends Request> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private final HttpParams params = new HttpParams();
    private final Headers.Builder headers = new Headers.Builder();
    private Object tag;

    protected Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public HttpParams getParams() {
        return params;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R headers(String key, String value) {
        headers.set(key, value);
        return (R) this;
    }

    public R params(HttpParams params) {
        for (Map.Entry<String, String> e : params.asMap().entrySet()) this.params.put(e.getKey(), e.getValue());
        return (R) this;
    }

    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    /** The url with the params added to its query. */
    protected HttpUrl urlWithParams() {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> e : params.asMap().entrySet()) builder.addQueryParameter(e.getKey(), e.getValue());
        return builder.build();
    }

    /** A builder with the url, method and body of this request. */
    protected abstract okhttp3.Request.Builder newBuilder();

    public void execute(AbsCallback<T> callback) {
        callback.onStart(this);
        okhttp3.Request request = newBuilder().headers(headers.build()).tag(tag).build();
        OkHttpClient client = OkGo.getInstance().getOkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            private int retries = OkGo.getInstance().getRetryCount();

            @Override
            public void onFailure(Call call, IOException e) {
                if (retries-- > 0 && !call.isCanceled()) client.newCall(request).enqueue(this);
                else deliver(callback, null, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response reply) {
                T body = null;
                Throwable error = null;
                try {
                    body = callback.convertResponse(reply);
                } catch (Throwable t) {
                    error = t;
                } finally {
                    reply.close();
                }
                deliver(callback, body, error);
            }
        });
    }

    private void deliver(AbsCallback<T> callback, T body, Throwable error) {
        Response<T> response = new Response<>();
        response.setBody(body);
        response.setException(error);
        MAIN.post(() -> {
            try {
                if (error == null) callback.onSuccess(response);
                else callback.onError(response);
            } finally {
                callback.onFinish();
            }
        });
    }
}
