package com.syvivia.mobile.android.app.AudioReaderTester;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AudioReaderTesterActivity extends Activity
{
	// Controls for screen elements.
    ProgressBar	progressBar = null;
    Animation animation = null;
    private	ConnectState connectState = ConnectState.UNKNOWN;
    private	TestStep testStep = TestStep.CONNECT_READER;
    boolean testRunning = false;
    boolean animationEnabled = false;
    
	// Audio control.
    private	AudioManager audioManager;						// Used to set & reset the system volume.
    private int originalVolume;								// Save the current volume so it can be reset.
    private boolean headsetPlugged = false;
    
    // Audio reader driver.
    private com.syvivia.mobile.android.audio.AudioReader reader = null;
	private Handler readerHandler = new Handler(new MessageHandler(this));
    
	final HeadsetReceiver headsetReceiver = new HeadsetReceiver(this);
	
	final void logInfo(String msg)
	{
		Log.i("AudioReaderTester:", msg);
	}
    
    private void setVolumeMax()
    {
    	int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);		// Maximum volume.
    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);				// Set system media volume to maximum.
    }

    final void restoreVolume()
    {
    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    int readerStatus;		// The reader's last link status: 0 stopped, 1 connected, 2 connecting.
    
    private void startReaderTest()
    {
		setVolumeMax();
		
		// Set the reader communication mode.
		reader.setMode(1);
		
		// Set the reader input source.
    	reader.setInputSource(5);

    	// Make the media stream the only audible stream.
    	audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
    	
    	reader.connect();
    }
    
    final void stopReaderTest()
    {
    	progressBar = null;
    	audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
    	reader.stop();
     	restoreVolume();
    }

	// Set screens view based on the current connection state.
	protected void updateScreen()
	{
		if ( connectState  == ConnectState.CONNECTED)
		{
			showWarningScreen();	// Reader connected; show the warning before the test.
		}
		else
		{	// Device disconnected or the application was just launched; prompt for connecting reader.
			showConnectScreen();
		}
 	}
	
	// Set connection state, and update the screen.
	protected void setConnectState(ConnectState state)
	{
		if (connectState != state) {
			Log.i("", "Previous Connect State=" + connectState);
			Log.i("", "New Connect State=" + state);
			connectState = state;
			updateScreen();
		}
	}
	
	// Shows the test stopped screen with the given message.
	protected void showTestStopped(String message)
	{
		testStep = TestStep.TEST_DONE;	// Test complete.
		animation = null;
        setContentView(R.layout.test_stopped_layout);						// Launch test stopped screen.
    	Button runAgainButton = findViewById(R.id.test_stopped_run_test_button);		// Run Test button.
    	TextView infoTextView = findViewById(R.id.test_stopped_info_textview);		// Information text.
    	infoTextView.setText(message);
        runAgainButton.setOnClickListener(new ContinueClickListener(this));
	}

	
	protected void cancelCurrentStep() {
		if (testStep == TestStep.CHECK_READER) {
			stopCheckReader();
		} else if (testStep == TestStep.SWIPE_CARD) {
			stopReaderTest();
		}
			
	}

	//
	// showConnectScreen()
	//
	// The screen prompts the user to connect the Audio Reader.
	//
	protected void showConnectScreen()
	{
		testStep = TestStep.CONNECT_READER;
		animationEnabled = false;
        setContentView(R.layout.connect_reader_layout);		// Install UI for connect prompt page.
        Button cancelButton = findViewById(R.id.connect_reader_cancel_button);				// Cancel button.
        cancelButton.setOnClickListener(new CancelClickListener(this));
        
        
        ImageView imageView = findViewById(R.id.connect_reader_imageview);
        findViewById(R.id.connect_reader_animation_layout);
        float offset = 40.0f;
        animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, offset);
        animation.setDuration(1000);	// Total duration of cable movement.
        animation.setStartOffset(300);	// Start delay in milliseconds.
        animation.setRepeatMode(Animation.RESTART);	// Repeat the animation.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
        imageView.startAnimation(animation);
	}
	
	//
	// showWarningScreen()
	//
	// The screen shows a warning before the test, with continue and cancel buttons.
	//
	protected void showWarningScreen()
	{
		testStep = TestStep.TEST_WARNING;
		animation = null;
		animationEnabled = false;
        setContentView(R.layout.test_warning_layout);		// Install UI for warning page.
        Button continueButton = findViewById(R.id.test_warning_continue_button);	// Bottom left button.
        Button cancelButton = findViewById(R.id.test_warning_cancel_button);				// Bottom right button.
        continueButton.setOnClickListener(new CheckReaderClickListener(this));
        cancelButton.setOnClickListener(new WarningCancelClickListener(this));
	}
	
	//
	// showCheckReader()
	//
	// The screen shows the reader check and starts it.
	//
	protected void showCheckReaderScreen()
	{
		testStep = TestStep.CHECK_READER;
		animation = null;
        setContentView(R.layout.check_reader_layout);		// Install UI for check reader page.
        Button cancelButton = findViewById(R.id.check_reader_cancel_button);		// Cancel button.
        cancelButton.setOnClickListener(new CheckCancelClickListener(this));
        progressBar = findViewById(R.id.check_reader_sample_progress);		// Created horizontal progress bar.
        startTest();
	}

	
	//
	// showSwipeCard()
	//
	// The screen promps the user to swipe a card.
	//
	protected void showSwipeCardScreen()
	{
		testStep = TestStep.SWIPE_CARD;
        setContentView(R.layout.swipe_card_layout);		// Install UI.
        Button cancelButton = findViewById(R.id.swipe_card_cancel_button);		// Cancel button.
        cancelButton.setOnClickListener(new SwipeCancelClickListener(this));
        progressBar = findViewById(R.id.swipe_card_sample_progressbar);		// Created horizontal progress bar.
        
        View imageView = findViewById(R.id.swipe_card_imageview);
        
        animation = new TranslateAnimation(-200.0f, 200.0f, 0.0f, 0.0f);
        animation.setDuration(1000);	// Total duration of card movement.
        animation.setStartOffset(300);	// Start delay in milliseconds.
        animation.setRepeatMode(Animation.RESTART);	// Repeat the animation.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
        imageView.startAnimation(animation);
        
        startReaderTest();	// Begin reader test.
	}

	//
	// showTestPassedScreen()
	//
	// The screen shows that the test passed.
	//
	protected void showTestPassedScreen()
	{
		testStep = TestStep.TEST_DONE;	// Test complete.
		animation = null;
        setContentView(R.layout.test_passed_layout);						// Launch test passed screen.
        Button sendReportButton = findViewById(R.id.test_passed_send_button);		// Send Report button.
        Button runAgainButton = findViewById(R.id.test_passed_run_test_button);		// Run Test button.
        TextView infoTextView = findViewById(R.id.test_passed_info_textview);		// Information text.
        String textString = getResources().getString(R.string.test_passed);				// Default text.
        if (reader != null)
        {
       		textString += reader.getDecryptedTrackData();	// Append the reader data.
        }
        infoTextView.setText(textString);
        sendReportButton.setOnClickListener(new SendReportClickListener(this));
        runAgainButton.setOnClickListener(new RunTestClickListener(this));

	}
	 
	protected void showCancelled()
	{
		showTestStopped(getResources().getString(R.string.test_cancelled));
	}
	
	protected void showFailed()
	{
		showTestStopped(getResources().getString(R.string.test_failed));
	}
	
	
	public String getDeviceInfo()
	{
		String deviceInfo = "";
		try
		{
			BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();	// Use Bluetooth API to get the local device name.
			String deviceName = myDevice.getName();
			deviceInfo += "  Device_Name=" + deviceName + "\n";
		}
		catch (Exception e)
		{
		}
		
		try
		{
			deviceInfo += "  Board=" + Build.BOARD + "\n";
			deviceInfo += "  Bootloader=" + Build.BOOTLOADER + "\n";
			deviceInfo += "  Brand=" + Build.BRAND + "\n";
			deviceInfo += "  CPU_ABI=" + Build.CPU_ABI + "\n";
			deviceInfo += "  CPU_ABI2=" + Build.CPU_ABI2 + "\n";
			deviceInfo += "  Device=" + Build.DEVICE + "\n";
			deviceInfo += "  Display=" + Build.DISPLAY + "\n";
			deviceInfo += "  Fingerprint=" + Build.FINGERPRINT + "\n";
			deviceInfo += "  Hardware=" + Build.HARDWARE + "\n";
			deviceInfo += "  Host=" + Build.HOST + "\n";
			deviceInfo += "  ID=" + Build.ID + "\n";
			deviceInfo += "  Manufacturer=" + Build.MANUFACTURER + "\n";
			deviceInfo += "  Model=" + Build.MODEL + "\n";
			deviceInfo += "  Product=" + Build.PRODUCT + "\n";
			deviceInfo += "  Serial=" + Build.SERIAL + "\n";
			deviceInfo += "  Tags=" + Build.TAGS + "\n";
			deviceInfo += "  Time=" + Build.TIME + "\n";
			deviceInfo += "  Type=" + Build.TYPE + "\n";
			deviceInfo += "  User=" + Build.USER + "\n";
			deviceInfo += "  Version.CodeName=" + Build.VERSION.CODENAME + "\n";
			deviceInfo += "  Version.Incremental=" + Build.VERSION.INCREMENTAL + "\n";
			deviceInfo += "  Version.Release=" + Build.VERSION.RELEASE + "\n";
			deviceInfo += "  Version.SDK=" + Build.VERSION.SDK + "\n";
			deviceInfo += "  Version.SDK_INT=" + Build.VERSION.SDK_INT + "\n";
		}
		catch (Exception e)
		{
		}
		
		return deviceInfo;
	}
	
	public String getReaderInfo()
	{
		String readerInfo = "";
		
		try
		{
			readerInfo += "  Device_Name=" + reader.getDeviceInfo() + "\n";
			readerInfo += "  Device_Type=" + reader.getMode() + "\n";
			// Card data leaves the phone masked: only its last four characters show.
			readerInfo += "  Serial_Number=" + reader.getDecryptedTrackData().replaceAll(".(?=.{4})", "*") + "\n";
			readerInfo += "  Firmware=" + reader.getTrack2Data().replaceAll(".(?=.{4})", "*") + "\n";
			readerInfo += "  Battery_Level=" + reader.getSessionId() + "\n";
		}
		catch (Exception e)
		{
			
		}

		return readerInfo;
	}
	
	public boolean sendReport()
	{
		boolean bOk = false;

		String versionInfo = getResources().getString(R.string.app_version);
		String emailData = "";
		emailData += "\n" + "Audio Reader Tester App Version: " + versionInfo;
		
		emailData += "\n" + "Android Device Information:" + "\n" + getDeviceInfo();

		emailData += "\n" + "Audio Reader Information:" + "\n" + getReaderInfo();

		try
		{
			if (reader != null)
			{
				String settingsInfo = reader.getSettingsInfo();
				emailData += "\n" + "Audio Reader Configuration:" + "\n" + settingsInfo;
			}
		}
		catch (Exception e)
		{
			return bOk;
		}
		
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "audioreadertest@examplecorp.example" });
		it.putExtra(android.content.Intent.EXTRA_SUBJECT, "Examplecorp Audio Reader Configuration Submission");
		it.putExtra(Intent.EXTRA_TEXT, emailData);
		it.setType("text/plain"); // set MIME type
		startActivity(Intent.createChooser(it, "Send mail..."));

		bOk = true;
		
		return bOk;
	}
	
	//
	// startTest()
	//
    protected void startTest()
    {
    	reader = new com.syvivia.mobile.android.audio.AudioReader(readerHandler);
    	// Set the volume and reader mode.
 		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);			// System Audio Manager.
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);		// Save current volume, then reset it.
		setVolumeMax();
		
		reader.setMode(1);

    	reader.setInputSource(5);
    	testRunning = true;
    	reader.begin();
	}
	
	protected void stopCheckReader()
    {
    	progressBar = null;
    	reader.setInputSource(0);
    	reader.abort();
     	restoreVolume();
    }
    
	//
	// onConfigurationChanged()
	//
	// Passes configuration changes to the base class.
	//
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        updateScreen();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
       }

	
	//
	// Activity Lifecycle Functions
	//
    @Override
    public synchronized void onPause() 
    {
        super.onPause();
        cancelCurrentStep();
        unregisterReceiver(headsetReceiver);
    }

    @Override
    public synchronized void onResume() 
    {
        super.onResume();
        
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
	    registerReceiver(headsetReceiver, filter);
	    updateScreen();
    }
}
