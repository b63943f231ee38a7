/*
 * Wraps a NotificationData array with no constructor, so getResults returns null until setResults
 * is called.
 */
package com.selveto.gdbmonitor.model;

public class NotificationDataResults {
	private NotificationData[] results;

	public NotificationData[] getResults() {
		return results;
	}

	public void setResults(NotificationData[] results) {
		this.results = results;
	}

}
