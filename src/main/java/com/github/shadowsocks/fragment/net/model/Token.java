/*
 * Holds a signed-in user's token, expiry, vip flag, email and user name as public strings, with a
 * toString that prints every one. MainActivity.doLogout removes the stored token, vip and
 * expiretime keys.
 */
package com.github.shadowsocks.fragment.net.model;

import java.io.Serializable;

/**
 * Data of a successful clientLogin or googleLogin reply.
 */
public class Token implements Serializable {
    private static final long serialVersionUID = 6483920175623904117L;

    public String token;

    public String expiretime;

    public String vip;

    public String email;

    public String userName;

    @Override
    public String toString() {
        return "Token{" +
                "token='" + token + '\'' +
                ", expiretime='" + expiretime + '\'' +
                ", vip='" + vip + '\'' +
                ", email='" + email + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
