/*
 * Defines the API error type, which carries a string code next to its message, and the two
 * callback shapes that model requests use to deliver either a parsed list or a single parsed
 * object, or a failure.
 */
package com.ixdedex.model;

import java.util.List;

public class API {

    public static class Exception extends RuntimeException {
        private final String code;

        public Exception(String message) {
            // An error built without a code gets the code "other", so both TOS checks below return
            // false for it.
            this("other", message);
        }

        public Exception(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Takes any Throwable so callers can pass the argument of onError straight in; a throwable
         * that is not an API.Exception gives false.
         */
        public static boolean isTOSForNewUser(Throwable e) {
            return (e instanceof Exception) && "tos:new".equals(((Exception)e).getCode());
        }

        public static boolean isTOSForExistingUser(Throwable e) {
            return (e instanceof Exception) && "tos:existing".equals(((Exception)e).getCode());
        }
    }

    public interface ListResponseHandler<T> {
        public void onSuccess(List<T> responses);

        public void onError(Throwable error);
    }

    public interface ObjectResponseHandler<T> {
        public void onSuccess(T response);

        public void onError(Throwable error);
    }
}
