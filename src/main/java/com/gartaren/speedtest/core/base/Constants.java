/*
 * Holds app-wide constants: connection time-outs in seconds and milliseconds, a user-facing
 * connection error message, two success codes, page sizes for record and history lists, and client
 * credential values.
 */
package com.gartaren.speedtest.core.base;

public class Constants {
    public static final int TIME_OUT_SECOND_DEFAULT = 30;

    public static final int TIME_OUT_SECOND = 10;

    /**
     * Same length as TIME_OUT_SECOND, since 10 × 1000 = 10000, so change both together.
     */
    public static final int TIME_OUT_MILLISECOND = 10000; //milliseconds

    public static final String TIME_OUT_MSG = "Đã có lỗi kết nối đến máy chủ! Xin vui lòng kiểm tra lại kết nối mạng của bạn!";

    public static final long BYTE_COUNT = Long.MAX_VALUE;

    public static final int SUCCESS = 200;

    public static final int SUCCESS_CLIENTS = 201;

    // Số dòng kỷ lục trên 1 trang
    public static final int MAX_RESULT = 50;

    // Số dòng lịch sử  trên 1 trang
    public static final int MAX_RESULT_LOG = 10;

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
}
