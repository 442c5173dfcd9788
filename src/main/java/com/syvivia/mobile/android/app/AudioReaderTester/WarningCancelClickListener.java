package com.syvivia.mobile.android.app.AudioReaderTester;

import android.view.View;

class WarningCancelClickListener implements View.OnClickListener
{
	final AudioReaderTesterActivity activity;
	
	WarningCancelClickListener(AudioReaderTesterActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.showCancelled();
	}
}
