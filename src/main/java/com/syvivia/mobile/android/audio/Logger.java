package com.syvivia.mobile.android.audio;

import android.util.Log;

/**
 * Every line goes out at info level, whatever its tag.
 */
class Logger
{
	static void log(String tag, String message)
	{
		Log.i(tag, message);
	}
}
