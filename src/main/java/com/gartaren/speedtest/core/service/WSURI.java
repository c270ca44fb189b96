/*
 * Holds endpoint URL constants for the API, built by appending fixed paths to one base URL.
 */
package com.gartaren.speedtest.core.service;

public class WSURI {
    private static final boolean isProduction = false;
    /**
     * With isProduction false, the base is read from the system property ispeed.api.url, falling
     * back to the default; it must end with a slash because paths are appended without one.
     */
    private static final String BASE_URL = isProduction ? "https://api.netmeter.example/" : System.getProperty("ispeed.api.url", "https://api.netmeter.example/");

    //main URL
    public static final String CHECK_TOKEN = BASE_URL + "oauth/check_token";
    public static final String GET_TOKEN = BASE_URL + "oauth/token";
    public static final String GET_ALL_SERVERS = BASE_URL + "v3/servers";
    public static final String RESULTS = BASE_URL + "v3/results";
    public static final String CLIENTS = BASE_URL + "v3/clients";
    public static final String IP_INFO = BASE_URL + "v3/ip-info";
    public static final String INFO_ERRORS = BASE_URL + "v3/info-errors";
    /**
     * Same URL as RESULTS.
     */
    public static final String RESULTS_RATING = BASE_URL + "v3/results";

    public static final String CONFIRM_REFERRAL_CODE = BASE_URL + "v3/referrals";
    /**
     * Same URL as CONFIRM_REFERRAL_CODE.
     */
    public static final String GET_INFO_REFERRAL_CODE = BASE_URL + "v3/referrals";

    //TEST URL
    public static final String GET_ALL_SERVERS_TEST_TIMEOUT = "https://httpstat.us/200?sleep=10000";
    public static final String GET_ALL_SERVERS_TEST_TIMEOUT_2 = "https://httpbin.org/delay/30";

}
