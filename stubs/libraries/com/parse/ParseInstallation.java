/*
 * Stand-in for the Parse Android SDK's ParseInstallation (com.parse): this phone's push
 * installation on the Parse server named with Parse.initialize. The first save creates it with a
 * POST to classes/_Installation and keeps the objectId the server answers; later saves keep it.
 */
package com.parse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParseInstallation {
    private static final ParseInstallation current = new ParseInstallation();
    private static final ExecutorService network = Executors.newSingleThreadExecutor();

    private final String installationId = UUID.randomUUID().toString();
    private String objectId;

    public static ParseInstallation getCurrentInstallation() {
        return current;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Blocks until the server answers; the network work runs off the calling thread, as Android
     * forbids network on the main thread.
     */
    public synchronized void save() throws ParseException {
        if (objectId != null) {
            return;
        }
        try {
            objectId = network.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return create();
                }
            }).get();
        } catch (Exception e) {
            throw new ParseException("Save install error", e);
        }
    }

    private String create() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Parse.server + "classes/_Installation").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Parse-Application-Id", Parse.applicationId);
        JSONObject body = new JSONObject();
        body.put("deviceType", "android");
        body.put("installationId", installationId);
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        if (connection.getResponseCode() / 100 != 2) {
            throw new Exception("HTTP " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            answer.write(buffer, 0, n);
        }
        in.close();
        return new JSONObject(answer.toString("UTF-8")).getString("objectId");
    }
}
