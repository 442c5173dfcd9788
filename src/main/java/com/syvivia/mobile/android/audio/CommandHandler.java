package com.syvivia.mobile.android.audio;

import android.os.Handler;
import android.os.Message;

class CommandHandler extends Handler
{
	final AudioReader reader;
	
	CommandHandler(AudioReader r)
	{
		reader = r;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		try
		{
			String cmd = (String) msg.obj;
			
			reader.sendStatus("Sending command...");
			
			reader.readerDriver.send(cmd);
		}
		catch (Exception ex)
		{
			reader.sendStatus("Sending command failed.");
		}
	}
}
