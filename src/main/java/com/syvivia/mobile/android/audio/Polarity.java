package com.syvivia.mobile.android.audio;

/**
 * One value only; getInfo writes its name into the settings report.
 */
enum Polarity
{
	NON_INVERTED_AND_INVERTED;
}
