package com.selveto.gdbmonitor.gdbdevice;

/*
 Interface to the core features of the door controller device.
 */
public interface DOControlProtocolInterface {

    // Ping the device - check the connection
    DO_NETWORK_STATUS ping();
    // IP address of the device
    String getGDBIPAddress();
    // Verify a cached password
    Boolean verifyCachedPass(String cachedPass);
    // Press and release the door button
    Boolean doorButtonDown(int durationTest);
    Boolean doorButtonUp(int durationTest);
    // Configure the device with a static ip setting
    ERRORCODE setStaticIp(byte[] serviceName, byte[] base,byte[] gateway);

    // Switch the device to DHCP
    ERRORCODE enableDHCP();

    // Read back the static ip setting of the device
    ERRORCODE readGDBStaticIPSetting(byte[] expectedResult);
    // read version of gdb device
    ERRORCODE getFirmwareVersionErrorCode();

    // Set the service name of the device
    ERRORCODE setServiceName(String serviceName);

    // turn unlock mode on or off
    ERRORCODE updateUnlockMode(Boolean lockState);

    // turn developer mode on or off
    ERRORCODE updateDeveloperMode(Boolean devTurnedOn);

    // get a random number from the mini server
    DO_NETWORK_STATUS getRandomNumberFromMiniSever();

    // change the password of the device
    Boolean changePassword(String newShaPass);

    // check the password with the device
    ERRORCODE verifyPass(String shaPass);
}
