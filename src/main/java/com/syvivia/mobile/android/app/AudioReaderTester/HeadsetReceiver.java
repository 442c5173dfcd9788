/*
 * Listens for headset plug broadcasts and passes each one to the activity it was built with as a
 * connection state. Any other broadcast action is ignored. Any exception is swallowed and leaves
 * the state unchanged, including one thrown by compareTo when the action is null.
 */
package com.syvivia.mobile.android.app.AudioReaderTester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeadsetReceiver extends BroadcastReceiver
{
    final AudioReaderTesterActivity activity;

    public HeadsetReceiver(AudioReaderTesterActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String action = intent.getAction();
            if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0)
            {
                int headSetState = intent.getIntExtra("state", 0);
                int microphoneState = intent.getIntExtra("microphone", 0);

                Log.i("", "Headser State=" + headSetState);
                Log.i("", "Microphone State=" + microphoneState);

                // Both extras default to 0. So a missing extra, or a headset without a microphone
                // (state 1, microphone 0), reports DISCONNECTED.
                if (headSetState == 1 && microphoneState == 1)
                {
                    Log.i("", "Audi Jack - Connected");
                    activity.setConnectState(ConnectState.CONNECTED);
                }
                else
                {
                    Log.i("", "Audio Jack - Disonnected");
                    activity.setConnectState(ConnectState.DISCONNECTED);
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
