/*
 * Each public method maps to an Android log priority and writes the file, method and line of
 * whoever called it.
 */
package cn.jpush.android.util;

import android.util.Log;

// One line a call, naming the calling place; the callers pass no text.
public final class Logger {

	public static void verbose() {
		log(Log.VERBOSE);
	}

	public static void debug() {
		log(Log.DEBUG);
	}

	public static void info() {
		log(Log.INFO);
	}

	public static void warn() {
		log(Log.WARN);
	}

	public static void error() {
		log(Log.ERROR);
	}

	public static void exception() {
		log(Log.ERROR);
	}

	public static void ioException() {
		log(Log.WARN);
	}

	public static void downloadException() {
		log(Log.WARN);
	}

	private static void log(int level) {
		// Index 0 is log, 1 the public wrapper and 2 its caller; calling log directly or adding
		// another wrapper layer would shift this index.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		// The caller's file name serves as the log tag.
		Log.println(level, caller.getFileName(),
				caller.getMethodName() + ":" + caller.getLineNumber());
	}
}
