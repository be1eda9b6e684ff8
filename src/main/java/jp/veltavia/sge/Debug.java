package jp.veltavia.sge;

import android.util.Log;

/**
 * Log output for the package under one tag. The flag given to init gates the info and debug
 * lines; errors always go out.
 */
final class Debug {
	private static final String TAG = "SGE";
	private static boolean isDebug;

	private Debug() {}

	static void init(boolean isDebug) {
		Debug.isDebug = isDebug;
	}

	static void logI(String msg) {
		if (isDebug) Log.i(TAG, msg);
	}

	static void logD(String msg) {
		if (isDebug) Log.d(TAG, msg);
	}

	static void logE(String msg) {
		Log.e(TAG, msg);
	}

	static void printStackTrace(Throwable e) {
		Log.e(TAG, Log.getStackTraceString(e));
	}
}
