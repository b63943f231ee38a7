/*
 * Sends command bytes to the door controller over TCP and reads back a reply of fixed length,
 * optionally passing the command through Aes.encrypt in 16-byte blocks first. Each public
 * sendString or sendString20 variant checks the input length, zero-pads the input into a
 * block-sized buffer, copies a 16-byte pad when one is given, encrypts or not, and then hands the
 * bytes to the private sendBuff. sendBuff opens a new socket on every call, so an instance holds
 * only its fixed address and port, and its methods can be called in any order. Failures come back
 * as DO_NETWORK_STATUS values rather than as exceptions.
 */
package com.selveto.gdbmonitor.gdbdevice;

import com.selveto.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Formatter;

public class DONetwork {

    public static final String TAG = "DONetwork";
    /**
     * Block and pad size: inputs are padded to multiples of 16, and pads are copied 16 bytes at a
     * time.
     */
    public final static int DO_NETWORK_MAX_KEY_SIZE = 16;

    /**
     * Equals 32, which is two 16-byte blocks; the sendString20 variants accept up to this many
     * input bytes.
     */
    public final static int DO_CMD_GDB_SIZE_20 = DO_NETWORK_MAX_KEY_SIZE * 2;

    /**
     * Target of every connection, set only by the constructor.
     */
    private String _ipAddr;
    private int _port;
    public DONetwork(String ip,int port) {
        _ipAddr = ip;
        _port = port;
    }
    public String getIPAddress()
    {
        return _ipAddr;
    }
    /**
     * Logs each outgoing byte in hex, then connects with a 5000 ms timeout, writes inLen bytes of
     * in, and reads until exactly outLen bytes fill out or the stream ends. A short read gives
     * RECV_TIMEOUT. If both lengths are zero, no socket is opened and OK is returned.
     */
    private DO_NETWORK_STATUS sendBuff(byte[] in, int inLen,
                                       byte[] out, int outLen, Boolean doDrop) {
        Boolean sendTimeout = false;
        DO_NETWORK_STATUS retVal = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
        if (inLen != 0) {
            for (int i = 0 ; i < inLen ; i++) {
                Formatter fmt2 = new Formatter();
                fmt2.format("%#x",in[i]);
                Log.v(TAG,"send:" + fmt2 );
            }
        }
        if ((inLen != 0) || (outLen != 0))
        {
            try (Socket s = new Socket()) {

                s.connect(new InetSocketAddress(_ipAddr,_port),5000);
                // Read timeout: a silent device makes read throw after 5000 ms, and control lands
                // in the IOException handler.
                s.setSoTimeout(5000);
                OutputStream outSocket = s.getOutputStream();
                DataOutputStream dataOut = new DataOutputStream(outSocket);
                InputStream inSocket = s.getInputStream();
                DataInputStream dataIn = new DataInputStream(inSocket);
                if ((inLen != 0) && (in != null)) {
                    dataOut.write(in, 0, inLen);
                    dataOut.flush();
                }

                // Reached only after the connect and the write succeed, so it records whether a
                // later exception happened during the read.
                if (inLen != 0 || outLen != 0) {
                    sendTimeout = true;
                }

                if ((outLen != 0) && (out != null)) {
                    int received = 0;
                    // read may return fewer bytes than asked, so the loop adds them up, stopping
                    // at outLen or when read returns -1 at end of stream; for example, outLen 16
                    // filled by reads of 10 and then 6 ends with received 16.
                    for (int n; received < outLen && (n = dataIn.read(out, received, outLen - received)) > 0; ) {
                        received += n;
                    }
                    if (received != outLen) {
                        retVal = DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT;
                    }
                }
                // Returning inside the try closes the socket through try-with-resources before the
                // caller gets the status.
                return retVal;
            } catch (UnknownHostException e) {
                Log.v(TAG,"exception:" + e.getMessage());
            } catch (IOException e) {
                Log.v(TAG,"exception:" + e.getMessage());
            }
            // An exception before the write completed (unresolvable host, refused or timed-out
            // connect, failed write) maps to SEND_TIMEOUT; an exception after it maps to
            // RECV_TIMEOUT.
            if (sendTimeout == false) {
                retVal = DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT;
            } else {
                retVal = DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT;
            }
        }
        return retVal;
    }

    /**
     * Send-only form: outLen is zero and out is null, so no reply is read.
     */
    DO_NETWORK_STATUS sendBuff(byte[] in, int inLen,Boolean doDrop)
    {
        return sendBuff(in,inLen,null,0,doDrop);
    }

    /**
     * Sends a string of at most 16 characters and reads no reply; longer input returns BAD_SIZE
     * before any network use. An empty string gives a send length of zero, so sendBuff returns OK
     * without connecting.
     */
    public DO_NETWORK_STATUS sendString(String in, byte[] padeOut,Boolean doEncrypt)
    {
        int bufSize = 0;
        int bytesToSend = 0;
        byte [] padIn = new byte[DO_NETWORK_MAX_KEY_SIZE];
        byte [] outputText = new byte[DO_NETWORK_MAX_KEY_SIZE];
        byte [] theInput= new byte[DO_NETWORK_MAX_KEY_SIZE];
        if (in.length() <= DO_NETWORK_MAX_KEY_SIZE) {
            bufSize = DO_NETWORK_MAX_KEY_SIZE;
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                padIn[i] = 0;
            }
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                theInput[i] = outputText[i] = 0;
            }
        } else {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE;
        }
        // A non-null padeOut must hold at least 16 bytes, and only its first 16 are copied;
        // otherwise padIn keeps its zero fill.
        if (padeOut != null) {
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                padIn[i] = padeOut[i];
            }
        }
        byte[] tmpIn = in.getBytes();
        int inLen = in.length();
        for (int i = 0 ; i < inLen ; i++) {
            theInput[i] = tmpIn[i];
        }
        // Unencrypted, exactly inLen raw bytes go out, not a padded block.
        if (doEncrypt != true) {
            return sendBuff(theInput,inLen,null);
        }
        // Rounds up to whole 16-byte blocks: inLen 5 gives 0 + 1 = 1 block, or 16 bytes, and inLen
        // 16 gives 1 + 0 = 1 block. Because inLen is at most 16, the result is always 0 or 16.
        bytesToSend = (inLen / bufSize)
                + ((inLen % bufSize) > 0 ? 1 : 0);
        bytesToSend *= bufSize;


        for (int i = 0 ; i < (bytesToSend / bufSize) ; i++) {
            // Hands padIn and the zero-padded theInput to Aes.encrypt, which fills the 16-byte
            // outputText that is then sent.
            Aes.encrypt(padIn,128,theInput,outputText);
        }
        return sendBuff(outputText,bytesToSend,null);
    }
    /**
     * Byte-array form that also reads a reply of outLen bytes into out. out must be non-null
     * because it is zeroed in full before sending, so any positions the reply does not reach stay
     * zero.
     */
    public DO_NETWORK_STATUS sendString(byte[] in, byte[] padeOut, byte[] out, int outLen, Boolean doEncrypt) {
        int bufSize = 0;
        byte [] padIn = new byte[DO_NETWORK_MAX_KEY_SIZE];
        DO_NETWORK_STATUS retVal = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;

        byte [] outputText = new byte[DO_NETWORK_MAX_KEY_SIZE];
        byte [] theInput= new byte[DO_NETWORK_MAX_KEY_SIZE];
        if (in.length <= DO_NETWORK_MAX_KEY_SIZE) {
            bufSize = DO_NETWORK_MAX_KEY_SIZE;
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                padIn[i] = 0;
            }
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                theInput[i] = outputText[i] = 0;
            }
        } else {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE;
        }


        for (int i = 0 ; i < out.length ; i++) {
            out[i] = 0;
        }
        if (padeOut != null) {
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                padIn[i] = padeOut[i];
            }
        }
        int inLen = in.length;
        for (int i = 0 ; i < inLen ; i++) {
            theInput[i] = in[i];
        }
        int bytesToSend = 0;
        // Unencrypted, only inLen bytes are sent, with no padding to a block.
        if (doEncrypt != true) {
            Log.v(TAG,"before send not encrypted");
            bytesToSend = inLen;
            retVal = sendBuff(theInput,bytesToSend,out,outLen,true);
        } else {
            bytesToSend = (inLen / bufSize)
                    + ((inLen % bufSize) > 0 ? 1 : 0);
            bytesToSend *= bufSize;


            for (int i = 0 ; i < (bytesToSend / bufSize) ; i++) {
                Aes.encrypt(padIn,128,theInput,outputText);
            }
            retVal = sendBuff(outputText,bytesToSend,out,outLen,true);
        }
        return retVal;
    }

    /**
     * Two-block form: accepts up to 32 bytes and, when encrypting, passes each 16-byte slice of
     * theInput through Aes.encrypt separately with the same padIn, writing the result at the same
     * offset in outputText. Example: 20 input bytes give 1 + 1 = 2 blocks, so 32 bytes are sent,
     * and the last 12 bytes of the second block are zero padding before encryption.
     */
    public DO_NETWORK_STATUS sendString20(byte[] in, byte[] padeOut, byte[] out, int outLen, Boolean doEncrypt) {
        byte [] padIn = new byte[DO_NETWORK_MAX_KEY_SIZE];
        DO_NETWORK_STATUS retVal = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;

        byte [] outputText = new byte[DO_CMD_GDB_SIZE_20];
        byte [] theInput= new byte[DO_CMD_GDB_SIZE_20];
        if (in.length <= DO_CMD_GDB_SIZE_20) {
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                padIn[i] = 0;
            }
            for (int i = 0 ; i < DO_CMD_GDB_SIZE_20 ; i++) {
                theInput[i] = outputText[i] = 0;
            }
        } else {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE;
        }


        for (int i = 0 ; i < out.length ; i++) {
            out[i] = 0;
        }
        if (padeOut != null) {
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                padIn[i] = padeOut[i];
            }
        }
        int inLen = in.length;
        for (int i = 0 ; i < inLen ; i++) {
            theInput[i] = in[i];
        }
        int bytesToSend = 0;
        // Unencrypted, exactly inLen bytes are sent rather than the full 32.
        if (doEncrypt != true) {
            Log.v(TAG,"before send not encrypted");
            bytesToSend = inLen;
            retVal = sendBuff(theInput,bytesToSend,out,outLen,true);
        } else {
            // round up to whole AES blocks
            bytesToSend = (inLen / DO_NETWORK_MAX_KEY_SIZE)
                    + ((inLen % DO_NETWORK_MAX_KEY_SIZE) > 0 ? 1 : 0);
            bytesToSend *= DO_NETWORK_MAX_KEY_SIZE;
            // Each pass copies one 16-byte slice out, encrypts it, and copies it back at offset i
            // * 16, so block order is kept.
            for (int i = 0 ; i < (bytesToSend / DO_NETWORK_MAX_KEY_SIZE) ; i++) {
                byte[] tmpIn = new byte[DO_NETWORK_MAX_KEY_SIZE];
                byte[] tmpOut = new byte[DO_NETWORK_MAX_KEY_SIZE];
                for (int x = 0 ; x < DO_NETWORK_MAX_KEY_SIZE ; x++) {
                    tmpIn[x] = theInput[i * DO_NETWORK_MAX_KEY_SIZE + x];
                }
                Aes.encrypt(padIn,128,tmpIn,tmpOut);
                for (int x = 0 ; x < DO_NETWORK_MAX_KEY_SIZE ; x++) {
                    outputText[i * DO_NETWORK_MAX_KEY_SIZE + x] = tmpOut[x];
                }
            }
            retVal = sendBuff(outputText,bytesToSend,out,outLen,true);
        }
        return retVal;
    }


    /**
     * String form with a reply: it has the same 16-character limit and padding as the send-only
     * variant but reads outLen bytes into out. Unlike the byte-array form, it does not clear out
     * first, so bytes the device does not send keep their earlier values.
     */
    public DO_NETWORK_STATUS sendString(String in, byte[] padeOut, byte[] out, int outLen, Boolean doEncrypt) {
        int bufSize = 0;
        int bytesToSend = 0;
        byte [] padIn = new byte[DO_NETWORK_MAX_KEY_SIZE];
        DO_NETWORK_STATUS retVal = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;

        byte [] outputText = new byte[DO_NETWORK_MAX_KEY_SIZE];
        byte [] theInput= new byte[DO_NETWORK_MAX_KEY_SIZE];
        if (in.length() <= DO_NETWORK_MAX_KEY_SIZE) {
            bufSize = DO_NETWORK_MAX_KEY_SIZE;
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                padIn[i] = 0;
            }
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                theInput[i] = outputText[i] = 0;
            }
        } else {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE;
        }
        if (padeOut != null) {
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                padIn[i] = padeOut[i];
            }
        }
        // The length check and inLen count characters, while the copy takes bytes from getBytes.
        byte[] tmpIn = in.getBytes();
        int inLen = in.length();
        for (int i = 0 ; i < inLen ; i++) {
            theInput[i] = tmpIn[i];
        }

        if (doEncrypt != true) {
            Log.v(TAG,"before send not encrypted");
            retVal = sendBuff(theInput,inLen,out,outLen,true);
        } else {
            bytesToSend = (inLen / bufSize)
                    + ((inLen % bufSize) > 0 ? 1 : 0);
            bytesToSend *= bufSize;


            for (int i = 0 ; i < (bytesToSend / bufSize) ; i++) {
                Aes.encrypt(padIn,128,theInput,outputText);
            }
            retVal = sendBuff(outputText,bytesToSend,out,outLen,true);
        }
        return retVal;
    }


    /**
     * Always sends exactly 32 bytes, encrypted or not: the string's bytes go into a zeroed 32-byte
     * buffer, and copying stops at 32 bytes even when getBytes yields more than length reports.
     */
    public DO_NETWORK_STATUS sendString20(String in, byte[] padeOut, byte[] out, int outLen, Boolean doEncrypt) {
        byte [] padIn = new byte[DO_NETWORK_MAX_KEY_SIZE];
        DO_NETWORK_STATUS retVal = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;

        byte [] outputText = new byte[DO_CMD_GDB_SIZE_20];
        byte [] theInput= new byte[DO_CMD_GDB_SIZE_20];
        // The limit counts characters and is checked before the string is encoded.
        if (in.length() <= DO_CMD_GDB_SIZE_20) {
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                padIn[i] = 0;
            }
            for (int i = 0 ; i < DO_CMD_GDB_SIZE_20 ; i++) {
                theInput[i] = outputText[i] = 0;
            }
        } else {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE;
        }
        if (padeOut != null) {
            for (int i = 0 ; i < DO_NETWORK_MAX_KEY_SIZE ; i++) {
                padIn[i] = padeOut[i];
            }
        }
        byte[] tmpIn = in.getBytes();
        for (int i = 0 ; i < DO_CMD_GDB_SIZE_20 && i < tmpIn.length ; i++) {
            theInput[i] = tmpIn[i];
        }

        if (doEncrypt != true) {
            Log.v(TAG,"before send not encrypted");
            retVal = sendBuff(theInput,DO_CMD_GDB_SIZE_20,out,outLen,true);
        } else {
            // Two fixed passes cover the whole 32-byte buffer whatever the input length, each half
            // encrypted on its own with the same padIn.
            for (int i = 0 ; i < 2 ; i++) {
                byte[] tmpIn2 = new byte[DO_NETWORK_MAX_KEY_SIZE];
                byte[] tmpOut = new byte[DO_NETWORK_MAX_KEY_SIZE];
                for (int x = 0 ; x < DO_NETWORK_MAX_KEY_SIZE ; x++) {
                    tmpIn2[x] = theInput[i * DO_NETWORK_MAX_KEY_SIZE + x];
                }
                Aes.encrypt(padIn,128,tmpIn2,tmpOut);
                for (int x = 0 ; x < DO_NETWORK_MAX_KEY_SIZE ; x++) {
                    outputText[i * DO_NETWORK_MAX_KEY_SIZE + x] = tmpOut[x];
                }
            }
            retVal = sendBuff(outputText,DO_CMD_GDB_SIZE_20,out,outLen,true);
        }
        return retVal;
    }
}
