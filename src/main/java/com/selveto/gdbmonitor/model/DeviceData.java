/*
 * Carries one device's record as plain properties with getters and setters and no logic. Every
 * field is a reference type, so each stays null until set, and callers must check before unboxing.
 * The last-communicated time is kept as a nested ISODate object, while updatedAt is a raw string.
 */
package com.selveto.gdbmonitor.model;

public class DeviceData {
	private String objectId;
	private String label;
	private String deviceid;
	private String status;
	/**
	 * Boxed Double: auto-unboxing a battery value that was never set throws NullPointerException.
	 */
	private Double battery;
	private Integer firmwareversion;
	private Integer hwversion;
	private Integer notificationinterval;
	private Integer signalStrength;
	/**
	 * Boolean flags here have three states: true, false, or null when never set, so a bare if on
	 * the getter throws on null.
	 */
	private Boolean firmwareupgradeneeded;
	private String updatedAt;
	/**
	 * This field has no private modifier, so classes in this package can read or assign it
	 * directly as well as through the accessors.
	 */
	ISODate devicelastcommunicated;
	private String webhook;
	private Boolean omitInitialNotification;
	public String getWebhook() {
		return webhook;
	}
	public void setWebhook(String webhook) {
		this.webhook = webhook;
	}
	public ISODate getDevicelastcommunicated() {
		return devicelastcommunicated;
	}
	public void setDevicelastcommunicated(ISODate devicelastcommunicated) {
		this.devicelastcommunicated = devicelastcommunicated;
	}
	public Integer getNotificationinterval() {
		return notificationinterval;
	}
	public void setNotificationinterval(Integer notificationinterval) {
		this.notificationinterval = notificationinterval;
	}
	public Boolean getFirmwareupgradeneeded() {
		return firmwareupgradeneeded;
	}
	public void setFirmwareupgradeneeded(Boolean firmwareupgradeneeded) {
		this.firmwareupgradeneeded = firmwareupgradeneeded;
	}
	public String getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
	public String getDeviceid() {
		return deviceid;
	}
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public Double getBattery() {
		return battery;
	}
	public void setBattery(Double battery) {
		this.battery = battery;
	}
	public Integer getFirmwareversion() {
		return firmwareversion;
	}
	public void setFirmwareversion(Integer firmwareversion) {
		this.firmwareversion = firmwareversion;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Integer getHwversion() {
		return hwversion;
	}
	public void setHwversion(Integer hwversion) {
		this.hwversion = hwversion;
	}
	public Integer getSignalStrength() {
		return signalStrength;
	}
	public void setSignalStrength(Integer signalStrength) {
		this.signalStrength = signalStrength;
	}
	public Boolean getOmitInitialNotification() {
		return omitInitialNotification;
	}
	public void setOmitInitialNotification(Boolean omitInitialNotification) {
		this.omitInitialNotification = omitInitialNotification;
	}
}
