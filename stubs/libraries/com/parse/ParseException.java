/*
 * Stand-in for the Parse Android SDK's ParseException (com.parse).
 */
package com.parse;

public class ParseException extends Exception {
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
