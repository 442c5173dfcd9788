package com.syvivia.mobile.android.audio;

/**
 * The reader's audio settings, one instance for the application. The driver reads the fields directly.
 */
class ReaderSettings
{
	/**
	 * One shared instance, created on first use under the class lock.
	 */
	private static ReaderSettings instance = null;
	
	/**
	 * The driver reads buffers of a tenth of this, 4410 samples at the default.
	 */
	int sampleRate = 44100;
	int audioSource = 0;			// MediaRecorder.AudioSource; 0 is the default source.
	Waveform waveform = Waveform.SQUARE;
	int frequency = 1000;			// Tone that powers the reader, in Hz.
	int delay = 0;					// Milliseconds between the start of a run and its first reading.
	/**
	 * When false, the driver plays no tone and writes no commands.
	 */
	boolean outputEnabled = false;
	boolean loopbackEnabled = false;
	boolean logEnabled = false;
	Polarity polarity = Polarity.NON_INVERTED_AND_INVERTED;
	
	static synchronized ReaderSettings getInstance()
	{
		if (instance == null)
		{
			instance = new ReaderSettings();
		}
		return instance;
	}
	
	void setSampleRate(int rate)
	{
		sampleRate = rate;
	}
	
	void setAudioSource(int source)
	{
		audioSource = source;
	}
	
	void setWaveform(Waveform w)
	{
		waveform = w;
	}
	
	void setFrequency(int hz)
	{
		frequency = hz;
	}
	
	void setDelay(int millis)
	{
		delay = millis;
	}
	
	void setOutputEnabled(boolean enabled)
	{
		outputEnabled = enabled;
	}
	
	void setLoopbackEnabled(boolean enabled)
	{
		loopbackEnabled = enabled;
	}
	
	void setLogEnabled(boolean enabled)
	{
		logEnabled = enabled;
	}
	
	void setPolarity(Polarity p)
	{
		polarity = p;
	}
	
	String getSampleRateName()
	{
		return sampleRate + " Hz";
	}
	
	/**
	 * One field per line with two leading spaces. The mailed report is checked for "
	 * Sample_Rate=44100\n" and "  Polarity=NON_INVERTED_AND_INVERTED\n", so the names and layout
	 * are relied on.
	 */
	String getInfo()
	{
		String info = "";
		info += "  Sample_Rate=" + sampleRate + "\n";
		info += "  Audio_Source=" + audioSource + "\n";
		info += "  Waveform=" + waveform + "\n";
		info += "  Frequency=" + frequency + "\n";
		info += "  Delay=" + delay + "\n";
		info += "  Output_Enabled=" + outputEnabled + "\n";
		info += "  Loopback_Enabled=" + loopbackEnabled + "\n";
		info += "  Log_Enabled=" + logEnabled + "\n";
		info += "  Polarity=" + polarity + "\n";
		return info;
	}
}
