/*
 * OkGo callback base that turns responses into T through JsonConvert and adds parameters to
 * outgoing requests. onStart appends token, deviceid and lang to every URL not containing "/lkt".
 * onError rewrites any exception lacking an "@" into "1005@message", so each error message carries
 * a code before the "@".
 */
package com.github.shadowsocks.fragment.net.callback;

import android.text.TextUtils;

import com.lzy.okgo.callback.AbsCallback;

import com.github.shadowsocks.utils.SPUtils;
import com.lzy.okgo.request.base.Request;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Response;

public abstract class JsonCallback<T> extends AbsCallback<T> {
    private Type type;
    private Class<T> clazz;

    public JsonCallback() {
    }

    public JsonCallback(Class<T> clazz) {
        this.clazz = clazz;
    }

    public JsonCallback(Type type) {
        this.type = type;
    }

    @Override
    public abstract void onSuccess(com.lzy.okgo.model.Response<T> response);

    /**
     * Resolves T from the constructor argument, or failing that from the subclass's generic
     * superclass, so new JsonCallback<NetResult<User>>(){} yields NetResult<User>. The resolved
     * type is cached in the type field, while the clazz path builds a fresh JsonConvert on every
     * call.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T convertResponse(Response response) throws Throwable {
        if (type == null) {
            if (clazz != null) return new JsonConvert<>(clazz).convertResponse(response);
            Type genType = getClass().getGenericSuperclass();
            type = ((ParameterizedType) genType).getActualTypeArguments()[0];
        }
        return new JsonConvert<T>(type).convertResponse(response);
    }


    @Override
    public void onError(com.lzy.okgo.model.Response<T> response) {
        super.onError(response);
        Throwable throwable = response.getException();
        String message = throwable.getMessage() == null ? "" : throwable.getMessage();
        // Errors without a "code@" prefix, or without a message, get the generic code 1005
        if (!message.contains("@"))
            response.setException(new IllegalStateException("1005@" + message));
    }

    @Override
    public void onStart(Request<T, ? extends Request> request) {
        super.onStart(request);
        String token = (String) SPUtils.getInstance().getSharedPreference("token", "");
        // Any URL containing "/lkt" gets no extra parameters. Other URLs get the token only when
        // it is non-empty, plus the persisted device id and lang, which is "zh" only for an exact
        // "zh" default language and "en" otherwise.
        if (!request.getUrl().contains("/lkt")) {
            if (!TextUtils.isEmpty(token)) request.getParams().put("token", token);
            request.getParams().put("deviceid", getStableDeviceId());
            request.getParams().put("lang", !"zh".equals(Locale.getDefault().getLanguage()) ? "en" : "zh");
        }
    }

    /**
     * Creates a random UUID on first use and commits it under "deviceid", so later requests reuse
     * the same id. A null stored value counts as empty.
     */
    private String getStableDeviceId() {
        Object value = SPUtils.getInstance().getSharedPreference("deviceid", "");
        String deviceId = value == null ? "" : value.toString();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SPUtils.getInstance().commit("deviceid", deviceId);
        }
        return deviceId;
    }

}
