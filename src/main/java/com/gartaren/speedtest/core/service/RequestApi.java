/*
 * Sends HTTP requests through OkHttp and hands the result to a caller's Listener, with optional
 * loading and offline dialogs shown on the calling Activity. A caller sets up a Builder (method,
 * body, request code, dialog flag), calls build(), then calls one of four execute methods. Each of
 * these checks connectivity, builds the request and enqueues it; its callback closes the loading
 * dialog and passes a success body to the listener through response() on the UI thread. Two static
 * clients are created lazily and shared by all instances: one for execute and executeParams, and a
 * second with ErrorInterceptor and TIME_OUT_SECOND timeouts for the TimeoutHome variants, which
 * also report elapsed time through AppData and EventBus. When an error body reports
 * "invalid_token", execute and executeTimeoutHome request a new token with client credentials and
 * save it in SharedPref. The Builder's context must be an Activity, because every UI step casts it
 * to one.
 */
package com.gartaren.speedtest.core.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.gartaren.speedtest.core.base.AppData;
import com.gartaren.speedtest.core.base.Constants;
import com.gartaren.speedtest.core.base.SharedPref;
import com.gartaren.speedtest.core.base.Utils;
import com.gartaren.speedtest.model.TimeLoad;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import vn.brirebex.ispeed.R;

public class RequestApi {
    private static final String TAG = "RequestApi";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    private static final String GET = "GET";
    /**
     * Set by every execute method before the call; the retry button and the success runnable read
     * it back later, so it holds the most recent url used on this instance.
     */
    private String url;

    /**
     * Media type for bodyJson and both bodyPut overloads.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Media type for body(String); the string must already be form-encoded.
     */
    public static final MediaType FORM
            = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * Shared by every instance and built by whichever of execute or executeParams runs first; both
     * build it with the same settings, so later calls reuse it as is.
     */
    private static OkHttpClient httpClient;

    /**
     * Replaced each time showLoadingDialog shows a dialog; dismissLoadingDialog can only close the
     * latest one.
     */
    private ProgressDialog loadingDialog;
    /**
     * Holds the last offline dialog so a later successful connectivity check on this instance can
     * close it.
     */
    private AlertDialog connectionDialog;
    private Builder builder;

    private Map<String, String> params;
    /**
     * Kept so the offline dialog's retry button can resend with the same Authorization value.
     */
    private String tokenSaved;
    /**
     * Built on first use of either TimeoutHome method and kept apart from httpClient, so
     * ErrorInterceptor and the TIME_OUT_SECOND timeouts apply only there; it leaves OkHttp's
     * default retry on connection failure in place.
     */
    private static OkHttpClient httpClientTimeout;

    /**
     * Keeps a reference to the Builder, not a copy, so every field read below comes from the
     * Builder at call time.
     */
    RequestApi(Builder builder) {
        this.builder = builder;
    }

    /**
     * Sends the Builder's request to url, using tokenSaved as the raw Authorization value with no
     * scheme added, so callers include "Bearer " or "Basic " themselves. Only a 200 or 201 body
     * reaches the listener. When offline, it shows the retry dialog and sends nothing.
     */
    @SuppressLint("LongLogTag")
    public void execute(String url, String tokenSaved) {
        this.url = url;
        this.tokenSaved = tokenSaved;
        // Taken before the client setup and network check, so the logged time covers them too; for
        // example, a start of 1000 and a reply at 1450 logs 450 ms.
        final long startTime = System.currentTimeMillis();
        if (httpClient == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d(TAG, message);
                }
            });
            // Level NONE makes the interceptor log nothing; raising the level sends request and
            // response lines to Log.d under TAG.
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            // All four timeouts use TIME_OUT_SECOND_DEFAULT. callTimeout limits the whole call,
            // DNS through reading included. With retries off, a failed connection goes straight to
            // onFailure.
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .dns(new DnsSelector(DnsSelector.Mode.IPV6_FIRST))
                    .connectTimeout(Constants.TIME_OUT_SECOND_DEFAULT, TimeUnit.SECONDS)
                    .writeTimeout(Constants.TIME_OUT_SECOND_DEFAULT, TimeUnit.SECONDS)
                    .readTimeout(Constants.TIME_OUT_SECOND_DEFAULT, TimeUnit.SECONDS)
                    .callTimeout(Constants.TIME_OUT_SECOND_DEFAULT, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }
        Log.d(TAG, url);
        // No request is made while offline; the dialog's retry button calls execute again with the
        // stored url and token.
        if (!isNetworkAvailable(builder.context)) {
            showNotConnectedDialog();
            return;
        }

        // Closes an offline dialog left from an earlier attempt on this instance before the
        // loading dialog appears.
        dismissNotConnectedDialog();
        showLoadingDialog();

        Request.Builder req = new Request.Builder()
                .url(url);
        // The method is matched without regard to case. Any value other than POST or PUT, the
        // default GET included, sends a GET and ignores the body. OkHttp rejects a POST or PUT
        // that has a null body.
        if (builder.method.equalsIgnoreCase(POST)) {
            req.post(builder.body);
        } else if (builder.method.equalsIgnoreCase(PUT)) {
            req.put(builder.body);
        } else {
            req.get();
        }

        // tokenSaved must not be null; an empty string leaves the header out.
        if (!tokenSaved.isEmpty()) {
            req.addHeader("Authorization", tokenSaved);
        }

        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, which is why the
        // UI work below is posted with runOnUiThread.
        httpClient.newCall(req.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // has error
                e.printStackTrace();
                // On a transport failure the listener is not called; only the dialog is closed and
                // the time logged.
                dismissLoadingDialog();
                // How long did the entire request take?
                final long elapsedTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Total elapsed http request/response time in milliseconds: " + elapsedTime);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                dismissLoadingDialog();
                // How long did the entire request take?
                final long elapsedTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Total elapsed http request/response time in milliseconds: " + elapsedTime);

                // 201 Created counts as success alongside 200; every other status, other 2xx codes
                // included, goes to the error branch.
                if (response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        // string() reads the whole body and closes it, so it is read once here on
                        // the worker thread and only the text crosses to the UI thread.
                        final String responseBody = body.string();
                        if (responseBody != null) {
                            ((Activity) builder.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // get in final response
                                    if (url.equals(WSURI.RESULTS)) {
                                        // For the results endpoint, the reply's Location header is
                                        // stored in AppData; the url field is read when this
                                        // runnable runs, not when the reply arrived.
                                        AppData.i().setUrl(response.header("Location"));
                                    }
                                    // Calls the listener on the UI thread; an empty body becomes
                                    // onError instead.
                                    response(responseBody);
                                }
                            });
                        }
                    }
                } else {
                    //handle error
                    try {
                        // The error body must be JSON. A non-JSON or empty body throws, the catch
                        // below prints it, and the listener hears nothing.
                        String responseBody = response.body().string();
                        JSONObject responseJson = new JSONObject(responseBody);
                        // refresh token
                        if (responseJson.optString("error").equals("invalid_token")) {
                            String clientAuth = Constants.CLIENT_ID + ":" + Constants.CLIENT_SECRET;
                            // NO_WRAP keeps the encoded credentials on one line with no trailing
                            // newline, which a header value cannot contain.
                            final String basicAuth = "Basic " + Base64.encodeToString(clientAuth.getBytes(), Base64.NO_WRAP);
                            // The token request is a separate RequestApi with showMessage(false),
                            // so it shows no loading dialog. It sends
                            // grant_type=client_credentials as a form POST to GET_TOKEN with this
                            // Basic value.
                            new RequestApi.Builder(builder.context, new Listener() {
                                @Override
                                public void onResponse(String responseBody, int requestCode) throws Exception {
                                    JSONObject responseJSON = new JSONObject(responseBody);
                                    // Success!
                                    String token = responseJSON.optString("access_token");
                                    SharedPref.save(builder.context, SharedPref.TOKEN, token);
                                    // Only a token check is sent again: the original Builder is
                                    // switched to a multipart POST carrying the new token and sent
                                    // to the same url. Requests to other urls are not resent after
                                    // the refresh.
                                    if (url.equalsIgnoreCase(WSURI.CHECK_TOKEN)) {
                                        builder.checkToken(token).build().execute(url, basicAuth);
                                    }
                                }

                                // An error from the token request has no effect; neither the
                                // original listener nor the user is told.
                                @Override
                                public void onError(String error) {
                                }
                            }).body("grant_type=client_credentials").showMessage(false).build().execute(WSURI.GET_TOKEN, basicAuth);
                        } else {
                            // The snackbar text is the error field and may be empty. The listener
                            // gets the full raw body, and this onError call runs on the worker
                            // thread, not the UI thread.
                            String message = responseJson.optString("error");
                            ((Activity) builder.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showSnackBar((Activity) builder.context, message);
                                }
                            });
                            builder.listener.onError(responseBody);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds and handles the request the same way as execute, but on httpClientTimeout. Both
     * callbacks store the elapsed milliseconds in AppData and post a TimeLoad event before any
     * other handling, so subscribers get a timing for failures too. A transport failure still does
     * not reach the listener here.
     */
    public void executeTimeoutHome(String url, String tokenSaved) {
        this.url = url;
        this.tokenSaved = tokenSaved;
        final long startTime = System.currentTimeMillis();
        // Shared with executeParamsTimeoutHome; whichever runs first builds it.
        if (httpClientTimeout == null) {
            httpClientTimeout = new OkHttpClient.Builder()
                    .addInterceptor(new ErrorInterceptor())
                    .dns(new DnsSelector(DnsSelector.Mode.IPV6_FIRST))
                    .connectTimeout(Constants.TIME_OUT_SECOND, TimeUnit.SECONDS)
                    .writeTimeout(Constants.TIME_OUT_SECOND, TimeUnit.SECONDS)
                    .readTimeout(Constants.TIME_OUT_SECOND, TimeUnit.SECONDS)
                    .callTimeout(Constants.TIME_OUT_SECOND, TimeUnit.SECONDS)
                    .build();
        }
        Log.d(TAG, url);
        // When offline, the dialog's retry button calls execute, not this method, so a retry goes
        // through httpClient and posts no TimeLoad event.
        if (!isNetworkAvailable(builder.context)) {
            showNotConnectedDialog();
            return;
        }

        dismissNotConnectedDialog();
        showLoadingDialog();

        Request.Builder req = new Request.Builder()
                .url(url);
        if (builder.method.equalsIgnoreCase(POST)) {
            req.post(builder.body);
        } else if (builder.method.equalsIgnoreCase(PUT)) {
            req.put(builder.body);
        } else {
            req.get();
        }

        if (!tokenSaved.isEmpty()) {
            req.addHeader("Authorization", tokenSaved);
        }

        httpClientTimeout.newCall(req.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // has error
                e.printStackTrace();
                dismissLoadingDialog();
                // How long did the entire request take?
                final long elapsedTime = System.currentTimeMillis() - startTime;
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Total elapsed http request/response time in milliseconds: " + elapsedTime);
                AppData.i().setElapsedTime(elapsedTime);
                // Posted from the OkHttp worker thread; subscribers on the default EventBus
                // receive the elapsed time with type 1.
                TimeLoad load = new TimeLoad();
                load.setType(1);
                load.setTimeLoad(elapsedTime);
                EventBus.getDefault().post(load);
            }

            @SuppressLint("LongLogTag")
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                dismissLoadingDialog();
                // How long did the entire request take?
                final long elapsedTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Total elapsed http request/response time in milliseconds: " + elapsedTime);
                // Timing is published before the status is checked, so error responses also report
                // a duration.
                AppData.i().setElapsedTime(elapsedTime);
                TimeLoad load = new TimeLoad();
                load.setType(1);
                load.setTimeLoad(elapsedTime);
                EventBus.getDefault().post(load);
                // Success means 200 or 201, as in execute.
                if (response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED) {
                    // string() reads and closes the body, which hands the connection back.
                    ResponseBody body = response.body();
                    if (body != null) {
                        final String responseBody = body.string();
                        if (responseBody != null) {
                            ((Activity) builder.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // get in final response
                                    if (url.equals(WSURI.RESULTS)) {
                                        AppData.i().setUrl(response.header("Location"));
                                    }
                                    response(responseBody);
                                }
                            });
                        }
                    }
                } else {
                    //handle error
                    try {
                        // Error handling matches execute: "invalid_token" starts a
                        // client-credentials refresh, and any other error shows a snackbar and
                        // reaches onError.
                        String responseBody = response.body().string();
                        JSONObject responseJson = new JSONObject(responseBody);
                        // refresh token
                        if (responseJson.optString("error").equals("invalid_token")) {
                            String clientAuth = Constants.CLIENT_ID + ":" + Constants.CLIENT_SECRET;
                            final String basicAuth = "Basic " + Base64.encodeToString(clientAuth.getBytes(), Base64.NO_WRAP);
                            new RequestApi.Builder(builder.context, new Listener() {
                                @Override
                                public void onResponse(String responseBody, int requestCode) throws Exception {
                                    JSONObject responseJSON = new JSONObject(responseBody);
                                    // Success!
                                    String token = responseJSON.optString("access_token");
                                    SharedPref.save(builder.context, SharedPref.TOKEN, token);
                                    if (url.equalsIgnoreCase(WSURI.CHECK_TOKEN)) {
                                        // As in execute, only a CHECK_TOKEN request is resent, and
                                        // it goes through execute and httpClient, not this method.
                                        builder.checkToken(token).build().execute(url, basicAuth);
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                }
                            }).body("grant_type=client_credentials").showMessage(false).build().execute(WSURI.GET_TOKEN, basicAuth);
                        } else {
                            String message = responseJson.optString("error");
                            ((Activity) builder.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showSnackBar((Activity) builder.context, message);
                                }
                            });
                            builder.listener.onError(responseBody);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends the Builder's request to url with params added as query parameters. It authorizes with
     * the token saved in SharedPref as a Bearer header, not with a passed-in value. When offline
     * it returns with no dialog and no callback. Only a 200 reaches the listener; an error status
     * shows the body's error text in a snackbar without calling onError.
     */
    public void executeParams(String url, Map<String, String> params, final boolean showLoading) {
        this.url = url;
        this.params = params;
        final long startTime = System.currentTimeMillis();
        if (httpClient == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d(TAG, message);

                }
            });
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .dns(new DnsSelector(DnsSelector.Mode.IPV6_FIRST))
                    .connectTimeout(Constants.TIME_OUT_SECOND_DEFAULT, TimeUnit.SECONDS)
                    .writeTimeout(Constants.TIME_OUT_SECOND_DEFAULT, TimeUnit.SECONDS)
                    .readTimeout(Constants.TIME_OUT_SECOND_DEFAULT, TimeUnit.SECONDS)
                    .callTimeout(Constants.TIME_OUT_SECOND_DEFAULT, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }
        Log.d(TAG, url);
        if (!isNetworkAvailable(builder.context)) {
            return;
        }

        dismissNotConnectedDialog();
        // showLoading only allows the dialog; it appears only if the Builder's showMessage is also
        // true.
        if (showLoading) {
            showLoadingDialog();
        }

        // HttpUrl.parse returns null for a string that is not an absolute http or https URL, and
        // newBuilder then throws, so url must be absolute.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are percent-encoded and added after any query already in url, in
                // the map's iteration order; for example, {q:"a b"} adds q=a%20b. A null map adds
                // nothing.
                httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder req = new Request.Builder()
                .url(httpBuilder.build());

        // There is no PUT case here: a Builder set with bodyPut sends a GET from this method.
        if (builder.method.equalsIgnoreCase(POST)) {
            req.post(builder.body);
        } else {
            req.get();
        }

        // An empty saved token sends no Authorization header.
        String sessionId = SharedPref.getString(builder.context, SharedPref.TOKEN);
        if (!sessionId.isEmpty()) {
            req.addHeader("Authorization", "Bearer " + sessionId);
        }

        httpClient.newCall(req.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // has error
                e.printStackTrace();
                // A failure closes the dialog and logs the time; the listener is not called.
                dismissLoadingDialog();
                // How long did the entire request take?
                final long elapsedTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Total elapsed http request/response time in milliseconds: " + elapsedTime);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                dismissLoadingDialog();
                // How long did the entire request take?
                final long elapsedTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Total elapsed http request/response time in milliseconds: " + elapsedTime);

                // Only 200 counts as success here; a 201 goes to the error branch.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        final String responseBody = body.string();

                        if (responseBody != null) {
                            ((Activity) builder.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    response(responseBody);
                                }
                            });
                        }
                    }
                } else {
                    //handle error
                    try {
                        // A non-JSON error body throws and is printed, and no snackbar appears.
                        JSONObject responseJSON = new JSONObject(response.body().string());
                        String message = responseJSON.optString("error");
                        ((Activity) builder.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.showSnackBar((Activity) builder.context, message);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same as executeParams but with the 10 s client and elapsed-time reporting. Transport
     * failures, timeouts among them, and non-200 responses also reach listener.onError.
     */
    @SuppressLint("LongLogTag")
    public void executeParamsTimeoutHome(String url, Map<String, String> params, final boolean showLoading) {
        this.url = url;
        this.params = params;
        final long startTime = System.currentTimeMillis();
        // Same lazily built shared client as executeTimeoutHome.
        if (httpClientTimeout == null) {
            httpClientTimeout = new OkHttpClient.Builder()
                    .addInterceptor(new ErrorInterceptor())
                    .dns(new DnsSelector(DnsSelector.Mode.IPV6_FIRST))
                    .connectTimeout(Constants.TIME_OUT_SECOND, TimeUnit.SECONDS)
                    .writeTimeout(Constants.TIME_OUT_SECOND, TimeUnit.SECONDS)
                    .readTimeout(Constants.TIME_OUT_SECOND, TimeUnit.SECONDS)
                    .callTimeout(Constants.TIME_OUT_SECOND, TimeUnit.SECONDS)
                    .build();
        }
        Log.d(TAG, url);
        // When offline, returns silently as executeParams does: no dialog, no timing event and no
        // onError.
        if (!isNetworkAvailable(builder.context)) {
            return;
        }

        dismissNotConnectedDialog();
        if (showLoading) {
            showLoadingDialog();
        }

        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder req = new Request.Builder()
                .url(httpBuilder.build());

        if (builder.method.equalsIgnoreCase(POST)) {
            req.post(builder.body);
        } else {
            req.get();
        }

        String sessionId = SharedPref.getString(builder.context, SharedPref.TOKEN);
        if (!sessionId.isEmpty()) {
            req.addHeader("Authorization", "Bearer " + sessionId);
        }

        httpClientTimeout.newCall(req.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // has error
                e.printStackTrace();
                dismissLoadingDialog();
                // How long did the entire request take?
                final long elapsedTime = System.currentTimeMillis() - startTime;
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Total elapsed http request/response time in milliseconds: " + elapsedTime);
                AppData.i().setElapsedTime(elapsedTime);
                TimeLoad load = new TimeLoad();
                load.setType(1);
                load.setTimeLoad(elapsedTime);
                EventBus.getDefault().post(load);
                // Timeouts (InterruptedIOException) and every other transport failure reach the
                // listener; the failure itself is logged above.
                builder.listener.onError(Constants.TIME_OUT_MSG);
            }

            @SuppressLint("LongLogTag")
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                dismissLoadingDialog();
                // How long did the entire request take?
                final long elapsedTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Total elapsed http request/response time in milliseconds: " + elapsedTime);
                // Timing is stored and posted before the status check, as in executeTimeoutHome.
                AppData.i().setElapsedTime(elapsedTime);
                TimeLoad load = new TimeLoad();
                load.setType(1);
                load.setTimeLoad(elapsedTime);
                EventBus.getDefault().post(load);
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        final String responseBody = body.string();

                        if (responseBody != null) {
                            ((Activity) builder.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    response(responseBody);
                                }
                            });
                        }
                    }
                } else {
                    //handle error
                    try {
                        // onError("Error") is sent before the body is read, so the listener is
                        // told even if parsing below fails. It runs on the worker thread.
                        builder.listener.onError("Error");
                        String responseBody = response.body().string();
                        JSONObject responseJSON = new JSONObject(responseBody);
                        String message = responseJSON.optString("error");
                        ((Activity) builder.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.showSnackBar((Activity) builder.context, message);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Wraps an already-encoded form string with the FORM media type; no encoding is done here.
     */
    private static RequestBody formBody(String form) {
        return RequestBody.create(FORM, form);
    }

    /**
     * Shows nothing unless showMessage is set on the Builder. runOnUiThread runs at once on the UI
     * thread and posts otherwise, so the show always comes before the dismiss that the callback
     * queues later.
     */
    private void showLoadingDialog() {
        if (builder.context == null) return;
        ((Activity) builder.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (builder.showMessage) {
                    loadingDialog = new ProgressDialog(builder.context, R.style.LoadingDialog);
                    loadingDialog.setMessage("Đang tải...");
                    // Not cancelable, so the dialog stays until a callback dismisses it.
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                }
            }
        });
    }

    /**
     * The isShowing check makes a second dismiss, or one with no dialog shown, do nothing.
     * Exceptions from dismiss are printed, not thrown.
     */
    private void dismissLoadingDialog() {
        if (builder.context == null) return;
        ((Activity) builder.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Built on the UI thread. The retry button reruns execute with the stored url and tokenSaved,
     * which repeats the connectivity check; the cancel button only closes the dialog.
     */
    private void showNotConnectedDialog() {
        if (builder.context == null) return;
        ((Activity) builder.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectionDialog = new AlertDialog.Builder(builder.context)
                        .setTitle("Mất kết nối")
                        .setMessage("Vui lòng bật kết nối mạng và thử lại")
                        .setPositiveButton("Thử lại", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                execute(url, tokenSaved);
                            }
                        })
                        .setNegativeButton("Huỷ bỏ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                // A touch outside the dialog does not close it.
                connectionDialog.setCanceledOnTouchOutside(false);
                connectionDialog.show();
            }
        });
    }

    private void showNotConnectedParamDialog() {
        if (builder.context == null) return;
        ((Activity) builder.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectionDialog = new AlertDialog.Builder(builder.context)
                        .setTitle("Mất kết nối")
                        .setMessage("Vui lòng bật kết nối mạng và thử lại")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                connectionDialog.setCanceledOnTouchOutside(false);
                connectionDialog.show();
            }
        });
    }

    /**
     * Posted to the UI thread like the show, so a dismiss queued after a show still finds the
     * dialog.
     */
    private void dismissNotConnectedDialog() {
        if (builder.context == null) return;
        ((Activity) builder.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionDialog != null && connectionDialog.isShowing()) {
                    connectionDialog.dismiss();
                }
            }
        });
    }

    /**
     * Returns false when the service is missing, when no network is active, or when the active one
     * is not connected. context must not be null.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * An empty body goes to onError as the empty string. Any exception thrown by the listener's
     * onResponse, such as a JSON parse error, is caught and printed so it does not escape the
     * UI-thread runnable.
     */
    private void response(String responseBody) {
        try {
            if (!responseBody.isEmpty()) {
                builder.listener.onResponse(responseBody, builder.requestCode);
            } else {
                builder.listener.onError(responseBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onResponse may throw, and response() catches it. Depending on the method and branch, onError
     * receives a raw error body, "Error", TIME_OUT_MSG or an empty string.
     */
    public interface Listener {
        void onResponse(String responseBody, int requestCode) throws Exception;

        void onError(String error);
    }

    /**
     * Defaults are GET, no body, no loading dialog and requestCode -1. The built RequestApi keeps
     * this Builder, so setters called after build() change later requests.
     */
    public static class Builder {
        private String method = GET;
        private Listener listener;
        private Context context;
        private boolean showMessage = false;
        private String message = "Đang tải...";
        private RequestBody body = null;
        /**
         * Passed back unchanged in onResponse so one listener can tell requests apart; it is -1
         * when not set.
         */
        private int requestCode = -1;

        public Builder(Context context, Listener listener) {
            this.listener = listener;
            this.context = context;
        }

        public Builder showMessage(boolean showMessage) {
            this.showMessage = showMessage;
            return this;
        }

        /**
         * Overrides the method set by body or bodyPut, since the later call in the chain wins; for
         * example, body(x).method("GET") sends a GET without the body.
         */
        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Sets POST together with the body, so changing the method needs a later method() call.
         */
        public Builder body(RequestBody body) {
            this.body = body;
            this.method = POST;
            return this;
        }

        /**
         * PUT is honoured only by execute and executeTimeoutHome; the params variants send it as a
         * GET.
         */
        public Builder bodyPut(RequestBody body) {
            this.body = body;
            this.method = PUT;
            return this;
        }

        /**
         * The caller supplies an already form-encoded string, such as
         * "grant_type=client_credentials".
         */
        public Builder body(String body) {
            return body(formBody(body));
        }

        public Builder bodyJson(String body) {
            // Setting a JSON body switches the method to POST.
            return body(RequestBody.create(JSON, body));
        }

        /**
         * Encodes the string as JSON, unlike body(String), which sends form data.
         */
        public Builder bodyPut(String body) {
            return bodyPut(RequestBody.create(JSON, body));
        }

        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        /**
         * Each build makes a new RequestApi that shares this Builder.
         */
        public RequestApi build() {
            return new RequestApi(this);
        }

        /**
         * Replaces any body with a multipart form holding one token field and forces POST; the
         * refresh path uses it to resend a token check.
         */
        public Builder checkToken(String token) {
            body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("token", token)
                    .build();
            this.method = POST;
            return this;
        }

    }
}
