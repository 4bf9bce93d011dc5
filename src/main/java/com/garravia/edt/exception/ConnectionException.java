/*
 * Marker EDTException subtype; getExceptionMessage maps it to R.string.connection_error.
 */
package com.garravia.edt.exception;

public class ConnectionException extends EDTException {
	private static final long serialVersionUID = 3496549487388140731L;
}
