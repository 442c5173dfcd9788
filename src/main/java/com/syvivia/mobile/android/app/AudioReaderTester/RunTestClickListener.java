package com.syvivia.mobile.android.app.AudioReaderTester;

import android.view.View;

class RunTestClickListener implements View.OnClickListener
{
	final AudioReaderTesterActivity activity;
	
	RunTestClickListener(AudioReaderTesterActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.updateScreen();
	}
}
