/*
 * Stand-in for the card reader, a device plugged into the phone's audio jack: not part of this
 * project and not to be had here. Behind Robolectric's AudioRecord source and AudioTrack data
 * listener it plays, in real time, what a plugged-in reader sends: a quiet line (or a noisy one),
 * an answer packet to each command that it hears on the output, and a swiped card's record as
 * card-data packets (or a bad swipe, cut off). It speaks the driver's line code (AudioDecoder). Nothing in src/main knows of it.
 */
package com.syvivia.mobile.android.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.Arrays;
import java.util.Random;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class CardReaderStandIn implements ShadowAudioRecord.AudioRecordSourceProvider, ShadowAudioRecord.AudioRecordSource, ShadowAudioTrack.OnAudioDataWrittenListener
{
	public volatile boolean noisy = false;		// The line carries noise past ±8000.
	public volatile boolean answering = true;	// The reader answers the commands it hears.
	private final Random random = new Random();
	private final AudioDecoder hearing = new AudioDecoder();
	private int outputRate = 0;
	private volatile int inputRate = 44100;
	private short[] line = new short[0];		// What the reader still has to send.
	private int position = 0;
	
	/**
	 * Plugs the reader into the jack: the phone's audio goes to and from it, and the system sends
	 * the headset-plug broadcast with a microphone.
	 */
	public static CardReaderStandIn plugIn(Context context)
	{
		CardReaderStandIn reader = new CardReaderStandIn();
		ShadowAudioRecord.setSourceProvider(reader);
		ShadowAudioTrack.addAudioDataListener(reader);
		context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		return reader;
	}
	
	@Override
	public ShadowAudioRecord.AudioRecordSource get(AudioRecord record)
	{
		inputRate = record.getSampleRate();
		return this;
	}
	
	/**
	 * The blocking flag is ignored: every read fills all size samples and sleeps for their real
	 * play time, while Android's AudioRecord in non-blocking mode returns at once with only what
	 * is already there.
	 */
	@Override
	public int readInShortArray(short[] data, int offset, int size, boolean blocking)
	{
		synchronized (this)
		{
			int noise = noisy ? 9000 : 200;
			for (int i = 0; i < size; i++)
			{
				data[offset + i] = position < line.length ? line[position++] : (short) (random.nextInt(2 * noise + 1) - noise);
			}
		}
		try
		{
			Thread.sleep(size * 1000L / inputRate);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return size;
	}
	
	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format)
	{
		if (format.getSampleRate() != outputRate)
		{
			outputRate = format.getSampleRate();
			hearing.reset(outputRate);
		}
		short[] samples = samples(pcm);
		for (AudioDecoder.Packet packet : hearing.decode(samples, samples.length))
		{
			if (answering && packet.id == AudioDecoder.COMMAND)
			{
				play(AudioDecoder.encode(AudioDecoder.RESPONSE, 0, "ACK " + packet.text, inputRate));
			}
		}
	}
	
	/**
	 * Swipes a card: its record, closed by a CR, goes out in card-data packets of 64 characters.
	 */
	public void swipe(String record)
	{
		String data = record + "\r";
		for (int i = 0; i * 64 < data.length(); i++)
		{
			play(AudioDecoder.encode(AudioDecoder.CARD_DATA, i, data.substring(i * 64, Math.min(data.length(), i * 64 + 64)), inputRate));
		}
	}
	
	/**
	 * Sends 16-bit little-endian PCM on the line after what is already queued.
	 */
	private synchronized void play(byte[] pcm)
	{
		short[] samples = samples(pcm);
		short[] rest = Arrays.copyOfRange(line, position, line.length + samples.length);
		System.arraycopy(samples, 0, rest, line.length - position, samples.length);
		line = rest;
		position = 0;
	}
	
	static short[] samples(byte[] pcm)
	{
		short[] samples = new short[pcm.length / 2];
		for (int i = 0; i < samples.length; i++)
		{
			samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
		}
		return samples;
	}
	
	/**
	 * A bad swipe: the line drops in the middle of the record's first packet.
	 */
	public void swipeBroken(String record)
	{
		byte[] packet = AudioDecoder.encode(AudioDecoder.CARD_DATA, 0, record, inputRate);
		play(Arrays.copyOf(packet, packet.length / 2));
	}
}
