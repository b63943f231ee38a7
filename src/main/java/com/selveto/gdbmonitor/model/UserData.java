/*
 * Holds one user's account values and two arrays of device id strings: one set through
 * setOwnDeviceIds, the other through setSubscribedDeviceIds. The constructor starts both arrays
 * empty, so the getters return non-null arrays until a setter passes null. The setters keep the
 * caller's array reference, so later changes to that array show here.
 */
package com.selveto.gdbmonitor.model;

public class UserData {
	private String objectId;
	private String username;
	private Integer unreadNotificationCount;
	private String email;
	private String[] deviceids;
	private String[] deviceidsSubscribed;
	private Boolean emailVerified;
	
		
	public UserData()
	{
		deviceids  = new String[0];
		deviceidsSubscribed  = new String[0];

	}
	
	public Integer getUnreadNotificationCount() {
		return unreadNotificationCount;
	}


	public void setUnreadNotificationCount(Integer unreadNotificationCount) {
		this.unreadNotificationCount = unreadNotificationCount;
	}


	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		
		this.email = email;
	}

	/**
	 * Reads and writes the objectId field; there is no separate id field.
	 */
	public String getId() {
		return objectId;
	}

	public void setId(String id) {
		this.objectId = id;
	}


	public String[] getDeviceIds() {
		return deviceids;
	}
	
	public void setOwnDeviceIds(String[] deviceids) {
		this.deviceids = deviceids;
	}

	public String[] getSubscribedDeviceIds() {
		return deviceidsSubscribed;
	}
	
	public void setSubscribedDeviceIds(String[] deviceids) {
		this.deviceidsSubscribed = deviceids;
	}

	public Boolean getEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(Boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

}
