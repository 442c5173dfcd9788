package com.syvivia.mobile.android.audio;

import android.os.Handler;
import android.os.Message;

/**
 * Passes the driver's events on to the reader: card data to receiveData, the rest to handleMessage.
 * A data error, or card data that the reader cannot take, goes to the client as message 4.
 */
class MainHandlerCallback implements Handler.Callback
{
	final AudioReader reader;
	
	MainHandlerCallback(AudioReader r)
	{
		reader = r;
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case ReaderDriver.MSG_DATA_ERROR:
			reader.clientHandler.obtainMessage(4, msg.obj).sendToTarget();
			break;
		case ReaderDriver.MSG_CARD_DATA:
			String result = reader.receiveData((String) msg.obj);
			if (!result.equals("OK"))
			{
				reader.clientHandler.obtainMessage(4, result).sendToTarget();
			}
			break;
		default:
			reader.handleMessage(msg);
			break;
		}
		// Returning true marks every message as handled, so the Handler's own handleMessage never
		// runs.
		return true;
	}
}
