package com.syvivia.mobile.android.audio;

import static com.syvivia.mobile.android.app.AudioReaderTester.AudioReaderTesterStart.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest
{
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final List<Message> messages = new ArrayList<Message>();
	private AudioReader reader;
	
	@Before
	public void enableBluetooth()
	{
		// Without the permission and an enabled adapter, connect cannot reach the device.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Clears the devices left by earlier tests, so this test's connect gets a fresh socket.
		ShadowBluetoothDevice.reset();
		reader = new AudioReader(new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg))));
		// Mode 2 runs the reader over the Bluetooth link.
		reader.setMode(2);
	}
	
	private BluetoothSocket connect() throws Exception
	{
		reader.setDeviceAddress(ADDRESS);
		reader.connect();
		assertTrue(pump(reader::isRunning, 10000));
		// Asks the same device for its socket, to reach the one the reader connected with and feed
		// or read it.
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(AudioReader.SPP_UUID);
	}
	
	private String receive(BluetoothSocket socket, String record) throws Exception
	{
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		int half = record.length() / 2;
		feeder.write(record.substring(0, half).getBytes(StandardCharsets.US_ASCII));
		feeder.flush();
		// Waits 100 ms with no condition, so the first half arrives as a chunk of its own.
		pump(() -> false, 100);
		feeder.write(record.substring(half).getBytes(StandardCharsets.US_ASCII));
		feeder.flush();
		// Message 3 carries the record the reader took; its text is returned.
		assertTrue(pump(() -> messages.stream().anyMatch(m -> m.what == 3), 10000));
		return messages.stream().filter(m -> m.what == 3).findFirst().get().obj.toString();
	}
	
	@Test
	public void aRecordReadFromTheLinkFillsTheGetters() throws Exception
	{
		// Fields are split at "|", and the eighth field holds the decrypted data.
		String record = "%B4111111111111111^CARDHOLDER/TEST^2812101000000000000?;4111111111111111=28121010000000000?|1|2|3|4|5|6|DECRYPTED|8|9|10|11|0001\r";
		assertEquals(record, receive(connect(), record));
		// Client status 1 means connected, as BluetoothEventHandler reports it.
		assertTrue(messages.stream().anyMatch(m -> m.what == 1 && m.arg1 == 1));
		assertEquals("%B4111111111111111^CARDHOLDER/TEST^2812101000000000000", reader.getTrack1Formatted());
		assertEquals(";4111111111111111=28121010000000000", reader.getTrack2Formatted());
		assertEquals("CARDHOLDER/TEST", reader.getTrack1Data());
		assertEquals("411111", reader.getBin());
		assertEquals("1111", reader.getPanLastFour());
		assertEquals("2812", reader.getExpiryFirstFour());
		assertEquals("101", reader.getExpiryRest());
		assertEquals("DECRYPTED", reader.getDecryptedTrackData());
		assertEquals(1, AudioReader.cardMode);
	}
	
	@Test
	public void commandsGoToTheLinkAndStopLetsItConnectAgain() throws Exception
	{
		BluetoothSocket socket = connect();
		reader.sendCommand("C10206", 0);
		byte[] sent = new byte[6];
		// The sink holds exactly what send wrote, 6 ASCII bytes for "C10206".
		shadowOf(socket).getOutputStreamSink().read(sent);
		assertEquals("C10206", new String(sent, StandardCharsets.US_ASCII));
		
		reader.stop();
		assertTrue(pump(() -> !reader.isRunning(), 10000));
		assertTrue(messages.stream().anyMatch(m -> m.what == 1 && m.arg1 == 0));
		ShadowBluetoothDevice.reset();		// A new link gets a new socket.
		connect();
	}
	
	@Test
	public void aShortRecordOrNoLinkLeavesTheReaderEmpty() throws Exception
	{
		// Too few "|" fields, so every getter stays empty.
		receive(connect(), "%B4111111111111111^CARDHOLDER/TEST^2812?|1|2|DECRYPTED|0001\r");
		assertEquals("", reader.getTrack1Formatted());
		assertEquals("", reader.getBin());
		assertEquals("", reader.getDecryptedTrackData());
		
		AudioReader unaddressed = new AudioReader(new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg))));
		unaddressed.setMode(2);
		unaddressed.connect();
		// Turned off before adapterOff connects, so that reader never reaches a running state.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		AudioReader adapterOff = new AudioReader(new Handler(Looper.getMainLooper()));
		adapterOff.setMode(2);
		adapterOff.setDeviceAddress(ADDRESS);
		adapterOff.connect();
		// Gives both failed connects 300 ms to settle before their state is checked.
		pump(() -> false, 300);
		assertFalse(unaddressed.isRunning());
		assertTrue(messages.stream().anyMatch(m -> m.what == 1 && m.arg1 == 3));
		assertFalse(adapterOff.isRunning());
	}
}
