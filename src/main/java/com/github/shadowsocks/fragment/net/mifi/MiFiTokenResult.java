/*
 * Holds the router portal's login reply in three public fields; toString prints all three, the
 * token included.
 */
package com.github.shadowsocks.fragment.net.mifi;

import java.io.Serializable;

/**
 * Reply of the router portal's login: code 0 with a token, or a non-zero code with a message.
 */
public class MiFiTokenResult implements Serializable {
    private static final long serialVersionUID = 8215630947182036554L;

    public int code;

    public String token;

    public String message;

    @Override
    public String toString() {
        return "MiFiTokenResult{" +
                "code=" + code +
                ", token='" + token + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
