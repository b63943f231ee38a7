/*
 * Pairs a type tag with a date string; both start null, and nothing parses or checks the string.
 */
package com.selveto.gdbmonitor.model;

public class ISODate {
	private String __type;
	private String iso;
	public String get__type() {
		return __type;
	}
	public void set__type(String type) {
		this.__type = type;
	}
	public String getIso() {
		return iso;
	}
	public void setIso(String iso) {
		this.iso = iso;
	}
	
}
