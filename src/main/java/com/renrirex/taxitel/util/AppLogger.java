/*
 * Routes error-level messages to Android's log under one shared tag, optionally suffixed; with
 * IS_ENABLED false, every method returns without writing anything.
 */
package com.renrirex.taxitel.util;

import android.util.Log;

public final class AppLogger
{
	/**
	 * Gate checked by every method; set it to true to make log output appear.
	 */
	private static final boolean IS_ENABLED = false;
	private static final String LOG_TAG = "Taxitel-Taxista";

	private AppLogger()
	{
	}

	public static void logError(String message)
	{
		if (IS_ENABLED)
			Log.e(LOG_TAG, message);
	}

	public static void logException(Exception exception)
	{
		if (IS_ENABLED)
			Log.e(LOG_TAG, exception != null ? exception.getMessage() : "");
	}

	public static void logWithTag(String tag, String message)
	{
		if (IS_ENABLED)
			Log.e(LOG_TAG + " - " + tag, message);
	}

	public static void logWebService(String message)
	{
		if (IS_ENABLED)
			Log.e(LOG_TAG + " - Web Service", message);
	}

}
