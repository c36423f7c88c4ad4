/*
 * Thin wrappers over android.util.Log at the error, info, warn, verbose and debug levels, each
 * with and without a Throwable, that log only while LOG_ENABLED is set.
 */
package com.eltanix.android.debug;

import android.util.Log;

/**
 * BFSDebug class
 * Used for LOG statements.
 */
public class BFSDebug {

	/**
	 * A compile-time constant, so setting it to false turns every wrapper into an empty call the
	 * compiler can strip, though callers still build their message strings.
	 */
	public static final boolean LOG_ENABLED = true;

	public static final void e(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.e(tag, msg);
		}
	}

	public static final void e(String tag, String msg, Throwable e) {
		if (LOG_ENABLED) {
			Log.e(tag, msg, e);
		}
	}

	public static final void i(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.i(tag, msg);
		}
	}

	public static final void i(String tag, String msg, Throwable e) {
		if (LOG_ENABLED) {
			Log.i(tag, msg, e);
		}
	}

	public static final void w(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.w(tag, msg);
		}
	}

	public static final void w(String tag, String msg, Throwable e) {
		if (LOG_ENABLED) {
			Log.w(tag, msg, e);
		}
	}

	public static final void v(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.v(tag, msg);
		}
	}

	public static final void v(String tag, String msg, Throwable e) {
		if (LOG_ENABLED) {
			Log.v(tag, msg, e);
		}
	}

	public static final void d(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.d(tag, msg);
		}
	}

	public static final void d(String tag, String msg, Throwable e) {
		if (LOG_ENABLED) {
			Log.d(tag, msg, e);
		}
	}
}
