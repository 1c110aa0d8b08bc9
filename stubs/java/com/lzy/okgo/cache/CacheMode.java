// Stand-in for the OkGo HTTP library (not served by any registry here): only the members this app calls, doing the HTTP through OkHttp 4.
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE
}
