/*
 * Callback interface with a single method that receives a URL string.
 */
package com.github.shadowsocks.fragment.net.callback;

public interface PageCallback {
    void callBack(String url);
}
