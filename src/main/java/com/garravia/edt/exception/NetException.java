/*
 * Marker EDTException subtype; getExceptionMessage maps it to R.string.net_error.
 */
package com.garravia.edt.exception;

public class NetException extends EDTException {
	private static final long serialVersionUID = -4546813002876095665L;
}
