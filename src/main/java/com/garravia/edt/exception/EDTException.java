package com.garravia.edt.exception;

import com.garravia.edt.R;
import com.garravia.edt.GarraVia;

public class EDTException extends Exception {
	private static final long	serialVersionUID	= 8493388941725625588L;

	/**
	 * Turns an exception into a user message; anything not matched, EDTException itself included,
	 * gets R.string.unknow_error. Needs GarraVia.context set.
	 */
	public static String getExceptionMessage(Exception exception) {
		if (exception instanceof ConnectionException)
			return GarraVia.context.getString(R.string.connection_error);
		if (exception instanceof NetException)
			return GarraVia.context.getString(R.string.net_error);
		if (exception instanceof ParseException)
			return GarraVia.context.getString(R.string.parse_error);
		if (exception instanceof DataException)
			return GarraVia.context.getString(R.string.data_error);
		return GarraVia.context.getString(R.string.unknow_error);
	}
}
