package com.syvivia.mobile.android.audio;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The line code between the phone and the reader, both ways: F2F (a level change at the start of
 * each bit cell, one more in its middle for a 1) at BAUD bits a second, whatever the sample rate.
 * A frame is PREAMBLE zero bits, a start bit of 1, the packet's bytes (least significant bit
 * first) and a closing 0. A packet is its id, its number, its length in two bytes (low first), the
 * message bytes and the 16-bit sum of all those bytes (low first).
 */
class AudioDecoder
{
	/**
	 * A bit cell is 1/BAUD s: 11.025 samples at 44100 Hz, 12 at 48000 Hz and 8 at 32000 Hz.
	 */
	static final int BAUD = 4000;
	static final int PREAMBLE = 16;
	static final int SYNC_ZEROS = 8;			// Zero bits heard before the start bit is looked for.
	static final int THRESHOLD = 4000;			// Level a sample must pass to count as high or low.
	static final int AMPLITUDE = 12000;
	
	// Packet ids.
	static final int ERROR = -1;				// Not on the line: a packet that could not be read.
	static final int RESPONSE = 1;
	static final int CARD_DATA = 2;
	static final int COMMAND = 3;
	
	static class Packet
	{
		final int id;
		final String text;
		
		Packet(int i, String t)
		{
			id = i;
			text = t;
		}
	}
	
	DecodeState state = DecodeState.SYNC1;
	PacketField field = PacketField.PACKET_ID;
	/**
	 * Until reset() gives the real rate, a cell is taken as 44100 / 4000 = 11.025 samples.
	 */
	private double samplesPerBit = 44100.0 / BAUD;
	private int level = 0;				// 1 high, -1 low, 0 not known yet.
	private int samples = 0;			// Samples since the last level change.
	private int zeros = 0;
	private boolean half = false;		// The first half of a 1 has been heard.
	private int bits = 0;
	private int value = 0;
	private int id = 0;
	private int length = 0;
	private int sum = 0;
	private int checksum = 0;
	private byte[] message = null;
	private int index = 0;
	
	void reset(int sampleRate)
	{
		samplesPerBit = (double) sampleRate / BAUD;
		state = DecodeState.SYNC1;
		field = PacketField.PACKET_ID;
		level = 0;
		samples = 0;
	}
	
	/**
	 * Reads count samples and returns the packets completed in them. A packet whose checksum is
	 * wrong, or whose bits stop, is returned with the id ERROR and the reason as its text.
	 */
	List<Packet> decode(short[] buffer, int count)
	{
		List<Packet> packets = new ArrayList<Packet>();
		for (int i = 0; i < count; i++)
		{
			// A sample inside ±THRESHOLD keeps the last level, so small noise near zero never
			// makes an edge.
			int next = buffer[i] > THRESHOLD ? 1 : buffer[i] < -THRESHOLD ? -1 : level;
			samples++;
			if (next != level)
			{
				// An edge under three quarters of a cell counts as a half cell. At 44100 Hz the
				// cut is about 8.3 samples, between a half cell of 5.5 and a full one of 11.
				edge(samples < samplesPerBit * 0.75, packets);
				level = next;
				samples = 0;
			}
			else if (samples > samplesPerBit * 1.5 && (state == DecodeState.SYNC2 || state == DecodeState.SYNC3 || state == DecodeState.DATA))
			{
				if (state == DecodeState.DATA)
				{
					packets.add(new Packet(ERROR, "Bit too long at " + field));
					state = DecodeState.ERROR_TOO_MANY_SAMPLES;
				}
				else
				{
					state = DecodeState.SYNC1;
				}
			}
		}
		return packets;
	}
	
	private void edge(boolean halfCell, List<Packet> packets)
	{
		switch (state)
		{
		case SYNC2:
			// A 1 in the preamble restarts the count of zero bits.
			zeros = halfCell ? 0 : zeros + 1;
			if (zeros >= SYNC_ZEROS)
			{
				state = DecodeState.SYNC3;
				half = false;
			}
			break;
		case SYNC3:
			// The start bit is the first pair of half-cell edges after the zeros.
			if (halfCell && half)
			{
				state = DecodeState.DATA;		// The start bit.
				field = PacketField.PACKET_ID;
				half = false;
				bits = 0;
				value = 0;
			}
			else
			{
				half = halfCell;
			}
			break;
		case DATA:
			if (halfCell && !half)
			{
				half = true;
				break;
			}
			// A full cell gives 0 and the second half of a 1 gives 1, filled from the least
			// significant bit.
			value |= (halfCell ? 1 : 0) << bits;
			half = false;
			if (++bits == 8)
			{
				state = DecodeState.BYTE_READY;
				readByte(value, packets);
				bits = 0;
				value = 0;
			}
			break;
		default:
			// The first level change after a quiet line or an error.
			state = DecodeState.SYNC2;
			zeros = 0;
			break;
		}
	}
	
	private void readByte(int b, List<Packet> packets)
	{
		state = DecodeState.DATA;
		switch (field)
		{
		case PACKET_ID:
			id = b;
			sum = 0;
			field = PacketField.PACKET_NUM;
			break;
		case PACKET_NUM:
			field = PacketField.PACKET_LENGTH_A;
			break;
		case PACKET_LENGTH_A:
			length = b;
			field = PacketField.PACKET_LENGTH_B;
			break;
		case PACKET_LENGTH_B:
			length |= b << 8;
			message = new byte[length];
			index = 0;
			// With length 0 the message is empty and the next byte is the checksum.
			field = length > 0 ? PacketField.MSG_LSB : PacketField.CHECKSUM_LSB;
			break;
		case MSG_LSB:
		case MSG_MSB:
			message[index++] = (byte) b;
			field = index == length ? PacketField.CHECKSUM_LSB : field == PacketField.MSG_LSB ? PacketField.MSG_MSB : PacketField.MSG_LSB;
			break;
		case CHECKSUM_LSB:
			checksum = b;
			field = PacketField.CHECKSUM_MSB;
			// Returning here keeps the checksum bytes out of sum.
			return;
		case CHECKSUM_MSB:
			checksum |= b << 8;
			packets.add(checksum == (sum & 0xFFFF) ? new Packet(id, new String(message, StandardCharsets.US_ASCII)) : new Packet(ERROR, "Bad checksum"));
			state = DecodeState.SYNC1;
			field = PacketField.PACKET_ID;
			return;
		}
		sum += b;
	}
	
	/**
	 * Encodes one packet as a frame of 16-bit little-endian PCM at the given sample rate.
	 */
	static byte[] encode(int id, int number, String text, int sampleRate)
	{
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		int[] bytes = new int[data.length + 6];
		bytes[0] = id;
		bytes[1] = number;
		bytes[2] = data.length & 0xFF;
		bytes[3] = data.length >> 8;
		int sum = bytes[0] + bytes[1] + bytes[2] + bytes[3];
		for (int i = 0; i < data.length; i++)
		{
			bytes[i + 4] = data[i] & 0xFF;
			sum += bytes[i + 4];
		}
		bytes[data.length + 4] = sum & 0xFF;
		bytes[data.length + 5] = (sum >> 8) & 0xFF;
		
		// Example: "AB" makes 8 packet bytes, so 16 + 1 + 64 + 1 = 82 bits. At 44100 Hz that is
		// round(82 × 11.025) = 904 samples, 1808 bytes.
		int frameBits = PREAMBLE + 1 + bytes.length * 8 + 1;
		double cell = (double) sampleRate / BAUD;
		byte[] pcm = new byte[(int) Math.round(frameBits * cell) * 2];
		// The first cell flips this, so every frame begins high.
		int sample = -AMPLITUDE;
		for (int k = 0; k < frameBits; k++)
		{
			int d = k - PREAMBLE - 1;
			boolean one = k == PREAMBLE || (d >= 0 && d < bytes.length * 8 && ((bytes[d / 8] >> (d % 8)) & 1) == 1);
			// Each boundary is rounded from its exact place, so fractional cell lengths never add
			// up to drift over the frame.
			int start = (int) Math.round(k * cell);
			int mid = (int) Math.round((k + 0.5) * cell);
			int end = (int) Math.round((k + 1) * cell);
			sample = -sample;
			for (int i = start; i < end; i++)
			{
				if (one && i == mid)
				{
					sample = -sample;
				}
				pcm[2 * i] = (byte) sample;
				pcm[2 * i + 1] = (byte) (sample >> 8);
			}
		}
		return pcm;
	}
}
