/*
 * Loads the aes-jni native library once, when the class initializes, and exposes its open and
 * encrypt functions; a load failure is only logged.
 */
package com.selveto.gdbmonitor.gdbdevice;

import com.selveto.util.Log;

public class Aes {

    static {
        try {
            System.loadLibrary("aes-jni");
        } catch (UnsatisfiedLinkError e) {
            Log.e("Aes", "aes-jni did not load: " + e.getMessage());
        }
    }
    public static native void open();
    public static native void encrypt(byte[] input, int bytes, byte[] koppling, byte[] output);
}
