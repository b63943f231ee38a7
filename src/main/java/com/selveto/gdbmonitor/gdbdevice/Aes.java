package com.selveto.gdbmonitor.gdbdevice;

public class Aes {

    static {
        try {
            System.loadLibrary("aes-jni");
        } catch (UnsatisfiedLinkError e) {
        }
    }
    public static native void open();
    public static native void encrypt(byte[] input, int bytes, byte[] koppling, byte[] output);
}
