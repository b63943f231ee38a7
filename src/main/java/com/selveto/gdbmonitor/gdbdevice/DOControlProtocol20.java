/*
 * Speaks the monitor's command protocol over a DONetwork: each command is a fixed-width text tag,
 * sometimes followed by an argument, and most replies are one status byte where 0x4F ('O') means
 * accepted. Every keyed command except setServiceName first calls getRandomNumberFromMiniSever,
 * which fetches a fresh 4-byte number and folds it into the first four bytes of
 * _combineBytesPassword, the key then passed to sendString20. verifyPass loads both key arrays
 * from a password, so it has to run before keyed commands carry that password. Network statuses
 * are turned into ERRORCODE values or false, and some reads cache their results (device id,
 * battery level, firmware version).
 */
package com.selveto.gdbmonitor.gdbdevice;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selveto.util.Log;

public class DOControlProtocol20 implements  DOControlProtocolInterface{

    private static final String TAG = "DOControlProtocol";

    /**
     * Command tags. The 16-character ones fill the fixed tag width and are followed by an argument
     * wherever a method appends one; the 32-character ones are sent on their own as the whole
     * command.
     */
    private static final String CMD_SET_SERVICE_NAME_STR_20 = "servicenamebonjo";
    private static final String CMD_GET_STATIC_IP_INFO_20 = "getstaticipinfogetstaticipinfoge";
    private static final String CMD_SET_STATIC_IP_STR_20 = "setstaticipaddre";
    private static final String CMD_SET_DHCP_20 = "setdhcpsetdhcpsetdhcpsetdhcpsetd";
    private static final String CMD_UP_BUTTON_STR_20 = "doorbuttonup....";
    private static final String CMD_DOWN_BUTTON_STR_20 = "doorbuttondown..";

    private static final String CMD_CHANGE_PASSWORD_STR_20 = "changepassword..";
    private static final String CMD_VERIFY_PASSWORD_STR_20 = "verifypassword..";
    private static final String CMD_GET_RANDOM_NUMBER_20 = "getrandomgetrandomgetrandomgetra";
    private static final String CMD_GET_MAC_ADDR_STR_20 = "getmacaddr......";
    private static final String CMD_GET_FW_VERSION_STR_20 = "gfirmwareversiongfirmwareversion";

    private static final String CMD_SET_USER_ID = "useriduseriduser";
    private static final String CMD_GET_MONITOR_DEVICE_ID = "getmonitordeviceidgetmonitordevi";
    private static final String CMD_ADD_TEMP_ACCESSCODE_STR_20 = "addtempaccesscod";

    private final static String CMD_GET_DEVELOPER_MODE_STR_20 =
            "getdevelopermodegetdevelopermode";
    private final static String CMD_UPDATE_DEVELOPER_MODE_STR_20 =
            "updatedeveloperm";

    private static final String CMD_SETUP_PROCESS_DONE =
            "setupprocessdonesetupprocessdone";

    private static final String CMD_RECEIVE_BATTERY_INFO =
            "batteryinfobatteryinfobatteryinf";

    private static final String CMD_UPDATE_DOOR_STATUS_2 =
            "doorstatusupdate";

    private static final String CMD_UNLOCK_MODE_20 =
            "setunlockmodeset";


    /**
     * Number of reply bytes read for the monitor device id, and so the length of the string
     * getDeviceIdErrorCode builds.
     */
    private static final int MONITOR_DEVICE_ID_LEN = 22;


    /**
     * Length of both key arrays; verifyPass copies at most this many password bytes, so a longer
     * password only contributes its first 16 bytes to the key.
     */
    public final int MAX_KEY_SIZE = 16;
    /**
     * Width of the command tag at the front of a setStaticIp frame; the address bytes start right
     * after it.
     */
    public final int DO_CMD_GDB_PREFIX_SIZE_20 = 16;
    public final int DO_CMD_GDB_DATA_SIZE_20 = 16;

    /**
     * Starts as "000000" and changes only when the monitor accepts a password in verifyPass.
     */
    private String _password = "000000";
    private DONetwork _network;

    /**
     * Null until getDeviceIdErrorCode succeeds, then the last id read.
     */
    private String _deviceId = null;

    /**
     * Battery level from the last successful getBatteryInfoErrorCode; starts at 100.
     */
    private int _batterPercentNumber = 100;

    /**
     * Key passed to every keyed send: bytes 0-3 are rewritten by each nonce fetch, bytes 4-15 keep
     * the password bytes written by verifyPass.
     */
    private byte[] _combineBytesPassword = new byte[MAX_KEY_SIZE];
    /**
     * Password bytes as entered, followed by zeros up to 16; only the first four are read, as the
     * addend for each nonce.
     */
    private byte[] _originalBytesPassword = new byte[MAX_KEY_SIZE];

    public DOControlProtocol20(DONetwork network) {
        _network = network;
    }

    /**
     * Reads b[0..3] as an unsigned little-endian 32-bit value, 0 to 4294967295; e.g.
     * {0x78,0x56,0x34,0x12} gives 0x12345678. b needs at least four bytes and any later bytes are
     * ignored.
     */
    public static final long unsignedIntToLong(byte[] b)
    {
        long l = 0;
        l |= b[3] & 0xFF;
        l <<= 8;
        l |= b[2] & 0xFF;
        l <<= 8;
        l |= b[1] & 0xFF;
        l <<= 8;
        l |= b[0] & 0xFF;

        return l;
    }

    /**
     * Formats i as "0x" plus eight zero-padded lowercase hex digits, e.g. 255 gives "0x000000ff"
     * and -1 gives "0xffffffff"; the padding comes from the %8s spaces being replaced by '0'.
     */
    public static String hex(int i) {
        String converted = String.format("0x%8s", Integer.toHexString(i));
        converted = converted.replace(' ', '0');
        return converted;
    }

    /**
     * Writes the low 32 bits of value into buffer[0..3], least significant byte first, the inverse
     * of unsignedIntToLong; higher bits are dropped and bytes past index 3 are left untouched.
     */
    public static final void longToBytes(long value, byte[] buffer) {

        buffer[0] = (byte)(value & 0xFF);
        buffer[1] = (byte)((value & 0xFF00) >> 8);
        buffer[2] = (byte)((value & 0xFF0000) >> 16);
        buffer[3] = (byte)((value & 0xFF000000L) >> 24);

        return;
    }

    /**
     * Appends i in decimal to the tag, so i = 2 sends "doorbuttondown..2". Returns true when both
     * the nonce fetch and the send report OK; the reply byte in data is not checked.
     */
    @Override
    public Boolean doorButtonDown(int i) {

        Boolean btRet = false;
        byte[] data = {0};

        String cmd = CMD_DOWN_BUTTON_STR_20;
        cmd += i;
        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            network_status = _network.sendString20(cmd, _combineBytesPassword, data, 1, true);
        }

        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            btRet = true;
        }

        return btRet;
    }

    /**
     * Same steps as doorButtonDown with the up tag, e.g. i = 1 sends "doorbuttonup....1".
     */
    @Override
    public Boolean doorButtonUp(int i) {

        Boolean btRet = false;
        byte[] data = {0};

        String cmd = CMD_UP_BUTTON_STR_20;
        cmd += i;
        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            network_status = _network.sendString20(cmd, _combineBytesPassword, data, 1, true);
        }

        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            btRet = true;
        }

        return btRet;
    }

    /**
     * Reachability check: sends the nonce request with no key and the final flag false, then
     * discards the number, so neither key array changes.
     */
    @Override
    public DO_NETWORK_STATUS ping() {
        byte[] data = new byte[4];
        String cmd = CMD_GET_RANDOM_NUMBER_20;
        DO_NETWORK_STATUS network_status = _network.sendString20(cmd, null, data, 4, false);
        return network_status;
    }

    /**
     * Fetches a 4-byte number from the monitor without a key, adds it to the first four password
     * bytes and writes the low 32 bits of the sum into bytes 0-3 of _combineBytesPassword; on any
     * failure the key stays as it was. Each keyed method calls this right before its own send so
     * the key is fresh.
     */
    @Override
    public DO_NETWORK_STATUS getRandomNumberFromMiniSever() {
        byte[] data = {0x0, 0x0, 0x0, 0x0};
        String cmd = CMD_GET_RANDOM_NUMBER_20;
        DO_NETWORK_STATUS network_status = _network.sendString20(cmd, null, data, 4, false);

        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {

            // Both values are read little-endian; e.g. a reply {0x01,0,0,0} is 1 and password
            // "000000" gives 0x30303030, so the sum 0x30303031 becomes key bytes
            // {0x31,0x30,0x30,0x30}.
            long randonNum = unsignedIntToLong(data);

            long temp = unsignedIntToLong(_originalBytesPassword);

            randonNum += temp;

            // The sum can exceed 32 bits; longToBytes keeps only the low four bytes, so 0xFFFFFFFF
            // + 0x30303030 = 0x13030302F is stored as {0x2F,0x30,0x30,0x30}.
            longToBytes(randonNum, _combineBytesPassword);
        }

        return network_status;

    }

    /**
     * Sends the new password after the tag, keyed with the current password, e.g. "123456" sends
     * "changepassword..123456"; true needs an 'O' reply followed by a successful verifyPass.
     */
    @Override
    public Boolean changePassword(String pass) {
        Boolean btRet = false;

        String cmd = CMD_CHANGE_PASSWORD_STR_20;
        cmd += pass;

        byte[] data = new byte[1];
        data[0] = 0;

        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {

            network_status = _network.sendString20(cmd, _combineBytesPassword, data, 1, true);
        }

        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            if (data[0] == (byte)0x4F) { // 'O'
                btRet = true;
            } else {
                btRet = false;
            }
        }

        // Re-running verifyPass switches the key arrays and _password to the new password; if it
        // fails the result becomes false even though the monitor already accepted the change.
        if (btRet == true) {
            //change password succesfully
            ERRORCODE errorcode = verifyPass(pass);
            if (errorcode != ERRORCODE.DO_OK) {
                btRet = false;
            }

        }

        return btRet;
    }

    /**
     * Loads the key arrays from pass, fetches a nonce, then sends the verify command keyed with
     * the new key. An 'O' reply returns DO_OK and stores pass in _password, a different reply byte
     * gives DO_ERROR_WRONG_PASS, and network statuses are mapped below.
     */
    @Override
    public ERRORCODE verifyPass(String pass) {

        Boolean btRet = false;

        ERRORCODE errorcode = ERRORCODE.DO_OK;

        DO_NETWORK_STATUS network_status = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;



        Boolean btSetErrorCode = false;


        byte[] byteArray = pass.getBytes();

        // Clears both arrays first so bytes from a longer earlier password do not remain after a
        // shorter one.
        for (int i = 0; i < MAX_KEY_SIZE; i++) {
            _combineBytesPassword[i] = 0;
            _originalBytesPassword[i] = 0;
        }

        // The arrays are overwritten before the monitor answers, so even a rejected password
        // becomes the key used by later commands.
        for (int i = 0; i < pass.length() && i < MAX_KEY_SIZE; i++) {
            _combineBytesPassword[i] = byteArray[i];
            _originalBytesPassword[i] = byteArray[i];


        }




        Log.v("DOControlProtocol", "verify pass before call get random");
            network_status = getRandomNumberFromMiniSever();
            if (network_status != DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (btSetErrorCode == false) {
                    btSetErrorCode = true;

                    // For a failed nonce fetch, SEND_TIMEOUT maps to DO_ERROR_BAD_NETWORK, while
                    // RECV_TIMEOUT and BAD_SIZE are reported as DO_ERROR_WRONG_PASS.
                    if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT) {
                        Log.e(TAG, "bad network");
                        errorcode = ERRORCODE.DO_ERROR_BAD_NETWORK;
                    } else if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT) {
                        Log.e(TAG, "marek: wrong pass");
                        errorcode = ERRORCODE.DO_ERROR_WRONG_PASS;
                    } else if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE) {
                        Log.e(TAG, "marek: wrong pass");
                        errorcode = ERRORCODE.DO_ERROR_WRONG_PASS;
                    }
                }
                btRet = false;
            } else { //succesfully get random number

                String cmd = CMD_VERIFY_PASSWORD_STR_20;
                cmd += pass;

                byte[] data = {0x0};

                network_status = _network.sendString20(cmd, _combineBytesPassword, data, 1, true);

                if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {

                    if (data[0] == (byte)0x4F) { // 'O'
                        btRet = true;
                        // only a password that the monitor accepted is kept for verifyCachedPass
                        _password = pass;
                    } else {

                        if (btSetErrorCode == false) {
                            btSetErrorCode = true;

                            Log.v("DOControlProtocol", "set error code, wrong pass");


                            errorcode = ERRORCODE.DO_ERROR_WRONG_PASS;

                            btRet = false;
                        }


                    }

                } else {
                    // After a successful nonce, BAD_SIZE keeps its own code DO_ERROR_BAD_SIZE,
                    // unlike the nonce step, while RECV_TIMEOUT still counts as a wrong password
                    // and any other status is DO_ERROR_UNKNOWN.
                    if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT) {

                        Log.v("DOControlProtocol", "marek: bad network");

                        errorcode = ERRORCODE.DO_ERROR_BAD_NETWORK;

                        btRet = false;
                    } else if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT) {
                        Log.v("DOControlProtocol", "marek: wrong pass");
                        errorcode = ERRORCODE.DO_ERROR_WRONG_PASS;

                        btRet = false;
                    } else if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE) {
                        errorcode = ERRORCODE.DO_ERROR_BAD_SIZE;
                        btRet = false;
                    } else {
                        errorcode = ERRORCODE.DO_ERROR_UNKNOWN;
                        btRet = false;
                    }
                }
            }
        return  errorcode;
    }



    /**
     * Local check with no network traffic: true when pass equals the last password the monitor
     * accepted, or "000000" before any success; a null pass gives false.
     */
    @Override
    public Boolean verifyCachedPass(String pass) {

        if (_password.equals(pass)) {
            return  true;
        } else {
            return false;
        }
    }



    /**
     * Builds a binary frame instead of a string, with the 16-byte tag, then ip at offset 16,
     * subnet mask at 20 and gateway at 24, and sends it through the byte[] overload of
     * sendString20; a reply other than 'O' gives DO_ERROR_UNKNOWN.
     */
    @Override
    public ERRORCODE setStaticIp(byte[] ip, byte[] sm, byte[] gw) {
        DO_NETWORK_STATUS network_status = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
        byte[] data = {0};
        ERRORCODE errorcode = ERRORCODE.DO_OK;

        byte[] str = new byte[DONetwork.DO_CMD_GDB_SIZE_20]; //16 + 4 + 4 + 4

        String cmd = CMD_SET_STATIC_IP_STR_20;

        byte[] bytes = cmd.getBytes();

        // Copies exactly the 16 tag bytes; ip, sm and gw each supply their first four bytes, so
        // each array must hold at least four.
        for (int i = 0; i < DO_CMD_GDB_PREFIX_SIZE_20; i++) {
            str[i] = bytes[i];
        }
        for (int i = 0; i < 4; i++) {
            str[i + DO_CMD_GDB_PREFIX_SIZE_20] = ip[i];
        }
        for (int i = 0; i < 4; i++) {
            str[i + DO_CMD_GDB_PREFIX_SIZE_20 + 4] = sm[i];
        }

        for (int i = 0; i < 4; i++) {
            str[i + DO_CMD_GDB_PREFIX_SIZE_20 + 8] = gw[i];
        }


        network_status = getRandomNumberFromMiniSever();
        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            network_status = _network.sendString20(str, _combineBytesPassword, data, 1, true);
        }

        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            if (data[0] != (byte)0x4F) { // 'O'
                errorcode = ERRORCODE.DO_ERROR_UNKNOWN;
            }
        } else {
            // Both timeouts map to DO_ERROR_BAD_NETWORK and BAD_SIZE to DO_ERROR_BAD_SIZE, which
            // differs from networkStatusToErrorCode, where BAD_SIZE becomes DO_ERROR_UNKNOWN.
            if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT ||
                    network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT) {
                errorcode = ERRORCODE.DO_ERROR_BAD_NETWORK;
            } else if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE) {
                errorcode = ERRORCODE.DO_ERROR_BAD_SIZE;
            } else {
                errorcode = ERRORCODE.DO_ERROR_UNKNOWN;
            }
        }


        return errorcode;
    }

    /**
     * Rejects names of length 0 or over 10 with DO_ERROR_BAD_SIZE before any traffic, then sends
     * "m:" plus the name, e.g. "garage" becomes "m:garage".
     */
    @Override
    public ERRORCODE setServiceName(String cmd) {
        DO_NETWORK_STATUS network_status = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
        byte[] data = {0};

        ERRORCODE errorcode = ERRORCODE.DO_OK;

        // Length counts chars before "m:" is added, so the sent string has at most 12 characters.
        if (cmd.length() == 0) {
            errorcode = ERRORCODE.DO_ERROR_BAD_SIZE;
        } else if (cmd.length () > 10) {
            errorcode = ERRORCODE.DO_ERROR_BAD_SIZE;
        }
        if (errorcode != ERRORCODE.DO_OK) {
            return errorcode;
        }

        String str = "m:";
        str += cmd;

        // Uses sendString rather than sendString20 and skips the nonce fetch, so the key is
        // whatever the last keyed command left in _combineBytesPassword; the reply byte is not
        // checked.
        network_status = _network.sendString(str, _combineBytesPassword, data, 1, true);

        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            errorcode = ERRORCODE.DO_OK;
        } else if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT ||
                network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT) {
            errorcode = ERRORCODE.DO_ERROR_BAD_NETWORK;
        } else {
            errorcode = ERRORCODE.DO_ERROR_UNKNOWN;
        }

        return errorcode;

    }

    /**
     * Shared mapping for the newer commands: OK stays DO_OK, either timeout becomes
     * DO_ERROR_BAD_NETWORK, and every other status, BAD_SIZE included, becomes DO_ERROR_UNKNOWN; a
     * null status throws NullPointerException at the switch.
     */
    private ERRORCODE networkStatusToErrorCode(DO_NETWORK_STATUS networkStatus) {
        ERRORCODE e = ERRORCODE.DO_OK;
        switch (networkStatus) {
            case DO_NETWORK_STATUS_OK:
                e = ERRORCODE.DO_OK;
                break;
            case DO_NETWORK_STATUS_RECV_TIMEOUT:
                e = ERRORCODE.DO_ERROR_BAD_NETWORK;
                break;
            case DO_NETWORK_STATUS_SEND_TIMEOUT:
                e = ERRORCODE.DO_ERROR_BAD_NETWORK;
                break;
            default:
                e = ERRORCODE.DO_ERROR_UNKNOWN;
                break;

        }

        return e;
    }

    /**
     * Fetches a nonce, then reads one byte as the firmware version; errors from either step go
     * through networkStatusToErrorCode.
     */
    @Override
    public ERRORCODE getFirmwareVersionErrorCode() {
        ERRORCODE errorcode = ERRORCODE.DO_OK;
        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status != DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            errorcode = networkStatusToErrorCode(network_status);
        } else {
            byte[] data = {0};
            network_status = _network.sendString20(CMD_GET_FW_VERSION_STR_20, _combineBytesPassword, data, 1, true);

            if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                byte gdbversion = data[0];
                // The version goes into a static field of GDBVersion, shared across instances, not
                // into this object.
                GDBVersion.gdbVersion = gdbversion;
            } else {
                errorcode = networkStatusToErrorCode(network_status);
            }
        }

        return errorcode;
    }

    public String getDeviceId() {
        return _deviceId;
    }

    /**
     * Reads 22 bytes as the monitor device id and caches them in _deviceId; on failure the
     * previously cached id is kept.
     */
    public ERRORCODE getDeviceIdErrorCode() {
        ERRORCODE errorcode = ERRORCODE.DO_OK;
        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status != DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            errorcode = networkStatusToErrorCode(network_status);
        } else {

            byte[] data = new byte[MONITOR_DEVICE_ID_LEN];
            for (int i = 0; i < MONITOR_DEVICE_ID_LEN; i++) {
                data[i] = 0;
            }
            network_status = _network.sendString20(CMD_GET_MONITOR_DEVICE_ID, _combineBytesPassword, data, MONITOR_DEVICE_ID_LEN, true);

            if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                // Decodes all 22 bytes with the platform default charset, so any zero bytes in the
                // reply stay in the string as characters.
                _deviceId = new String(data);
            } else {
                errorcode = networkStatusToErrorCode(network_status);
            }
        }

        return errorcode;
    }

    public int getBatteryPercentNumber() {
        return  _batterPercentNumber;
    }

    // Big-endian: bytes[0] is the high byte
    public static int byteArrayToShort(byte[] bytes) {
        // Either branch yields the same unsigned value, 0 to 65535, e.g. {0xFF,0xFF} gives 65535,
        // so the result is never negative; bytes needs at least two elements.
        if (bytes[0] < 0) {
            return (bytes[1] & 0xff) +((bytes[0] & 0xff) << 8) ;
        } else {
            return (bytes[1] & 0xff) + ((bytes[0] & 0xff) << 8);

        }
    }

    /**
     * Fetches a nonce, then reads two bytes as the battery level; errors from either step go
     * through networkStatusToErrorCode and leave the cached level unchanged.
     */
    public ERRORCODE getBatteryInfoErrorCode() {
        ERRORCODE errorcode = ERRORCODE.DO_OK;
        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status != DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            errorcode = networkStatusToErrorCode(network_status);
        } else {
            byte[] data = {0, 0};
            network_status = _network.sendString20(CMD_RECEIVE_BATTERY_INFO, _combineBytesPassword, data, 2, true);

            if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                // The value is not clamped: {0x00,0x64} gives 100, and a reply above 100 is stored
                // unchanged.
                _batterPercentNumber = byteArrayToShort(data);

            } else {
                errorcode = networkStatusToErrorCode(network_status);
            }
        }

        return errorcode;
    }


    /**
     * Tells the monitor that setup has finished; DO_OK needs both network steps OK and an 'O'
     * reply, and anything else maps to an error code.
     */
    public ERRORCODE sendSetupProcessDone() {
        ERRORCODE errorcode = ERRORCODE.DO_OK;
        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status != DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            errorcode = networkStatusToErrorCode(network_status);
        } else {
            byte[] data = {0};
            network_status = _network.sendString20(CMD_SETUP_PROCESS_DONE, _combineBytesPassword, data, 1, true);

            if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                byte response = data[0];
                if (response != (byte)0x4F) { // 'O'
                    errorcode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            } else {
                errorcode = networkStatusToErrorCode(network_status);
            }
        }

        return errorcode;
    }

    /**
     * Appends "1" or "0" to the tag; enable must not be null, since comparing it with true unboxes
     * it and throws NullPointerException.
     */
    @Override
    public ERRORCODE updateDeveloperMode(Boolean enable) {

        ERRORCODE errorcode = ERRORCODE.DO_OK;

        String cmd = CMD_UPDATE_DEVELOPER_MODE_STR_20;
        cmd += (enable == true) ? "1" :"0";

        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] data = {0};
            network_status = _network.sendString20(cmd, _combineBytesPassword, data, 1, true);

            if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                byte response = data[0];

                if (response != (byte)0x4F) { // 'O'
                    errorcode = ERRORCODE.DO_ERROR_UNKNOWN;
                }

            } else {
                errorcode = networkStatusToErrorCode(network_status);
            }
        } else {
            //get radom number failed
            errorcode = networkStatusToErrorCode(network_status);
        }

        return errorcode;
    }

    /**
     * Same steps and reply check as updateDeveloperMode with the unlock-mode tag, e.g. true sends
     * "setunlockmodeset1".
     */
    @Override
    public ERRORCODE updateUnlockMode(Boolean enable) {

        ERRORCODE errorcode = ERRORCODE.DO_OK;

        String cmd = CMD_UNLOCK_MODE_20;
        cmd += (enable == true) ? "1" :"0";

        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] data = {0};
            network_status = _network.sendString20(cmd, _combineBytesPassword, data, 1, true);

            if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                byte response = data[0];

                if (response != (byte)0x4F) { // 'O'
                    errorcode = ERRORCODE.DO_ERROR_UNKNOWN;
                }

            } else {
                errorcode = networkStatusToErrorCode(network_status);
            }
        } else {
            //get radom number failed
            errorcode = networkStatusToErrorCode(network_status);
        }

        return errorcode;
    }

    /**
     * Appends id verbatim to the 16-character tag, so a null id appends the text "null"; an 'O'
     * reply is needed for DO_OK.
     */
    public ERRORCODE setUserId(String id) {
        ERRORCODE errorcode = ERRORCODE.DO_OK;
        String cmd = CMD_SET_USER_ID;
        cmd += id;
        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] data = {0};
            network_status = _network.sendString20(cmd, _combineBytesPassword, data, 1, true);

            if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                byte response = data[0];
                if (response != (byte)0x4F) { // 'O'
                    errorcode = ERRORCODE.DO_ERROR_UNKNOWN;
                }

            } else {
                errorcode = networkStatusToErrorCode(network_status);
            }
        } else {
            //get radom number failed
            errorcode = networkStatusToErrorCode(network_status);
        }
        return errorcode;
    }

    /**
     * Copies the 13 reply bytes into ipSettings, which must hold at least 13; on any failure
     * ipSettings is left untouched.
     */
    @Override
    public ERRORCODE readGDBStaticIPSetting(byte[] ipSettings) {
        ERRORCODE errorcode = ERRORCODE.DO_OK;
        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();
        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {

            byte[] data = new byte[13];
            for (int i = 0; i < 13; i++) {
                data[i] = 0;
            }

            network_status = _network.sendString20(CMD_GET_STATIC_IP_INFO_20, _combineBytesPassword, data, 13, true);

            if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {

                for (int i = 0; i < 13; i++) {
                    ipSettings[i] = data[i];
                }

            } else {
                errorcode = networkStatusToErrorCode(network_status);
            }

        } else {
            //get radom number failed
            errorcode = networkStatusToErrorCode(network_status);
        }

        return errorcode;

    }

    /**
     * Sends the 32-character DHCP tag alone and needs an 'O' reply; network errors map through
     * networkStatusToErrorCode.
     */
    @Override
    public ERRORCODE enableDHCP() {
        ERRORCODE errorcode = ERRORCODE.DO_OK;
        DO_NETWORK_STATUS network_status = getRandomNumberFromMiniSever();

        if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {

            byte[] data = {0};
            network_status = _network.sendString20(CMD_SET_DHCP_20, _combineBytesPassword, data, 1, true);


            if (network_status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (data[0] != (byte)0x4F) { // 'O'
                    errorcode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            } else {
                errorcode = networkStatusToErrorCode(network_status);

            }

        } else {
            errorcode = networkStatusToErrorCode(network_status);
        }

        return errorcode;
    }

    private void volleytest(Context context) {
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(context);
        String url ="http://firmware-host.example/firmware/version.txt";

// Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.v(TAG, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

// Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Sends no command; returns whatever DONetwork.getIPAddress reports.
     */
    @Override
    public String getGDBIPAddress() {
        return _network.getIPAddress();
    }
}
