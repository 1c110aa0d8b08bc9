package com.github.shadowsocks;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LINKITVPN_API_HOSTS = "api.alpha-net.example,api.beta-net.example,api2.alpha-net.example";
  public static final String LINKITVPN_WEB_API_HOST = "web-api.beta-net.example";
  public static final String LINKITVPN_WEB_API_HOSTS = "web-api.beta-net.example,web-api.alpha-net.example,web-api.gamma-net.example";
  public static final String APPLICATION_ID = "com.linkitvpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3011305;
  public static final String VERSION_NAME = "3.01.1.305";
}
