/*
 * Groups the types that WebService calls report through: a success listener typed by its result,
 * an error listener, a status enum and an exception carrying a message.
 */
package com.selveto.gdbmonitor;

/**
 * Webservice response wrapper
 */

public class WebServiceResponse  {

    public interface WSListener<T> {
	    public void onResponse(T response);
    }

    public interface WSErrorListener<T> {
        public void onErrorResponse(T error);
    }

    public enum WSError {
        SUCCESS,
        ERROR_NETWORK,
        ERROR_AUTHENTICATION,
        ERROR_UNKNOWN,
        ERROR_TOKEN_EXPIRED
    }

    public static class WSDetailedError extends Exception {
        public WSDetailedError(String detailMessage) {
            super(detailMessage);
        }
    }
}
