package com.syvivia.mobile.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AudioDecoderTest
{
	private static final String RECORD = "C101819381090103C2026282213825\r";
	
	/** Decodes a quiet lead-in, the samples and a quiet tail at the rate. */
	private static List<AudioDecoder.Packet> decode(AudioDecoder decoder, int rate, short[] line)
	{
		// A tenth of this rate is 10 ms of silence, 441 samples at 44100 Hz.
		short[] quiet = new short[rate / 100];
		decoder.reset(rate);
		// Packets are gathered across all three calls, since a frame may finish in any of them.
		List<AudioDecoder.Packet> packets = new ArrayList<AudioDecoder.Packet>(decoder.decode(quiet, quiet.length));
		packets.addAll(decoder.decode(line, line.length));
		packets.addAll(decoder.decode(quiet, quiet.length));
		return packets;
	}
	
	@Test
	public void aPacketComesThroughAtEachSampleRate()
	{
		for (int rate : new int[] { 44100, 48000, 32000 })
		{
			List<AudioDecoder.Packet> packets = decode(new AudioDecoder(), rate, CardReaderStandIn.samples(AudioDecoder.encode(AudioDecoder.CARD_DATA, 1, RECORD, rate)));
			assertEquals(1, packets.size());
			assertEquals(AudioDecoder.CARD_DATA, packets.get(0).id);
			assertEquals(RECORD, packets.get(0).text);
		}
	}
	
	@Test
	public void onlyAPreambleSynchronises()
	{
		int rate = 44100;
		short[] frame = CardReaderStandIn.samples(AudioDecoder.encode(AudioDecoder.RESPONSE, 0, "ACK", rate));
		// The power tone before the frame is no preamble: the frame is still read.
		short[] line = new short[rate / 10 + frame.length];
		for (int i = 0; i < rate / 10; i++)
		{
			// The same square wave the driver plays at 1000 Hz to power the reader.
			line[i] = (short) ((i * 2 * 1000 / rate) % 2 == 0 ? Short.MAX_VALUE : -Short.MAX_VALUE);
		}
		System.arraycopy(frame, 0, line, rate / 10, frame.length);
		List<AudioDecoder.Packet> packets = decode(new AudioDecoder(), rate, line);
		assertEquals(1, packets.size());
		assertEquals("ACK", packets.get(0).text);
		
		// Without its preamble the frame is not read.
		int preamble = (int) Math.round(AudioDecoder.PREAMBLE * (double) rate / AudioDecoder.BAUD);
		for (AudioDecoder.Packet packet : decode(new AudioDecoder(), rate, Arrays.copyOfRange(frame, preamble, frame.length)))
		{
			assertTrue(packet.id != AudioDecoder.RESPONSE);
		}
	}
	
	@Test
	public void aBitThatRunsTooLongIsAnError()
	{
		int rate = 48000;
		short[] frame = CardReaderStandIn.samples(AudioDecoder.encode(AudioDecoder.CARD_DATA, 0, RECORD, rate));
		AudioDecoder decoder = new AudioDecoder();
		// Half a frame ends in the quiet tail, which then reads as one bit held far too long.
		List<AudioDecoder.Packet> packets = decode(decoder, rate, Arrays.copyOf(frame, frame.length / 2));
		assertEquals(1, packets.size());
		assertEquals(AudioDecoder.ERROR, packets.get(0).id);
		assertEquals(DecodeState.ERROR_TOO_MANY_SAMPLES, decoder.state);
	}
	
	@Test
	public void aWrongChecksumIsAnError()
	{
		int rate = 32000;
		short[] frame = CardReaderStandIn.samples(AudioDecoder.encode(AudioDecoder.CARD_DATA, 0, RECORD, rate));
		// Inverting the line from the middle of the first message bit on flips that bit alone.
		double cell = (double) rate / AudioDecoder.BAUD;
		for (int i = (int) Math.round((AudioDecoder.PREAMBLE + 1 + 32 + 0.5) * cell); i < frame.length; i++)
		{
			frame[i] = (short) -frame[i];
		}
		List<AudioDecoder.Packet> packets = decode(new AudioDecoder(), rate, frame);
		assertEquals(1, packets.size());
		assertEquals(AudioDecoder.ERROR, packets.get(0).id);
		assertEquals("Bad checksum", packets.get(0).text);
	}
}
