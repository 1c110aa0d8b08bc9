/*
 * Generic response envelope: errcode and msg describe the outcome and data holds the typed
 * payload. JsonConvert returns it only when errcode is "0" and otherwise throws "errcode@msg".
 */
package com.github.shadowsocks.fragment.net;

import java.io.Serializable;

public class NetResult<T> implements Serializable {
    private static final long serialVersionUID = 242354365476345577L;

    public String errcode;

    public String msg;

    public T data;

    @Override
    public String toString() {
        return "Result{" +
                "errcode='" + errcode + '\'' +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
