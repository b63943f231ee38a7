/*
 * Wraps device records in an array that starts empty, so getResults stays non-null unless it is
 * set to null.
 */
package com.selveto.gdbmonitor.model;

public class DeviceDataResults {
	private DeviceData[] results;

	public DeviceDataResults()
	{
		results = new DeviceData[0];
	}
	public DeviceData[] getResults() {
		return results;
	}

	public void setResults(DeviceData[] results) {
		this.results = results;
	}

}
