// Part of the replacement API server (stubs/server): the app's backend cannot be had, so this
// small server on localhost stands in for it, serving the routes the app calls.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One decoded request: method, path segments, query and form params, raw body, session cookie. */
final class Req {
    final String method;
    final String[] path;
    final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    final String body;
    final String sessionId;
    /** Set-Cookie values to send with the reply. */
    final List<String> cookies = new ArrayList<String>();

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        String raw = ex.getRequestURI().getRawPath().replaceAll("^/+", "");
        path = raw.split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = decode(path[i].replace("+", "%2B"));
        }
        parseForm(ex.getRequestURI().getRawQuery());
        body = new String(readAll(ex.getRequestBody()), "UTF-8");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body);
        }
        String sid = null;
        List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
        for (String header : cookieHeaders == null ? new ArrayList<String>() : cookieHeaders) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sessionid")) {
                    sid = kv[1];
                }
            }
        }
        sessionId = sid;
    }

    /** The first value of a param, or null. */
    String get(String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    List<String> all(String key) {
        List<String> values = params.get(key);
        return values == null ? new ArrayList<String>() : values;
    }

    /** A param that must be present and non-empty (400 otherwise). */
    String need(String key) {
        String value = get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(400, "bad_request", "Missing parameter: " + key);
        }
        return value;
    }

    int intParam(String key, int def) {
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad_request", "Not a number: " + key);
        }
    }

    /** The body parsed as a JSON object (400 otherwise). */
    JSONObject json() {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            throw new ApiError(400, "bad_request", "The body is not a JSON object");
        }
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            String key = decode(kv[0]);
            if (!params.containsKey(key)) {
                params.put(key, new ArrayList<String>());
            }
            params.get(key).add(kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** An API failure answered with a status and the {"code","message"} body the app reads. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        JSONObject body() {
            return Json.obj("code", code, "message", getMessage());
        }
    }
}
