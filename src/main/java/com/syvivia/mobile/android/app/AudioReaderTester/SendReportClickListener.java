package com.syvivia.mobile.android.app.AudioReaderTester;

import android.view.View;

class SendReportClickListener implements View.OnClickListener
{
	final AudioReaderTesterActivity activity;
	
	SendReportClickListener(AudioReaderTesterActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.sendReport();
	}
}
