package com.syvivia.mobile.android.app.AudioReaderTester;

import android.view.View;

class ContinueClickListener implements View.OnClickListener
{
	final AudioReaderTesterActivity activity;
	
	ContinueClickListener(AudioReaderTesterActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.updateScreen();
	}
}
