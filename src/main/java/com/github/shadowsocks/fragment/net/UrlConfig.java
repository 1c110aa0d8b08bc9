/*
 * Builds the base URLs for the API and web-API hosts and remembers which one is in use. Host lists
 * come from comma-separated BuildConfig strings, are normalised to bare hosts and de-duplicated,
 * and fall back to built-in constants, so each candidate list has at least one entry. The selected
 * host is read from SPUtils preferences and honoured only while it is still a candidate; otherwise
 * the first candidate wins. saveWebBaseUrl and clearWebBaseUrl manage the stored web choice.
 */
package com.github.shadowsocks.fragment.net;

import com.github.shadowsocks.BuildConfig;
import com.github.shadowsocks.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;

public interface UrlConfig {
    String SERVER_URL_1 = "api.alpha-net.example";
    String SERVER_URL_2 = "api.beta-net.example";
    String SERVER_URL_3 = "api2.alpha-net.example";
    String WEB_API_URL = "web-api.beta-net.example";
    String WEB_API_URLS = "web-api.beta-net.example,web-api.alpha-net.example,web-api.gamma-net.example";
    String MIFI_BASE_URL = "http://router-portal.example";
    String BASE_HTTP = "https://";
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    String VERSION_URL = "/v1/version";
    String LOGIN_URL = "/v1/clientLogin";
    String LOGOUT_URL = "/v1/clientLogout";
    String SIGN_UP = "/v1/signUp";
    String GOOGLE_LOGIN_URL = "/v1/googleLogin";
    String DELETE_ACCOUNT_URL = "/v1/userDelete";
    String FEEDBACK_URL = "/v1/feedback";

    String getUserInfo = "/v1/getUserInfo";
    String NODE_LIST_URL = "/v1/getNodeList";
    String NODE_USER_URL = "/v1/getNodeUser";
    String GET_ORDER_NO = "/v1/getOrderNo";
    String PACKAGE_LIST = "/v1/getPackageList";
    String sendEmailVcode = "/v1/sendEmailVcode";
    String LKT_INFO = "/lkt/info";
    String LKT_LOGIN = "/lkt/login";
    String LKT_STATUS = "/lkt/status";
    String LKT_DISABLE = "/lkt/disable";
    String LKT_ENABLE = "/lkt/enable";
    String LKT_SETTING = "/lkt/setting";
    String LKT_NODES = "/lkt/nodes";
    String LKT_NODE = "/lkt/node";

    String alive = "/alive";

    String WEB_API_SERVER_KEY = "webApiServer";
    String WEB_API_AUTH_CHECK_URL = "/v1/authCheck";

    static String getBaseUrl() {
        return BASE_HTTP + getServer();
    }

    /**
     * Returns a bare host with no scheme. A host stored under "server" that no longer appears in
     * LINKITVPN_API_HOSTS falls back to the first configured host.
     */
    static String getServer() {
        List<String> candidates = getServerCandidates();
        String server = (String) SPUtils.getInstance().getSharedPreference("server", candidates.get(0));
        if (candidates.contains(server)) {
            return server;
        }
        return candidates.get(0);
    }

    static List<String> getBaseUrlCandidates() {
        List<String> baseUrls = new ArrayList<>();
        for (String server : getServerCandidates()) {
            baseUrls.add(BASE_HTTP + server);
        }
        return baseUrls;
    }

    static List<String> getServerCandidates() {
        List<String> servers = new ArrayList<>();
        for (String server : BuildConfig.LINKITVPN_API_HOSTS.split(",")) {
            String clean = server.trim();
            if (clean.startsWith(BASE_HTTP)) {
                clean = clean.substring(BASE_HTTP.length());
            }
            if (clean.endsWith("/")) {
                clean = clean.substring(0, clean.length() - 1);
            }
            if (!clean.isEmpty() && !servers.contains(clean)) {
                servers.add(clean);
            }
        }
        // Guarantees a non-empty list, which getServer relies on when it calls get(0).
        if (servers.isEmpty()) {
            servers.add(SERVER_URL_1);
            servers.add(SERVER_URL_2);
            servers.add(SERVER_URL_3);
        }
        return servers;
    }

    static String getMiFiServer() {
        return MIFI_BASE_URL;
    }

    static String getWebBaseUrl() {
        List<String> candidates = getWebBaseUrlCandidates();
        Object stored = SPUtils.getInstance().getSharedPreference(WEB_API_SERVER_KEY, candidates.get(0));
        String server = stored instanceof String ? (String) stored : candidates.get(0);
        if (!candidates.contains(server)) {
            server = candidates.get(0);
        }
        return server;
    }

    static List<String> getWebBaseUrlCandidates() {
        List<String> webBaseUrls = new ArrayList<>();
        // A null or blank configured list falls back to WEB_API_URLS.
        String configuredWebHosts = BuildConfig.LINKITVPN_WEB_API_HOSTS == null ? "" : BuildConfig.LINKITVPN_WEB_API_HOSTS.trim();
        String webHosts = configuredWebHosts.isEmpty() ? WEB_API_URLS : configuredWebHosts;

        // Only hosts from the built-in list are accepted
        List<String> allowedHosts = new ArrayList<>();
        for (String webHost : WEB_API_URLS.split(",")) {
            allowedHosts.add(webHost.trim());
        }
        for (String webHost : webHosts.split(",")) {
            String clean = webHost.trim();
            if (clean.startsWith(BASE_HTTP)) {
                clean = clean.substring(BASE_HTTP.length());
            }
            if (clean.endsWith("/")) {
                clean = clean.substring(0, clean.length() - 1);
            }
            String baseUrl = BASE_HTTP + clean;
            // A configured host outside WEB_API_URLS is dropped, and duplicates are detected on
            // the full URL.
            if (!clean.isEmpty() && allowedHosts.contains(clean) && !webBaseUrls.contains(baseUrl)) {
                webBaseUrls.add(baseUrl);
            }
        }
        // WEB_API_URLS is non-empty, so this fallback keeps the result non-empty and getWebBaseUrl
        // can always take get(0).
        if (webBaseUrls.isEmpty()) {
            for (String webHost : allowedHosts) {
                webBaseUrls.add(BASE_HTTP + webHost);
            }
        }
        return webBaseUrls;
    }

    static void saveWebBaseUrl(String baseUrl) {
        if (getWebBaseUrlCandidates().contains(baseUrl)) {
            SPUtils.getInstance().commit(WEB_API_SERVER_KEY, baseUrl);
        }
    }

    /**
     * Removes the stored choice so that getWebBaseUrl reverts to the first candidate.
     */
    static void clearWebBaseUrl() {
        SPUtils.getInstance().remove(WEB_API_SERVER_KEY);
    }

}
