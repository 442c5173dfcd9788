package com.syvivia.mobile.android.audio;

@SuppressWarnings("serial")
class ReaderException extends Exception
{
	public ReaderException(String msg)
	{
		super(msg);
	}
}
