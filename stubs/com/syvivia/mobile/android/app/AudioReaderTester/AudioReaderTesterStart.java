/*
 * The start of the Audio Reader Tester here, where Robolectric is the Android host: it runs
 * AudioReaderTesterActivity as Android would, plugs the card reader stand-in into the jack, goes
 * through the reader check, swipes a card (the sample record below, or the one given as -Dcard)
 * and sends the report, printing the texts and buttons of each screen and the mailed report.
 * It is run by the README's start command (exec:exec@start), not by the tests.
 */
package com.syvivia.mobile.android.app.AudioReaderTester;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvivia.mobile.android.audio.CardReaderStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderTesterStart
{
	// A C101 record at security level 3: track images in C202, decrypted track data in C203.
	static final String SAMPLE_CARD = "C101819381090103C202628221382542343131313131313131313131313131315E43415244484F4C4445522F544553545E32383132313031303030303030303030303030303F8222243B343131313131313131313131313131313D32383132313031303030303030303030303FC203278102243B343131313131313131313131313131313D32383132313031303030303030303030303F";
	
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(AudioReaderTesterStart.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
	
	@Test
	public void start()
	{
		String card = System.getProperty("card", "");
		AudioReaderTesterActivity activity = Robolectric.buildActivity(AudioReaderTesterActivity.class).setup().get();
		print("Launched", activity);
		CardReaderStandIn reader = CardReaderStandIn.plugIn(activity);
		pump(() -> false, 200);
		print("Reader plugged in", activity);
		activity.findViewById(R.id.test_warning_continue_button).performClick();
		print("Continue", activity);
		if (!pump(() -> activity.findViewById(R.id.check_reader_sample_progress) == null, 60000))
		{
			throw new AssertionError("The reader check did not end");
		}
		print("Reader check ended", activity);
		if (activity.findViewById(R.id.swipe_card_cancel_button) == null)
		{
			return;
		}
		reader.swipe(card.isEmpty() ? SAMPLE_CARD : card);
		pump(() -> activity.findViewById(R.id.swipe_card_cancel_button) == null, 20000);
		print("Card swiped", activity);
		View send = activity.findViewById(R.id.test_passed_send_button);
		if (send != null)
		{
			send.performClick();
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
			System.out.println("=== Send Report: " + chooser.getStringExtra(Intent.EXTRA_TITLE));
			System.out.println("To: " + String.join(", ", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
			System.out.println("Subject: " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
			System.out.println(mail.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
	
	/**
	 * Runs the main looper, its clock kept with real time, until done holds or the time is up.
	 */
	public static boolean pump(BooleanSupplier done, long millis)
	{
		return pump(done, millis, 20);
	}
	
	/**
	 * As pump, with the looper's clock moving step milliseconds for every 20 of real time.
	 */
	public static boolean pump(BooleanSupplier done, long millis, long step)
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			if (done.getAsBoolean())
			{
				return true;
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		return done.getAsBoolean();
	}
	
	static void print(String step, AudioReaderTesterActivity activity)
	{
		System.out.println("=== " + step);
		print(activity.findViewById(android.R.id.content));
	}
	
	private static void print(View view)
	{
		if (view instanceof Button)
		{
			System.out.println("  [" + ((Button) view).getText() + "]");
		}
		else if (view instanceof TextView)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
