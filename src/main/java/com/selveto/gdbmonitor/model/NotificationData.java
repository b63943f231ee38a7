package com.selveto.gdbmonitor.model;

/**
 * One DeviceHistory row. deviceObjectId holds the whole device, as the query includes it.
 */
public class NotificationData {
	private String eventType;
	private String eventValue;
	private Integer seqno;
	private String updatedAt;
	private DeviceData deviceObjectId;
	public String getEventType() {
		return eventType;
	}
	public String getEventValue() {
		return eventValue;
	}
	public Integer getSeqno() {
		return seqno;
	}
	public String getUpdatedAt() {
		return updatedAt;
	}
	public DeviceData getDeviceObjectId() {
		return deviceObjectId;
	}
}
