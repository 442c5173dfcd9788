package com.syvivia.mobile.android.app.AudioReaderTester;

import android.view.View;

class SwipeCancelClickListener implements View.OnClickListener
{
	final AudioReaderTesterActivity activity;
	
	SwipeCancelClickListener(AudioReaderTesterActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.stopReaderTest();
		activity.showCancelled();
	}
}
