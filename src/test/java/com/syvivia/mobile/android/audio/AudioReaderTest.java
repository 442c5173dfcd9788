package com.syvivia.mobile.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioReader's parsing of mode 1 records, fed through receiveData in chunks as the driver feeds it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest
{
	static String hex(String ascii)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : ascii.getBytes(StandardCharsets.US_ASCII))
		{
			// Each byte becomes two upper-case hex digits, so "AB" gives "4142".
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
	
	static String tlv(String tag, String value)
	{
		// The length counts bytes, so it is half the hex digits. Below 0x80 it takes one byte;
		// otherwise 81 and one byte, so 200 bytes gives "81C8". Values over 255 bytes are not
		// covered.
		int length = value.length() / 2;
		return tag + (length < 0x80 ? String.format("%02X", length) : String.format("81%02X", length)) + value;
	}
	
	private static AudioReader parse(String record)
	{
		AudioReader reader = new AudioReader(new Handler(Looper.getMainLooper()));
		reader.running = true;
		String data = record + "\r";
		// Split in two, so the first half must give "OK" and fill nothing until the "\r" arrives.
		int half = data.length() / 2;
		assertEquals("OK", reader.receiveData(data.substring(0, half)));
		assertEquals("", reader.getCardType());
		assertEquals("OK", reader.receiveData(data.substring(half)));
		return reader;
	}
	
	@Test
	public void securityLevel3ReadsTheTrackImages()
	{
		String track1 = "%B5500005555555559^CARDHOLDER/TEST^28121010000000000000?";
		String track2 = ";5500005555555559=28121010000000000?";
		// Track 1's name field, its expiry digits and track 2 are checked against the images
		// exactly as they are given.
		AudioReader reader = parse(tlv("C101", tlv("8109", "03") + tlv("C202", tlv("8221", hex(track1)) + tlv("8222", hex(track2))) + tlv("C203", tlv("8102", hex("DECRYPTED")))));
		assertEquals("C101", reader.getCardType());
		assertEquals("550000", reader.getBin());
		assertEquals("5559", reader.getPanLastFour());
		assertEquals("CARDHOLDER/TEST", reader.getTrack1Data());
		assertEquals("2812", reader.getExpiryFirstFour());
		assertEquals("101", reader.getExpiryRest());
		assertEquals(16, reader.getDataLength());
		assertEquals(track2, reader.getTrack2Formatted());
		assertEquals("DECRYPTED", reader.getDecryptedTrackData());
	}
	
	@Test
	public void belowSecurityLevel3ThePanIsRebuiltWithItsMod10Digit()
	{
		String track2 = tlv("8241", hex("CARDHOLDER/TEST")) + tlv("8242", hex("411111")) + tlv("8243", hex("1234")) + tlv("8244", hex("2812")) + tlv("8245", hex("101")) + tlv("8246", "10");
		AudioReader reader = parse(tlv("C101", tlv("8109", "02") + tlv("C202", track2)));
		assertEquals("411111", reader.getBin());
		// 16 is the length of the rebuilt PAN.
		assertEquals(16, reader.getDataLength());
		// The gap of six zeros gets the digit at index 9 that makes 4111110001001234 pass the Mod-10 check.
		String formatted = reader.getTrack2Formatted();
		assertTrue(formatted, formatted.startsWith(";4111110001001234=2812101000"));
		// The formatted track 2 keeps this fixed length of 39 characters.
		assertEquals(39, formatted.length());
		assertTrue(reader.getTrack1Formatted().startsWith("%B4111110001001234^CARDHOLDER/TEST^2812101"));
	}
	
	@Test
	public void c104AndC204ReadTheEncryptedBlock()
	{
		for (String type : new String[] { "C104", "C204" })
		{
			String encrypted = tlv("8101", "ABCDEF") + tlv("8103", hex("FW 2.1")) + tlv("8104", hex("SCRA-7")) + tlv("8140", "0000002A");
			AudioReader reader = parse(tlv(type, tlv("C302", encrypted) + tlv("8109", "02") + tlv("C303", "1122") + tlv("C304", "3344")));
			assertEquals(type, reader.getCardType());
			assertEquals("ABCDEF", reader.getDecryptedTrackData());
			assertEquals("FW 2.1", reader.getTrack2Data());
			assertEquals("SCRA-7", reader.getDeviceInfo());
			// "0000002A" is read as one number, 42.
			assertEquals(42, reader.getSessionId());
		}
	}
	
	@Test
	public void recordTooShortForATypeLeavesTheGettersEmpty()
	{
		// Two characters are too few for a type, so every getter stays empty and the session stays
		// 0.
		AudioReader reader = parse("C1");
		assertEquals("", reader.getCardType());
		assertEquals("", reader.getDecryptedTrackData());
		assertEquals("", reader.getTrack2Formatted());
		assertEquals(0, reader.getSessionId());
	}
}
