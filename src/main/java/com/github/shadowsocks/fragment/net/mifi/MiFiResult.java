/*
 * Generic reply envelope of the router portal: a code, a message and a payload typed by T. In
 * MainActivity, T is List<Profile> for the node list and String for the enable and disable
 * replies.
 */
package com.github.shadowsocks.fragment.net.mifi;

import java.io.Serializable;

/**
 * Router portal envelope. JsonConvert returns it only when code is 0; 401 becomes "1004@..." and
 * any other code "code@message".
 */
public class MiFiResult<T> implements Serializable {
    private static final long serialVersionUID = 5739104826351749203L;

    public int code;

    public String message;

    public T data;

    @Override
    public String toString() {
        return "MiFiResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
