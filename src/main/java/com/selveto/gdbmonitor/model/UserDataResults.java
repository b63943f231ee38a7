/*
 * Wraps a query reply whose results field holds the matching users.
 */
package com.selveto.gdbmonitor.model;

public class UserDataResults {
	private UserData[] results;

	public UserData[] getResults() {
		return results;
	}
}
