package com.selveto.gdbmonitor.gdbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Monitor;

/** The monitor protocol's public calls against the monitor stand-in, and the AES they rest on */
@RunWith(RobolectricTestRunner.class)
public class MonitorProtocolTest {
    private Monitor monitor;
    /**
     * Built anew for each test, so a password cached by one test doesn't carry into another.
     */
    private DOControlProtocol20 protocol;

    @Before
    public void setUp() throws Exception {
        com.selveto.gdbmonitor.StandInsAccess.start();
        monitor = com.selveto.gdbmonitor.StandInsAccess.monitor();
        protocol = new DOControlProtocol20(new DONetwork("127.0.0.1", 80));
    }

    /**
     * Two hex digits per byte, for example "0a" becomes 10 and "ff" becomes -1 after the byte
     * cast; a trailing odd digit is ignored.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void aesEncryptsTheFips197Vector() {
        byte[] out = new byte[16];
        Aes.open();
        // Arguments are the key, the key size in bits, one 16-byte input block and the output
        // array, which must be opened first.
        Aes.encrypt(hex("000102030405060708090a0b0c0d0e0f"), 128, hex("00112233445566778899aabbccddeeff"), out);
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), out);
    }

    @Test
    public void publicCallsReachTheMonitor() {
        assertEquals(DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK, protocol.ping());
        assertEquals(ERRORCODE.DO_OK, protocol.verifyPass("111111"));
        assertTrue(protocol.verifyCachedPass("111111"));
        assertEquals("127.0.0.1", protocol.getGDBIPAddress());

        assertTrue(protocol.doorButtonDown(3));
        assertTrue(monitor.doorButtonDown);
        assertTrue(protocol.doorButtonUp(3));
        assertFalse(monitor.doorButtonDown);

        // Java bytes are signed, so values above 127 need casts; 192 is stored as -64.
        byte[] ip = {(byte) 192, (byte) 168, 1, 50}, mask = {(byte) 255, (byte) 255, (byte) 255, 0}, gateway = {(byte) 192, (byte) 168, 1, 1};
        assertEquals(ERRORCODE.DO_OK, protocol.setStaticIp(ip, mask, gateway));
        byte[] settings = new byte[13];
        assertEquals(ERRORCODE.DO_OK, protocol.readGDBStaticIPSetting(settings));
        // 13 bytes: a leading 1 marking static mode, then four bytes each of address, mask and
        // gateway.
        assertArrayEquals(new byte[]{1, (byte) 192, (byte) 168, 1, 50, (byte) 255, (byte) 255, (byte) 255, 0, (byte) 192, (byte) 168, 1, 1}, settings);
        assertEquals(ERRORCODE.DO_OK, protocol.enableDHCP());
        assertFalse(monitor.staticIp);

        assertEquals(ERRORCODE.DO_OK, protocol.setServiceName("garage"));
        assertEquals("garage", monitor.serviceName);
        // The 11-character "garagedoor1" is refused while the 6-character "garage" was accepted,
        // and the stored name is left unchanged.
        assertEquals(ERRORCODE.DO_ERROR_BAD_SIZE, protocol.setServiceName("garagedoor1"));
        assertEquals("garage", monitor.serviceName);
        assertEquals(ERRORCODE.DO_OK, protocol.updateUnlockMode(true));
        assertTrue(monitor.unlockMode);
        assertEquals(ERRORCODE.DO_OK, protocol.updateDeveloperMode(true));
        assertTrue(monitor.developerMode);
        assertEquals(ERRORCODE.DO_OK, protocol.setUserId("u123456789"));
        assertEquals("u123456789", monitor.userId);

        assertEquals(ERRORCODE.DO_OK, protocol.getDeviceIdErrorCode());
        // Trimmed so that padding around the id does not count.
        assertEquals("GDB-0000-0000-0000-042", protocol.getDeviceId().trim());
        assertEquals(ERRORCODE.DO_OK, protocol.getBatteryInfoErrorCode());
        assertEquals(42, protocol.getBatteryPercentNumber());
        assertEquals(ERRORCODE.DO_OK, protocol.getFirmwareVersionErrorCode());
        // The firmware call fills the static GDBVersion.gdbVersion rather than returning the
        // version.
        assertEquals(15, GDBVersion.gdbVersion);
        assertEquals(ERRORCODE.DO_OK, protocol.sendSetupProcessDone());
        assertTrue(monitor.setupDone);
    }

    @Test
    public void changedPasswordHoldsAndTheOldOneIsRefused() {
        assertEquals(ERRORCODE.DO_OK, protocol.verifyPass("111111"));
        assertTrue(protocol.changePassword("222222"));
        assertEquals("222222", monitor.password);
        assertEquals(ERRORCODE.DO_ERROR_WRONG_PASS, protocol.verifyPass("111111"));
        assertFalse(protocol.verifyCachedPass("111111"));
        // After a refused password, settings calls fail with DO_ERROR_UNKNOWN until a correct
        // verifyPass, as the next two lines show.
        assertEquals(ERRORCODE.DO_ERROR_UNKNOWN, protocol.updateUnlockMode(false));
        assertEquals(ERRORCODE.DO_OK, protocol.verifyPass("222222"));
        assertEquals(ERRORCODE.DO_OK, protocol.updateUnlockMode(false));
    }

    @Test
    public void noMonitorOrASilentOneIsABadNetwork() throws Exception {
        // Port 81 has no listener, so both calls report DO_ERROR_BAD_NETWORK.
        DOControlProtocol20 nowhere = new DOControlProtocol20(new DONetwork("127.0.0.1", 81));
        assertEquals(ERRORCODE.DO_ERROR_BAD_NETWORK, nowhere.verifyPass("111111"));
        assertEquals(ERRORCODE.DO_ERROR_BAD_NETWORK, nowhere.getFirmwareVersionErrorCode());
        // Port 0 picks a free port; the socket accepts the connection but never replies, so ping
        // must end in a receive timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DOControlProtocol20 mute = new DOControlProtocol20(new DONetwork("127.0.0.1", silent.getLocalPort()));
            // Runs on another thread with a 20-second limit, so a ping that never returns fails
            // the test instead of hanging it.
            assertEquals(DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT, CompletableFuture.supplyAsync(mute::ping).get(20, TimeUnit.SECONDS));
        }
    }
}
