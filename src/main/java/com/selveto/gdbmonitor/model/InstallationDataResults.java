/*
 * Wraps an InstallationData array with no constructor, so getResults returns null until setResults
 * is called.
 */
package com.selveto.gdbmonitor.model;

public class InstallationDataResults {
	private InstallationData[] results;

	public InstallationData[] getResults() {
		return results;
	}

	public void setResults(InstallationData[] results) {
		this.results = results;
	}

}
