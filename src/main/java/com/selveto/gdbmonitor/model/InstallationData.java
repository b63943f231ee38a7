package com.selveto.gdbmonitor.model;

/**
 * One push installation: the phone's objectId, its user and the device ids it is subscribed to.
 */
public class InstallationData {
	private String objectId;
	private String userid;
	private String[] deviceids;
	public String getObjectId() {
		return objectId;
	}
	public String getUserid() {
		return userid;
	}
	public String[] getDeviceids() {
		return deviceids;
	}
}
