package com.syvivia.mobile.android.audio;

import android.os.Handler;
import android.os.Message;

/**
 * Takes the Bluetooth link's events on the main thread: message 1 a change of the link's state
 * (arg1), message 2 a chunk of text from the reader. The client hears the status as message 1:
 * 1 connected, 2 connecting, 0 stopped.
 */
class BluetoothEventHandler extends Handler
{
	final AudioReader reader;
	
	BluetoothEventHandler(AudioReader r)
	{
		reader = r;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		// Link state 3 maps to client status 1 and 2 maps to 2. States 0 and 1 (none, lost) map to
		// 0 and clear both run flags.
		case 1:
			if (msg.arg1 == 3)
			{
				reader.connect();
				reader.clientHandler.obtainMessage(1, 1, -1).sendToTarget();
			}
			else if (msg.arg1 == 2)
			{
				reader.clientHandler.obtainMessage(1, 2, -1).sendToTarget();
			}
			else
			{
				reader.running = false;
				reader.starting = false;
				reader.clientHandler.obtainMessage(1, 0, -1).sendToTarget();
			}
			break;
		case 2:
			String result = reader.receiveData((String) msg.obj);
			// "OK" means the chunk was taken, even one that only partly fills a record. Anything
			// else goes to the client as message 4.
			if (!result.equals("OK"))
			{
				reader.clientHandler.obtainMessage(4, result).sendToTarget();
			}
			break;
		}
	}
}
