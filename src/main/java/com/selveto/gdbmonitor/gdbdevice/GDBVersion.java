/*
 * Holds one firmware version number, static and shared, starting at zero.
 */
package com.selveto.gdbmonitor.gdbdevice;

public class GDBVersion {
    public static int gdbVersion = 0;
}
