package com.dortevia.sdk.utils;

import android.util.Log;

import java.util.Date;

public class Logger {

	private static final Logger INSTANCE = new Logger();

	public static Logger getInstance() {
		return INSTANCE;
	}

	private Logger() {
	}

	// Is logging enabled?
	private static boolean enabled = false;

	/**
	 * Turns debug logging on or off.
	 *
	 * @param value
	 *            The logging state
	 */
	public void setEnabled(boolean value) {
		enabled = value;
	}

	/**
	 * Log a debug message.
	 *
	 * @param msg
	 *            The message to log.
	 */
	public static void logDebug(String msg) {
		logDebug(msg, null);
	}

	/**
	 * Log a debug message.
	 *
	 * @param msg
	 *            The message to log.
	 * @param start
	 *            The start time for debugging the time of an operation.
	 */
	public static void logDebug(String msg, Date start) {
		if (enabled) {
			if (start != null) {
				long endTime = (new Date()).getTime() - start.getTime();

				Log.d(StringCipher.decrypt(""), msg + StringCipher.decrypt("") + endTime
						+ StringCipher.decrypt(""));
			} else {
				Log.d(StringCipher.decrypt(""), msg);
			}
		}
	}

	/**
	 * Log a warning message.
	 *
	 * @param msg
	 *            The message to log.
	 */
	public static void logWarning(String msg) {
		logWarning(msg, null);
	}

	/**
	 * Log a warning message.
	 *
	 * @param msg
	 *            The message to log.
	 */
	public static void logWarning(String msg, Exception e) {
		if (e != null) {
			Log.w(StringCipher.decrypt(""), StringCipher.decrypt("") + msg
					+ StringCipher.decrypt("") + e.toString());
		} else {
			Log.w(StringCipher.decrypt(""), StringCipher.decrypt("") + msg);
		}
	}

	/**
	 * Log an error message.
	 *
	 * @param msg
	 *            The message to log.
	 */
	public static void logError(String msg) {
		logError(msg, null);
	}

	/**
	 * Log an error message.
	 *
	 * @param msg
	 *            The message to log.
	 */
	public static void logError(String msg, Exception e) {
		if (e != null) {
			Log.e(StringCipher.decrypt(""), StringCipher.decrypt("") + msg
					+ StringCipher.decrypt("") + e.toString());
		} else {
			Log.e(StringCipher.decrypt(""), StringCipher.decrypt("") + msg);
		}
	}
}
