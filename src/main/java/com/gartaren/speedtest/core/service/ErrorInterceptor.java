/*
 * Logs failed HTTP responses for an OkHttp client without altering them.
 */
package com.gartaren.speedtest.core.service;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Lets every request through unchanged and logs the ones that come back with a non-successful
 * status code.
 */
public class ErrorInterceptor implements Interceptor {
    private static final String TAG = "ErrorInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // isSuccessful covers 200 to 299; redirects and errors are logged but still returned, so
        // callers handle them.
        if (!response.isSuccessful()) {
            Log.d(TAG, "Loi " + response.code() + ": " + chain.request().url());
        }
        return response;
    }
}
