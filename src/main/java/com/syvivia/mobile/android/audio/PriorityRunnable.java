package com.syvivia.mobile.android.audio;

class PriorityRunnable implements Runnable
{
	final ReaderDriver controller;
	
	PriorityRunnable(ReaderDriver c)
	{
		controller = c;
	}
	
	@Override
	public void run()
	{
		// Run the loop at urgent audio priority.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		controller.runLoop();
	}
}
