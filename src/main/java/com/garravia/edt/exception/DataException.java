/*
 * Marker EDTException subtype; getExceptionMessage maps it to R.string.data_error.
 */
package com.garravia.edt.exception;

public class DataException extends EDTException {
	private static final long serialVersionUID = -1317087027957165877L;
}
