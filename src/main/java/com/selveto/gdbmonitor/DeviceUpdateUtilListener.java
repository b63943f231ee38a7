/*
 * Callback with one method, finished, which reports whether an operation completed.
 */
package com.selveto.gdbmonitor;

public interface DeviceUpdateUtilListener {
    public void finished(Boolean completed);
}
