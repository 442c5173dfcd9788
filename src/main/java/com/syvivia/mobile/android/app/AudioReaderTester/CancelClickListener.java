package com.syvivia.mobile.android.app.AudioReaderTester;

import android.view.View;

class CancelClickListener implements View.OnClickListener
{
	final AudioReaderTesterActivity activity;
	
	CancelClickListener(AudioReaderTesterActivity a)
	{
		activity = a;
	}
		
	@Override
	public void onClick(View v)
	{
		activity.showCancelled();
	}
}
