/*
 * Dispatches reader messages by their what code into the tester activity, reading and writing its
 * fields directly. It updates reader status and the progress bar, logs card data and errors, and
 * moves the activity between screens as calibration and swipe events arrive. The return value
 * follows Handler.Callback: true claims the message, false lets the Handler's own handleMessage
 * run too. Any exception is swallowed and yields false.
 */
package com.syvivia.mobile.android.app.AudioReaderTester;

import android.os.Handler;
import android.os.Message;

class MessageHandler implements Handler.Callback
{
    final AudioReaderTesterActivity activity;

    MessageHandler(AudioReaderTesterActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        try
        {
            // handle the messages posted to the message queue
            switch (msg.what)
            {
                case 1:
                    // Only arg1 values 0, 1 and 2 are copied into readerStatus. Any other value
                    // keeps the previous status.
                    switch (msg.arg1)
                    {
                        case 0:
                            activity.readerStatus = 0;
                            break;
                        case 1:
                            activity.readerStatus = 1;
                            break;
                        case 2:
                            activity.readerStatus = 2;
                            break;
                    }
                    return false;

                case 3: // Card Data
                    if (msg.obj != null)
                    {
                        String cardData = (String)msg.obj;

                        activity.logInfo("Card Data: " + cardData);

                        // Card data ends the test as passed only when testRunning is false, which
                        // cases 9, 11 and 12 set. While it is true, the data is only logged.
                        if (!activity.testRunning)
                        {
                            activity.stopReaderTest();
                            activity.showTestPassedScreen();

                        }

                    }
                    return false;

                case 7: // Progress
                    if (msg.obj != null)
                    {
                        try
                        {
                            if (activity.progressBar != null)
                            {
                                short val = Short.parseShort((String)msg.obj);
                                // Shifts the signed 16-bit reading to 0..65535 and scales it to a
                                // percentage in int arithmetic before narrowing. For example,
                                // -32768 gives 0, 0 gives 3276800/65535 = 50, and 32767 gives 100.
                                val = (short)((val - Short.MIN_VALUE) * 100 / 65535);

                                activity.progressBar.setProgress(val);
                            }
                        } catch (Exception e) {
                        }
                        // Returned even when parsing fails, because a non-numeric string throws
                        // inside the inner try and is ignored there.
                        return true;
                    }
                    return false;

                case 6:
                    return false;

                case 2:
                    if (msg.obj != null)
                    {
                        return true;
                    }
                    return false;

                case 4: // Data Error
                    if (msg.obj != null)
                    {
                        String errorMsg = (String)msg.obj;

                        activity.logInfo("Data Error: " + errorMsg);
                        activity.stopReaderTest();
                        activity.showFailed();
                    }
                    // Unlike most cases, this one claims the message even when obj is null, and
                    // then the test is not stopped.
                    return true;

                case 8: // Calibration Started
                    activity.logInfo("Calibration Started");
                    if (activity.animation != null)
                    {
                        activity.animation.cancel();
                    }
                    return false;

                case 9: // Calibration Error
                    activity.logInfo("Calibration Error");
                    activity.testRunning = false;
                    activity.animationEnabled = false;
                    activity.restoreVolume();
                    activity.showFailed();
                    return false;

                // Shares the testRunning reset and volume restore with case 9, but re-enables
                // animation and moves to the swipe screen instead of failing.
                case 11: // Calibration Ended
                    activity.logInfo("Calibration Completed");
                    activity.testRunning = false;
                    activity.animationEnabled = true;
                    activity.restoreVolume();
                    activity.showSwipeCardScreen();

                    return false;

                case 10:
                    return false;

                case 12: // Calibration Cancelled
                    activity.logInfo("Calibration Cancelled");
                    activity.testRunning = false;
                    activity.showWarningScreen();
                    return false;

                // Unknown codes are claimed only when they carry an object. Otherwise control
                // leaves the switch and reaches the final false.
                default:
                    if (msg.obj != null)
                    {
                        return true;
                    }
                    break;
            }
        } catch (Exception ex) {
        }

        return false;
    }
}
