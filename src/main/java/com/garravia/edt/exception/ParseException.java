/*
 * Marker EDTException subtype; getExceptionMessage maps it to R.string.parse_error.
 */
package com.garravia.edt.exception;

public class ParseException extends EDTException {
	private static final long serialVersionUID = 2341846044439516191L;
}
