package com.syvivia.mobile.android.app.AudioReaderTester;

import android.view.View;

class CheckReaderClickListener implements View.OnClickListener
{
	final AudioReaderTesterActivity activity;
	
	CheckReaderClickListener(AudioReaderTesterActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.showCheckReaderScreen();
	}
}
