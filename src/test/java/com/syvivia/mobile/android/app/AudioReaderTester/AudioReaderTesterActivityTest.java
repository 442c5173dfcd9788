package com.syvivia.mobile.android.app.AudioReaderTester;

import static com.syvivia.mobile.android.app.AudioReaderTester.AudioReaderTesterStart.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvivia.mobile.android.audio.CardReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The main looper is idled after each broadcast and click, so the screen has reacted before the
 * assertions run.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioReaderTesterActivityTest
{
	private ActivityController<AudioReaderTesterActivity> controller;
	private AudioReaderTesterActivity activity;
	
	@Before
	public void launch()
	{
		controller = Robolectric.buildActivity(AudioReaderTesterActivity.class).setup();
		activity = controller.get();
	}
	
	@After
	public void close()
	{
		controller.pause().stop().destroy();
	}
	
	private void headset(int state, int microphone)
	{
		// "state" 1 means plugged in and "microphone" 1 means the plug has a microphone, as
		// ACTION_HEADSET_PLUG defines them.
		activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private boolean shows(int id)
	{
		return activity.findViewById(id) != null;
	}
	
	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	private void click(int id)
	{
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void assertStopped(int message)
	{
		// A generous bound, because a failing check may try several rates before it stops.
		assertTrue(pump(() -> shows(R.id.test_stopped_info_textview), 40000));
		assertEquals(activity.getString(message), text(R.id.test_stopped_info_textview));
	}
	
	/** Plugs the reader stand-in in, continues, waits for the check to pass and for the line's level on the swipe screen. */
	private CardReaderStandIn checkedReader()
	{
		CardReaderStandIn reader = CardReaderStandIn.plugIn(activity);
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.test_warning_continue_button);
		assertTrue(pump(() -> shows(R.id.swipe_card_cancel_button), 30000));
		ProgressBar bar = activity.findViewById(R.id.swipe_card_sample_progressbar);
		// Returns only once the level bar reads 50, so every caller swipes on a settled swipe
		// screen.
		assertTrue(pump(() -> bar.getProgress() == 50, 10000));
		return reader;
	}
	
	@Test
	public void launchPromptsForTheReaderWithAnAnimatedPlug()
	{
		assertTrue(shows(R.id.connect_reader_animation_layout));
		Animation animation = activity.findViewById(R.id.connect_reader_imageview).getAnimation();
		assertNotNull(animation);
		assertEquals(Animation.INFINITE, animation.getRepeatCount());
		assertEquals("Cancel", ((Button) activity.findViewById(R.id.connect_reader_cancel_button)).getText().toString());
	}
	
	@Test
	public void onlyAPlugWithAMicrophoneCountsAsTheReader()
	{
		headset(1, 1);
		assertTrue(shows(R.id.test_warning_continue_button));
		// Plugged in without a microphone, the app goes back to asking for the reader.
		headset(1, 0);
		assertTrue(shows(R.id.connect_reader_cancel_button));
		headset(1, 1);
		// Unplugging also goes back to asking for the reader.
		headset(0, 0);
		assertTrue(shows(R.id.connect_reader_cancel_button));
	}
	
	@Test
	public void cancelStopsAndRunTestReturnsToTheScreenForTheConnection()
	{
		click(R.id.connect_reader_cancel_button);
		assertStopped(R.string.test_cancelled);
		// With nothing plugged in, Run test asks for the reader again.
		click(R.id.test_stopped_run_test_button);
		assertTrue(shows(R.id.connect_reader_cancel_button));
		
		headset(1, 1);
		click(R.id.test_warning_cancel_button);
		assertStopped(R.string.test_cancelled);
		// The plug is still in, so Run test goes straight to the warning.
		click(R.id.test_stopped_run_test_button);
		assertTrue(shows(R.id.test_warning_continue_button));
	}
	
	@Test
	public void readerCheckReportsProgressAndAsksForACard()
	{
		CardReaderStandIn.plugIn(activity);
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.test_warning_continue_button);
		ProgressBar bar = activity.findViewById(R.id.check_reader_sample_progress);
		assertTrue(pump(() -> bar.getProgress() > 0, 10000));
		assertTrue(pump(() -> shows(R.id.swipe_card_cancel_button), 30000));
	}
	
	@Test
	public void noisyLineFailsTheCheckAtEveryRate()
	{
		CardReaderStandIn reader = CardReaderStandIn.plugIn(activity);
		// Set before the check starts, so every rate it tries sees the noise.
		reader.noisy = true;
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.test_warning_continue_button);
		assertStopped(R.string.test_failed);
	}
	
	@Test
	public void readerThatNeverAnswersFailsTheCheck()
	{
		CardReaderStandIn reader = CardReaderStandIn.plugIn(activity);
		reader.answering = false;
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.test_warning_continue_button);
		// The looper's clock runs ahead of real time, so each 6 s timeout passes quickly.
		assertTrue(pump(() -> shows(R.id.test_stopped_info_textview), 60000, 300));
		assertEquals(activity.getString(R.string.test_failed), text(R.id.test_stopped_info_textview));
	}
	
	@Test
	public void cancelDuringTheCheckStopsThenTheProbeReturnsToTheWarning()
	{
		CardReaderStandIn.plugIn(activity);
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.test_warning_continue_button);
		// Clicked without idling, so the cancelled text is checked at once. The return to the
		// warning comes later, as the looper runs.
		activity.findViewById(R.id.check_reader_cancel_button).performClick();
		assertEquals(activity.getString(R.string.test_cancelled), text(R.id.test_stopped_info_textview));
		assertTrue(pump(() -> shows(R.id.test_warning_continue_button), 10000));
	}
	
	@Test
	public void swipedCardPassesWithItsDecryptedTrackData()
	{
		checkedReader().swipe(AudioReaderTesterStart.SAMPLE_CARD);
		assertTrue(pump(() -> shows(R.id.test_passed_info_textview), 20000));
		// The pass text is followed directly by the track 2 data.
		assertEquals(activity.getString(R.string.test_passed) + ";4111111111111111=28121010000000000?", text(R.id.test_passed_info_textview));
	}
	
	@Test
	public void cancelOnTheSwipeScreenStops()
	{
		checkedReader();
		click(R.id.swipe_card_cancel_button);
		assertStopped(R.string.test_cancelled);
	}
	
	@Test
	public void corruptPacketFailsTheTest()
	{
		checkedReader().swipeBroken(AudioReaderTesterStart.SAMPLE_CARD);
		assertStopped(R.string.test_failed);
	}
	
	@Test
	public void recordThatCannotBeParsedFailsTheTest()
	{
		// Security level "0A" is not a number.
		checkedReader().swipe("C1010A8109010AC20203414243");
		assertStopped(R.string.test_failed);
	}
	
	@Test
	public void sendReportMailsTheReaderSettings()
	{
		checkedReader().swipe(AudioReaderTesterStart.SAMPLE_CARD);
		assertTrue(pump(() -> shows(R.id.test_passed_send_button), 20000));
		click(R.id.test_passed_send_button);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report, report.contains("App Version: 1.0"));
		assertTrue(report, report.contains("  Model=robolectric\n"));
		assertTrue(report, report.contains("  Device_Type=1\n"));
		// The report carries the settings but never the card number.
		assertFalse(report, report.contains("4111111111111111"));
		assertTrue(report, report.contains("Audio Reader Configuration:\n  Sample_Rate=44100\n"));
		assertTrue(report, report.contains("  Polarity=NON_INVERTED_AND_INVERTED\n"));
	}
}
