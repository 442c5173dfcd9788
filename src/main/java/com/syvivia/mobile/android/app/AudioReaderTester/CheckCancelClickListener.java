package com.syvivia.mobile.android.app.AudioReaderTester;

import android.view.View;

class CheckCancelClickListener implements View.OnClickListener
{
	final AudioReaderTesterActivity activity;
	
	CheckCancelClickListener(AudioReaderTesterActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.stopCheckReader();
		activity.showCancelled();
	}
}
