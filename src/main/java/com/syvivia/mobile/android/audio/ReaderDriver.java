package com.syvivia.mobile.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;

import java.util.List;

/**
 * Runs the audio line to the reader: records its input and plays the tone that powers it, and the
 * commands sent to it. Each event goes to the reader's handler:
 * 3 a response, 4 a data error, 5 card data, 7 the sample rate runs, 8 the run ended,
 * 11 the buffer's peak, 12 the buffer's {min, max}.
 */
class ReaderDriver
{
	static final int MSG_DATA_ERROR = 4;
	static final int MSG_CARD_DATA = 5;
	
	final Handler handler;
	/**
	 * Until start hands in settings, the shared instance serves, so send can still encode at its
	 * rate.
	 */
	ReaderSettings settings = ReaderSettings.getInstance();
	volatile int channel = 0;			// 1: report the line's {min, max}, 0: decode data.
	volatile int source = 0;			// MediaRecorder.AudioSource to record from; 0 takes the settings' one.
	private volatile boolean running = false;
	private volatile byte[] pending = null;	// A command waiting for the output.
	private Thread thread = null;
	AudioDecoder decoder = null;		// The reader's, handed on when it makes the driver.
	
	private ReaderDriver(Handler h)
	{
		handler = h;
	}
	
	static ReaderDriver create(Handler handler)
	{
		return new ReaderDriver(handler);
	}
	
	void start(ReaderSettings s)
	{
		settings = s;
	}
	
	void setChannel(int c)
	{
		channel = c;
	}
	
	void setMode(int audioSource)
	{
		source = audioSource;
	}
	
	/**
	 * A second open while a run is alive does nothing.
	 */
	synchronized void open()
	{
		if (thread == null)
		{
			running = true;
			thread = new Thread(new PriorityRunnable(this), "ReaderDriver");
			thread.start();
		}
	}
	
	/**
	 * The join waits until the loop's finally has run, with both releases and message 8. The loop
	 * sees the cleared flag only after its current read, which takes up to one 100 ms buffer.
	 */
	synchronized void close()
	{
		running = false;
		if (thread != null)
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}
	
	void send(String command)
	{
		// Only the latest command waits. A second send before the loop takes the first one
		// replaces it.
		pending = AudioDecoder.encode(AudioDecoder.COMMAND, 0, command, settings.sampleRate);
	}
	
	void runLoop()
	{
		ReaderSettings s = settings;
		int rate = s.sampleRate;
		// At 44100 Hz this gives 4410 samples per read.
		int size = rate / 10;			// Buffers of 100 ms.
		AudioRecord record = null;
		AudioTrack track = null;
		try
		{
			// 16-bit PCM takes two bytes per sample, so the buffer holds at least one read; the
			// platform minimum wins if it is larger.
			int bytes = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), size * 2);
			record = new AudioRecord(source != 0 ? source : s.audioSource, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes);
			record.startRecording();
			if (s.outputEnabled)
			{
				track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes, AudioTrack.MODE_STREAM);
				track.play();
			}
			decoder.reset(rate);
			handler.obtainMessage(7).sendToTarget();
			// Message 7 goes out before the delay, and readings start after it.
			Thread.sleep(s.delay);
			
			short[] buffer = new short[size];
			byte[] tone = new byte[size * 2];
			long toneSample = 0;
			while (running)
			{
				// A read error (negative) or an empty read ends the run.
				int n = record.read(buffer, 0, size);
				if (n <= 0)
				{
					break;
				}
				if (track != null)
				{
					// A command takes the place of one buffer of tone and is written whole,
					// whatever its length. With no track the command stays pending.
					byte[] command = pending;
					pending = null;
					if (command == null)
					{
						// A square wave at the settings' frequency.
						for (int i = 0; i < n; i++, toneSample++)
						{
							// Counts half periods, and toneSample carries across buffers so the
							// phase never jumps. At 44100 Hz and 1000 Hz, sample 22 gives 0 (high)
							// and sample 23 gives 1 (low). The count is a long so the product
							// cannot overflow.
							short sample = (toneSample * 2 * s.frequency / rate) % 2 == 0 ? Short.MAX_VALUE : -Short.MAX_VALUE;
							// Low byte first, the order 16-bit PCM expects.
							tone[2 * i] = (byte) sample;
							tone[2 * i + 1] = (byte) (sample >> 8);
						}
					}
					track.write(command != null ? command : tone, 0, command != null ? command.length : n * 2);
				}
				short min = Short.MAX_VALUE;
				short max = Short.MIN_VALUE;
				for (int i = 0; i < n; i++)
				{
					min = (short) Math.min(min, buffer[i]);
					max = (short) Math.max(max, buffer[i]);
				}
				// The peak is the larger of -min and max. -(-32768) is 32768, which is capped to
				// 32767.
				handler.obtainMessage(AudioReader.MSG_RAW_DATA, Integer.toString(Math.min(Short.MAX_VALUE, Math.max(-min, max)))).sendToTarget();
				if (channel == 1)
					handler.obtainMessage(12, new String[] { Short.toString(min), Short.toString(max) }).sendToTarget();
				else
				{
					List<AudioDecoder.Packet> packets = decoder.decode(buffer, n);
					for (AudioDecoder.Packet packet : packets)
					{
						// Any packet that is neither a response nor card data goes out as a data
						// error.
						int what = packet.id == AudioDecoder.RESPONSE ? 3 : packet.id == AudioDecoder.CARD_DATA ? MSG_CARD_DATA : MSG_DATA_ERROR;
						handler.obtainMessage(what, packet.text).sendToTarget();
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.log("SyviVia.Driver", "Run stopped: " + e);
		}
		finally
		{
			if (track != null)
			{
				track.release();
			}
			if (record != null)
			{
				record.release();
			}
			// Message 8 follows every run, also one that failed before its first read.
			handler.obtainMessage(8).sendToTarget();
		}
	}
}
