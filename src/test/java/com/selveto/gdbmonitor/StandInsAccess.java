package com.selveto.gdbmonitor;

import standin.Monitor;

/** StandIns for the tests of other packages */
public class StandInsAccess {
    public static void start() throws Exception {
        StandIns.start();
    }

    public static Monitor monitor() {
        return StandIns.monitor;
    }
}
