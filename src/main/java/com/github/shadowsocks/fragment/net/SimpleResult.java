/*
 * Envelope with errcode and msg but no payload. JsonConvert reads NetResult<Void> bodies into it,
 * and toResult rewraps both fields with data left null.
 */
package com.github.shadowsocks.fragment.net;

import java.io.Serializable;

public class SimpleResult implements Serializable {
    private static final long serialVersionUID = 24236879456563423L;

    public String errcode;

    public String msg;

    public NetResult toResult() {
        NetResult result = new NetResult();
        result.errcode = errcode;
        result.msg = msg;
        return result;
    }
}
