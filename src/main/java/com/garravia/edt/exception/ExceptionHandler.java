/*
 * Logs uncaught throwables, with full error logging only for Exception subclasses, then passes
 * them on to whatever default handler was installed when this one was constructed.
 */
package com.garravia.edt.exception;

import com.garravia.edt.util.Log;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String							TAG	= ExceptionHandler.class.getSimpleName();

	private Thread.UncaughtExceptionHandler				defaultUEH;

	public ExceptionHandler() {
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Log.log(TAG, "Mouhahahaha");
		if (e instanceof Exception) {
			Log.logErrorSimple("GarraVia", (Exception) e);
		}
		defaultUEH.uncaughtException(t, e);
	}
}
