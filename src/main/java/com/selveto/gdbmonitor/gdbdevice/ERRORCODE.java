/*
 * Outcome codes for door controller operations; DO_OK means success.
 */
package com.selveto.gdbmonitor.gdbdevice;

public enum ERRORCODE {
	DO_OK,
	DO_ERROR_BAD_NETWORK,
	DO_ERROR_WRONG_PASS,
	DO_ERROR_BAD_SIZE,
	DO_ERROR_VERSION_TOO_LOW,
	DO_ERROR_UNKNOWN,
}
