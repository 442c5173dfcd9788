package com.syvivia.mobile.android.audio;

import android.os.Handler;
import android.os.Message;

class ChannelCheckHandler extends Handler
{
	final ReaderDriver controller;

	ChannelCheckHandler(ReaderDriver c)
	{
		controller = c;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case 1:
			controller.startingDriver = false;
			controller.clientHandler.obtainMessage(9, 1, controller.reader.startDriver()).sendToTarget();
			controller.notifyDone();
			break;
		case 2:
			controller.cancellingTimeout = false;
			controller.clientHandler.obtainMessage(9, 2, controller.reader.cancelTimeout()).sendToTarget();
			controller.notifyDone();
			break;
		case 3:
			controller.readingName = false;
			controller.clientHandler.obtainMessage(9, 3, controller.reader.getNameFromTrack1()).sendToTarget();
			controller.notifyDone();
			break;
		default:
			break;
		}
	}
	
}
