package com.syvivia.mobile.android.audio;

enum DecodeState
{
	SYNC1,
	SYNC2,
	SYNC3,
	DATA,
	BYTE_READY,
	ERROR_TOO_MANY_SAMPLES;
}
