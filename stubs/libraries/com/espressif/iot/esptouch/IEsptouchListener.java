/*
 * Stand-in for Espressif's Esptouch library (com.espressif.iot.esptouch, not served): told of each
 * device that answered.
 */
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
