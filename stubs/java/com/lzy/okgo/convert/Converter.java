// Stand-in for the OkGo HTTP library (not served by any registry here): only the members this app calls, doing the HTTP through OkHttp 4.
package com.lzy.okgo.convert;

/** Turns an HTTP reply into the value handed to the callback. */
public interface Converter<T> {
    T convertResponse(okhttp3.Response response) throws Throwable;
}
