package com.helpshift;

/**
 * Stand-in for Helpshift SDK X, which is not served here: thrown by install on an Android version
 * the SDK does not support.
 */
public class UnsupportedOSVersionException extends Exception {
    public UnsupportedOSVersionException(String message) {
        super(message);
    }
}
