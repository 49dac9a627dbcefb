/*
 * Static error-logging helpers; the three named variants all forward to log.
 */
package app.location.common;

import android.util.Log;

/**
 * The engine's error logger: every call logs the exception under the tag and swallows it.
 */
public final class Logger2 {
	private Logger2() {
	}

	public static void log(String tag, Throwable e) {
		try {
			// A null exception, or one with a null message, logs the text "null". Log.e also
			// accepts a null throwable.
			Log.e(tag, e != null ? String.valueOf(e.getMessage()) : "null", e);
		} catch (Throwable ignored) {
			// logging never throws into the caller
		}
	}

	public static void logException(String tag, Throwable e) {
		log(tag, e);
	}

	public static void logError(String tag, Throwable e) {
		log(tag, e);
	}

	public static void error(String tag, Throwable e) {
		log(tag, e);
	}
}
