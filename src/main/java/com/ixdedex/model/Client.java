/*
 * Wraps one shared asynchronous HTTP client that every model request goes through. A static
 * initializer sets it up once, when the class is first used: base URLs, a persistent cookie store,
 * the timeout, the user agent and a feature header. Callers pass routes relative to the base URL,
 * and the helpers prepend it and forward to GET, POST or DELETE. The nested handlers route every
 * failure variant into onFailure(Throwable, String), turn error bodies into API.Exception where
 * possible, and reject a JSON result of the wrong shape. Model classes therefore override only
 * onSuccess and that one onFailure.
 */
package com.ixdedex.model;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.ixdedex.MainApplication;
import com.ixdedex.util.VersionUtil;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Client {
    private static final String LOG_TAG = Client.class.getSimpleName();

    private static final String baseUrl;
    private static final String baseUrlHTTPS;
    /**
     * Milliseconds: 1000 * 60 = 60000, one minute.
     */
    private static final int TIMEOUT = 1000 * 60;

    /**
     * Shared by all requests, so the session cookie the server sets is reused; being persistent,
     * it outlasts the process until reset clears it.
     */
    private static final PersistentCookieStore cookieStore;
    private static final AsyncHttpClient client;

    static {
        // The application instance must exist when Client is first touched, since the URLs, the
        // cookie store and the app version all come from it.
        MainApplication application = MainApplication.getInstance();

        baseUrl = application.getApiBaseUrl();
        baseUrlHTTPS = application.getApiHTTPSBaseUrl();

        cookieStore =  new PersistentCookieStore(application);
        client = new AsyncHttpClient();

        client.setCookieStore(cookieStore);
        client.setTimeout(TIMEOUT);

        String appVersion = VersionUtil.getApplicationVersion(application);
        // E.g. version 2.1 on Android 4.4 with model Nexus 5 gives "Ixdedex/2.1 (Linux; U; Android
        // 4.4; Nexus 5)".
        String userAgent = String.format("Ixdedex/%s (Linux; U; Android %s; %s)",
                appVersion, Build.VERSION.RELEASE, Build.MODEL);
        client.setUserAgent(userAgent);
        // Sent with every request made through this client.
        client.addHeader("X-Ixdedex-Feature", "tos");
        
        // Use the platform's default socket factory with certificate and hostname verification
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
    }

    private Client() {}

    public static String getSessionId() {
        for (Cookie cookie : cookieStore.getCookies()) {
            if ("sessionid".equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return "<none>";
    }

    private static String toHTTPS(String url) {
        return Uri.parse(url).buildUpon().scheme("https").toString();
    }

    public static void setThreadPool(ThreadPoolExecutor executor) {
        client.setThreadPool(executor);
    }

    /**
     * Clears every stored cookie, the session included, so later requests go out without it.
     */
    public static void reset() {
        cookieStore.clear();
    }

    public static void get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        // Plain concatenation with no separator added, so the base URL and the route must join
        // into a valid path as they are.
        url = getAbsoluteUrl(url);
        client.get(context, url, responseHandler);
    }

    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        url = getAbsoluteUrl(url);
        client.get(context, url, params, responseHandler);
    }

    public static void post(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        url = getAbsoluteUrl(url);
        // An empty RequestParams is sent rather than none.
        client.post(context, url, new RequestParams(), responseHandler);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        url = getAbsoluteUrl(url);
        client.post(context, url, params, responseHandler);
    }

    /**
     * Same as post, but against the HTTPS base URL.
     */
    public static void postHTTPS(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        url = getAbsoluteUrlHTTPS(url);
        client.post(context, url, params, responseHandler);
    }

    public static void post(Context context, String url, JSONObject object, AsyncHttpResponseHandler responseHandler) {
        url = getAbsoluteUrl(url);
        StringEntity entity = null;
        // If UTF-8 is unavailable, the failure goes to the handler directly and no request is
        // sent.
        try {
            entity = new StringEntity(object.toString(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            responseHandler.onFailure(ex, "Unable to serialize json object");
            return;
        }
        // Sent as a JSON body with content type application/json instead of form parameters.
        client.post(context, url, entity, "application/json", responseHandler);
    }

    public static void delete(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        url = getAbsoluteUrl(url);
        client.delete(context, url, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return baseUrl + relativeUrl;
    }

    private static String getAbsoluteUrlHTTPS(String relativeUrl) {
        return baseUrlHTTPS + relativeUrl;
    }

    public static void cancelAllRequests(Context context) {
        // Cancels the requests tied to this context; the true flag also interrupts requests
        // already running.
        client.cancelRequests(context, true);
    }

    /**
     * Base for endpoints that return one object: subclasses override onSuccess(JSONObject), and an
     * array response becomes a JSONException failure with an empty body.
     */
    public static class ObjectResponseHandler extends ResponseHandler {
        @Override
        public void onSuccess(JSONObject jsonObject) { }

        @Override
        public void onSuccess(JSONArray jsonArray) {
            onFailure(new JSONException("Expected an object as the result, but received a list"), "");
        }
    }

    /**
     * Base for endpoints that return a list: subclasses override onSuccess(JSONArray), and an
     * object response becomes a JSONException failure with an empty body.
     */
    public static class ListResponseHandler extends ResponseHandler {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            onFailure(new JSONException("Expected a list as the result, but received an object"), "");
        }

        @Override
        public void onSuccess(JSONArray jsonArray) { }
    }


    public static class ResponseHandler extends JsonHttpResponseHandler {
        @Override
        protected void handleFailureMessage(Throwable e, String responseBody) {
            Log.e(LOG_TAG, String.format("Request Failed: %s - %s", e, responseBody));
            if (e instanceof HttpResponseException) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    API.Exception apiEx = new API.Exception(jsonObject.getString("code"), jsonObject.getString("message"));
                    onFailure(apiEx, responseBody);
                    return;
                } catch (JSONException ex) {
                    // body is not an API error document; report the original failure
                }
            }
            onFailure(e, responseBody);
        }

        @Override
        public void onFailure(Throwable throwable, String responseBody) {
            super.onFailure(throwable, responseBody);
        }

        /**
         * This overload and the two below log the failure and reroute it to onFailure(Throwable,
         * String) with an empty body, so a subclass that overrides only that one sees every
         * failure.
         */
        @Override
        public void onFailure(Throwable throwable, JSONObject jsonObject) {
            super.onFailure(throwable, jsonObject);
            Log.e(LOG_TAG, String.format("Request Failed with throwable: %s, jsonObject:%s", throwable, jsonObject));
            onFailure(throwable, "");
        }

        @Override
        public void onFailure(Throwable throwable, JSONArray jsonArray) {
            super.onFailure(throwable, jsonArray);
            Log.e(LOG_TAG, String.format("Request Failed with throwable: %s, jsonArray:%s", throwable, jsonArray));
            onFailure(throwable, "");
        }

        @Override
        public void onFailure(Throwable throwable) {
            super.onFailure(throwable);
            Log.e(LOG_TAG, String.format("Request Failed with throwable: %s", throwable));
            onFailure(throwable, "");
        }

    }
}
