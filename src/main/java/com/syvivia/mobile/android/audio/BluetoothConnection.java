package com.syvivia.mobile.android.audio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The serial link to a Bluetooth reader. States: 0 none, 1 lost, 2 connecting, 3 connected. Each
 * change goes to the handler as message 1 with the state in arg1, and each chunk of text read as
 * message 2.
 */
class BluetoothConnection
{
	/**
	 * Link events reach the reader only through this handler, as message 1 for each state change
	 * and message 2 for each chunk read.
	 */
	final Handler handler;
	private volatile int state = 0;
	private volatile BluetoothSocket socket = null;
	
	// The reader hears the link through the handler.
	BluetoothConnection(AudioReader r, Handler h)
	{
		handler = h;
	}
	
	int getState()
	{
		return state;
	}
	
	private void setState(int s)
	{
		state = s;
		handler.obtainMessage(1, s, -1).sendToTarget();
	}
	
	void connect(final BluetoothDevice device, final int attempts)
	{
		setState(2);
		new Thread("BluetoothConnection")
		{
			@Override
			public void run()
			{
				BluetoothSocket s = null;
				// The loop also stops once cancel moves the state off 2, so a cancelled link makes
				// no more attempts.
				for (int i = 0; i < attempts && s == null && state == 2; i++)
				{
					try
					{
						s = device.createRfcommSocketToServiceRecord(AudioReader.SPP_UUID);
						s.connect();
					}
					catch (Exception e)
					{
						Logger.log("SyviVia.BT", "Connect attempt " + (i + 1) + " failed: " + e);
						s = null;
					}
				}
				// Either every attempt failed or cancel ran meanwhile. Only a failure still in
				// state 2 reports 0, because cancel has already reported it.
				if (s == null || state != 2)
				{
					if (state == 2)
					{
						setState(0);
					}
					else if (s != null)
					{
						close(s);		// Cancelled while it connected.
					}
					return;
				}
				// The socket is set before state 3 goes out, so a send made on hearing "connected"
				// finds it.
				socket = s;
				setState(3);
				try
				{
					InputStream in = s.getInputStream();
					byte[] buffer = new byte[1024];
					int n;
					// Ends at end of stream, when a read throws, or when the state leaves 3.
					// Chunks keep the sizes the reads return, so one record can arrive in several
					// messages.
					while (state == 3 && (n = in.read(buffer)) > 0)
					{
						handler.obtainMessage(2, new String(buffer, 0, n, StandardCharsets.US_ASCII)).sendToTarget();
					}
				}
				catch (IOException e)
				{
					Logger.log("SyviVia.BT", "Read failed: " + e);
				}
				// Only a link that dropped on its own reports lost (1). After cancel the state is
				// already 0.
				if (state == 3)
				{
					setState(1);
				}
			}
		}.start();
	}
	
	void send(String text) throws IOException
	{
		socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
	}
	
	void cancel()
	{
		BluetoothSocket s = socket;
		socket = null;
		setState(0);
		if (s != null)
		{
			close(s);
		}
	}
	
	private static void close(BluetoothSocket s)
	{
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}
}
