/*
 * Stand-in for Espressif's Esptouch library (com.espressif.iot.esptouch, not served). The real task
 * broadcasts the Wi-Fi name and password for a monitor, a device, to pick up; here the monitor is
 * looked for at the address of the system property "esptouch.monitor" (default 127.0.0.1) and is
 * handed them on its port 80 as the JSON of a POST /config?command=wifi. When it answers within the
 * task's time, the task gives one successful result with that address, else one failed result.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private static final long TASK_TIME_MS = 6000;

    private final String apSsid, apPassword;
    private IEsptouchListener listener;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        this.apSsid = apSsid;
        this.apPassword = apPassword;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        Result result = new Result(find());
        if (result.isSuc() && listener != null) {
            listener.onEsptouchResultAdded(result);
        }
        return Collections.<IEsptouchResult>singletonList(result);
    }

    private InetAddress find() {
        long end = System.currentTimeMillis() + TASK_TIME_MS;
        while (System.currentTimeMillis() < end) {
            try (Socket socket = new Socket()) {
                InetAddress address = InetAddress.getByName(System.getProperty("esptouch.monitor", "127.0.0.1"));
                socket.connect(new InetSocketAddress(address, 80), 1000);
                byte[] body = new JSONObject().put("Request", new JSONObject().put("Station", new JSONObject()
                        .put("Connect_Station", new JSONObject().put("ssid", apSsid).put("password", apPassword))))
                        .toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("POST /config?command=wifi HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
                socket.setSoTimeout(3000);
                socket.getInputStream().read();
                return address;
            } catch (Exception e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    return null;
                }
            }
        }
        return null;
    }

    private static class Result implements IEsptouchResult {
        private final InetAddress address;

        Result(InetAddress address) {
            this.address = address;
        }

        @Override
        public boolean isSuc() {
            return address != null;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }
    }
}
