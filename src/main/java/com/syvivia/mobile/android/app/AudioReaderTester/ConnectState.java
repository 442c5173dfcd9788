package com.syvivia.mobile.android.app.AudioReaderTester;

enum ConnectState
{
	UNKNOWN,		// Application is starting up.
	CONNECTED,		// Reader is connected.
	DISCONNECTED,	// Reader is not connected.
}
