// Stand-in for the OkGo HTTP library (not served by any registry here): only the members this app calls, doing the HTTP through OkHttp 4.
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/**
 * onStart runs on the caller's thread before the request is built; onSuccess or onError and then
 * onFinish run on the main thread.
 */
public abstract class AbsCallback<T> implements Converter<T> {
    public void onStart(Request<T, ? extends Request> request) {
    }

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
    }

    public void onFinish() {
    }
}
