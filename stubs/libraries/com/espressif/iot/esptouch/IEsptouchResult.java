/*
 * Stand-in for Espressif's Esptouch library (com.espressif.iot.esptouch, not served): one device's
 * answer to the smart-config broadcast.
 */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    boolean isCancelled();

    InetAddress getInetAddress();
}
