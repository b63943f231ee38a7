/*
 * Stand-in for one garage-door monitor, the device that ProgramSSIDFragment, WifiAltProgramActivity
 * and gdbdevice.DOControlProtocol20 talk to, written from DONetwork and DOControlProtocol20. One
 * command per TCP connection: "getrandomgetrandomgetrandomgetra" in clear is answered with 4 random
 * bytes; every other command arrives AES-128-ECB encrypted (32 bytes, or 16 for setServiceName's
 * "m:…") under the password's bytes padded with zeros to 16, whose first 4 bytes hold the
 * little-endian sum of the last random number and the password's first 4 bytes. A command it can't
 * read under its key is answered with 'X'. It listens on port 80 (the monitor on the home network)
 * and 1984 (its own access point); on both it also answers HTTP POST /config?command=wifi, which
 * the alternative setup sends and the Esptouch stand-in too.
 *
 * Run alone: Monitor [address] [password] [device id] [battery %] [firmware version]
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Monitor {
    private static final String GET_RANDOM = "getrandomgetrandomgetrandomgetra";

    public volatile String password;
    public final String deviceId;
    public final int battery;
    public volatile int firmware;

    /** What the app told it */
    public volatile String userId, serviceName, wifiSsid, wifiPassword;
    public volatile boolean staticIp, unlockMode, developerMode, doorButtonDown, setupDone;
    public final byte[] ipSettings = new byte[12];

    private final SecureRandom random = new SecureRandom();
    private final byte[] lastRandom = new byte[4];
    private final ServerSocket[] servers;

    public Monitor(String address, String password, String deviceId, int battery, int firmware) throws IOException {
        this.password = password;
        this.deviceId = deviceId;
        this.battery = battery;
        this.firmware = firmware;
        InetAddress host = InetAddress.getByName(address);
        servers = new ServerSocket[]{new ServerSocket(80, 50, host), new ServerSocket(1984, 50, host)};
        for (ServerSocket server : servers) {
            CloudService.serveEach(server, this::serve);
        }
    }

    public static void main(String[] args) throws Exception {
        new Monitor(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? args[1] : "111111",
                args.length > 2 ? args[2] : "GDB-0000-0000-0000-001", args.length > 3 ? Integer.parseInt(args[3]) : 80,
                args.length > 4 ? Integer.parseInt(args[4]) : 16);
        System.out.println("monitor listening on ports 80 and 1984");
        Thread.currentThread().join();
    }

    public void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(3000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] message = new byte[32];
            in.readFully(message, 0, 16);
            if (new String(message, 0, 4, StandardCharsets.US_ASCII).equals("POST")) {
                configWifi(in, s.getOutputStream());
                return;
            }
            int length = 16;
            s.setSoTimeout(300);
            try {
                in.readFully(message, 16, 16);
                length = 32;
            } catch (SocketTimeoutException shortCommand) {
                // setServiceName sends a single block
            }
            byte[] answer = {'X'};
            try {
                synchronized (this) {
                    answer = answer(Arrays.copyOf(message, length));
                }
            } catch (RuntimeException unreadable) {
                // answered with 'X'
            }
            s.getOutputStream().write(answer);
            s.getOutputStream().flush();
        } catch (IOException e) {
            // an empty or cut connection
        }
    }

    private byte[] answer(byte[] message) {
        if (new String(message, StandardCharsets.US_ASCII).equals(GET_RANDOM)) {
            random.nextBytes(lastRandom);
            return lastRandom.clone();
        }
        byte[] plain = decrypt(message);
        String command = new String(plain, StandardCharsets.ISO_8859_1);
        String argument = command.length() > 16 ? command.substring(16).replace("\0", "") : "";
        byte[] ok = {'O'};
        if (command.startsWith("m:")) {
            serviceName = command.substring(2).replace("\0", "");
        } else if (command.startsWith("verifypassword..")) {
            return argument.equals(password) ? ok : new byte[]{'X'};
        } else if (command.startsWith("changepassword..")) {
            password = argument;
        } else if (command.startsWith("doorbuttondown..")) {
            doorButtonDown = true;
        } else if (command.startsWith("doorbuttonup....")) {
            doorButtonDown = false;
        } else if (command.startsWith("setstaticipaddre")) {
            System.arraycopy(plain, 16, ipSettings, 0, 12);
            staticIp = true;
        } else if (command.startsWith("setdhcpsetdhcpsetdhcpsetdhcpsetd")) {
            staticIp = false;
        } else if (command.startsWith("getstaticipinfogetstaticipinfoge")) {
            byte[] info = new byte[13];
            info[0] = (byte) (staticIp ? 1 : 0);
            System.arraycopy(ipSettings, 0, info, 1, 12);
            return info;
        } else if (command.startsWith("useriduseriduser")) {
            userId = argument;
        } else if (command.startsWith("setupprocessdonesetupprocessdone")) {
            setupDone = true;
        } else if (command.startsWith("setunlockmodeset")) {
            unlockMode = argument.equals("1");
        } else if (command.startsWith("updatedeveloperm")) {
            developerMode = argument.equals("1");
        } else if (command.startsWith("getmonitordeviceidgetmonitordevi")) {
            return Arrays.copyOf(deviceId.getBytes(StandardCharsets.US_ASCII), 22);
        } else if (command.startsWith("batteryinfobatteryinfobatteryinf")) {
            return new byte[]{(byte) (battery >> 8), (byte) battery};
        } else if (command.startsWith("gfirmwareversiongfirmwareversion")) {
            return new byte[]{(byte) firmware};
        } else {
            return new byte[]{'X'};
        }
        return ok;
    }

    /** The key: the password padded to 16, its first 4 bytes the sum of the random number and them */
    private byte[] decrypt(byte[] message) {
        byte[] key = Arrays.copyOf(password.getBytes(StandardCharsets.ISO_8859_1), 16);
        long sum = (littleEndian(lastRandom) + littleEndian(key)) & 0xFFFFFFFFL;
        for (int i = 0; i < 4; i++) {
            key[i] = (byte) (sum >> (8 * i));
        }
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return aes.doFinal(message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long littleEndian(byte[] b) {
        return (b[0] & 0xFFL) | (b[1] & 0xFFL) << 8 | (b[2] & 0xFFL) << 16 | (b[3] & 0xFFL) << 24;
    }

    /** POST /config?command=wifi with the JSON that WifiAltProgramActivity.sendSSID builds */
    private void configWifi(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                return;
            }
            head.write(c);
        }
        int length = 0;
        for (String line : head.toString("ISO-8859-1").split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        JsonObject station = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("Request").getAsJsonObject("Station").getAsJsonObject("Connect_Station");
        wifiSsid = station.get("ssid").getAsString();
        wifiPassword = station.get("password").getAsString();
        byte[] answer = "{\"Response\":{\"Station\":{\"Connect_Station\":{\"result\":\"OK\"}}}}".getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(answer);
        out.flush();
    }
}
