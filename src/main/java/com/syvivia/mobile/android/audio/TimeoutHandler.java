package com.syvivia.mobile.android.audio;

import android.os.Handler;
import android.os.Message;

/**
 * Only message 0 acts; any other message is ignored.
 */
class TimeoutHandler extends Handler
{
	final AudioReader reader;
	
	TimeoutHandler(AudioReader r)
	{
		reader = r;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		// The reader did not answer in time: stopping ends the run, and its message 8 moves the probe on.
		if (msg.what == 0)
		{
			reader.stop();
		}
	}
}
