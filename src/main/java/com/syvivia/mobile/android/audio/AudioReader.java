/*
 * Reads magnetic card data from a reader attached either through the audio jack (mode 1, via
 * readerDriver) or over a Bluetooth serial link (mode 2, via btConnection). Text chunks reach
 * receiveData, which buffers them until a carriage return and then hands the whole record to
 * processRecord. That method parses either hex-encoded tagged fields or a pipe-delimited record
 * into shared string fields, which the public getters read and rebuild into PAN, name, expiry and
 * track strings. securityLevel, read from each mode 1 record, decides whether those getters decode
 * decrypted sub-tags or rebuild a zero-filled PAN from its known parts. In mode 1, begin() runs a
 * probe through enterState and handleMessage that tries up to three sample rates and two audio
 * sources, reporting each step to clientHandler as message codes.
 */
package com.syvivia.mobile.android.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.UUID;

public class AudioReader {
    
    /**
     * Static, so the last mode 2 status code is shared by every instance; it holds the final
     * record segment with carriage returns removed, and reset() clears it.
     */
    static String statusCode = "";
    /**
     * Static and public; the constructor resets it to 0, and processRecord sets it from a full
     * mode 2 record's status: 1 for 0001 or 0008, 2 for 0009 and 0 for any other status.
     */
    public static int cardMode = 0;
    
    /**
     * Evaluated once when the class loads, while cardMode is still 0, so this is 10 and
     * MSG_RAW_DATA is 11; later changes to cardMode do not alter either value.
     */
    public static final int MSG_STATUS = cardMode + 10;
    
    public static final int MSG_RAW_DATA = cardMode + 11;
    
    /**
     * The standard Bluetooth Serial Port Profile service UUID.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    /**
     * Set by each sample rate state to the step after it; when code 8 arrives during the second
     * audio source check, handleMessage enters this state, so a probe that passed at rate 1
     * resumes at rate 2, and one that passed at rate 3 fails.
     */
    private CommandState nextState;
    
    /**
     * Counts level samples (code 12) in the current sample rate check; code 7 resets it to 0 while
     * a rate check is active.
     */
    private int sampleCount;

    /**
     * receiveData discards all input and empties its buffer while this is false.
     */
    boolean running = false;
    /**
     * Blocks connect() and setMode() while true; in mode 1 it is set by a successful connect() and
     * cleared only by stop() or by a start that throws.
     */
    boolean starting = false;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    BluetoothConnection btConnection = null;
    
    /**
     * A Handler built with only a callback binds to the Looper of the thread running the
     * constructor, so AudioReader must be created on a thread that has one; this handler is passed
     * to ReaderDriver.create.
     */
    private Handler deviceHandler = new Handler(new MainHandlerCallback(this));
    
    private Handler timeoutHandler = new TimeoutHandler(this);
    
    private final Handler btEventHandler = new BluetoothEventHandler(this);

    /**
     * The whole last record including its trailing carriage return; in mode 1 its first four
     * characters give the card type, and it is searched for tags when encryptedData is empty.
     */
    String rawData = "";
    String leadSegment = "";
    /**
     * The mode 2 record split on '|'; it is used only when it has at least 13 entries, where index
     * 7 is what getDecryptedTrackData returns and the last entry is the status code.
     */
    String[] segments = null;
    /**
     * The first mode 2 segment split on '?', so each track string keeps its '%' or ';' start
     * sentinel but loses the '?' end sentinel; stays null when the record is short or its first
     * segment is empty.
     */
    String[] subSegments = null;

    /**
     * 1 selects the audio path and tagged hex records, 2 the Bluetooth path and pipe-delimited
     * records; any other value makes most methods do nothing and return their empty defaults.
     */
    private int mode = 1;

    /**
     * Gets every outward notification as a message code: 1 for connection status in arg1 (0 after
     * stop, 1 after an audio start, 3 when no driver or device is available), 2 and 3 from
     * receiveData, 6 and 7 for relayed text, 8 when a probe starts, 9 or 12 for failure or
     * cancellation, 10 for status text and 11 on completion.
     */
    Handler clientHandler;
    
    String lastInfo = "";
    
    /**
     * Accumulates chunks from receiveData until the text ends in a carriage return; emptied after
     * each complete record, by reset(), and whenever data arrives while not running.
     */
    private String receiveBuffer = "";

    /**
     * In mode 1 the hex value of tag C202; it is itself tagged data holding the 82xx sub-fields
     * that the name, BIN, last four, expiry, length and formatted track getters look up, and its
     * emptiness is the first guard most of them check.
     */
    String track2Data;
    String track1Data;
    String field3;
    /**
     * The C302 tag value; when non-empty, the 8101, 8103, 8104 and 8140 lookups search it instead
     * of rawData.
     */
    String encryptedData;
    String encryptedTrack;
    String encryptedTrack2;
    String expiryData;
    String pan;
    /**
     * Parsed as an integer: 3 or more selects the decrypted 8221/8222 track tags, anything lower
     * selects the 824x part tags, and a non-numeric value makes the getters catch the exception
     * and return their empty default. It also switches findTaggedField between its two length
     * formats, and reset() leaves it unchanged.
     */
    private String securityLevel;
    /**
     * Comma-separated key=value pairs read by getConfigValue; while it is empty every lookup
     * returns "".
     */
    private String configString;
    private String deviceAddress = "";
    /**
     * Set after a mode 2 command is sent; cleared when a complete record arrives and by reset().
     */
    private boolean awaitingResponse = false;
    
    /**
     * Bit flags tested in receiveData: bit 1 forwards each complete raw record as client message
     * 3, bit 4 sends message 2 when a new record begins or an empty chunk arrives. The default 3
     * sets bit 1 and leaves bit 4 clear.
     */
    long options;
    
    /*
     * Set to true when we want to be in a session.
     */
    boolean sessionActive;
    
    /**
     * The current state.
     */
    private CommandState currentState;
    
    ReaderDriver readerDriver;
    ReaderSettings readerSettings;
    
    /**
     * The constructor hands this same instance to readerDriver when the driver exists.
     */
    AudioDecoder decoder;

    /**
     * Resets the static cardMode for every new instance. A failure to create the driver is
     * swallowed, leaving readerDriver null; begin() and connect() then report status 3 instead of
     * starting anything.
     */
    public AudioReader(Handler handler) {
        clientHandler = handler;
        cardMode = 0;
        running = false;
        starting = false;
        track2Data = "";
        track1Data = "";
        field3 = "";
        encryptedData = "";
        encryptedTrack = "";
        encryptedTrack2 = "";
        expiryData = "";
        pan = "";
        securityLevel = "";
        configString = "";
        options = 3;
        sessionActive = false;
        currentState = CommandState.NOT_STARTED;
        try {
            readerDriver = ReaderDriver.create(deviceHandler);
        }
        catch (Exception ex) {
        }
        readerSettings = ReaderSettings.getInstance();
        decoder = new AudioDecoder();
        if (readerDriver != null) {
            readerDriver.decoder = decoder;
        }
    }

    private void startDriver() {
        if (readerDriver != null) {
            readerDriver.open();
        }
    }

    /**
     * Clears a pending timeout only while a session is active; once NOT_STARTED has cleared
     * sessionActive, a timeout already queued is left in place.
     */
    private void cancelTimeout() {
        if (sessionActive == true) {
            timeoutHandler.removeMessages(0);
        }
    }

    private boolean isAwaitingResponse() {
        return awaitingResponse;
    }
    
    private void stopDriver() {
        if (readerDriver != null) {
            readerDriver.close();
        }
    }

    /**
     * Returns the text between the first and second '^' of formatted track 1, e.g.
     * "%B4111^A/B^2512101?" gives "A/B"; returns "" if either caret is missing or the track is
     * empty.
     */
    private String getNameFromTrack1() {
        String ret = "";
        try {
            String trackData = getTrack1Formatted();
            if (trackData.length() > 0) {
                int pos1 = trackData.indexOf("^");
                int pos2 = -1;
                if (pos1 != -1) {
                    pos2 = trackData.indexOf("^", pos1 + 1);
                }
                if (pos1 != -1 && pos2 != -1) {
                    ret = trackData.substring(pos1 + 1, pos2);
                }
            }
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Prefers track 2 and falls back to track 1 only when track 2 yields nothing or only
     * whitespace.
     */
    private String getPan() {
        String ret = "";
        ret = getPanFromTrack2();
        if (ret.trim().length() == 0) {
            ret = getPanFromTrack1();
        }
        return ret;
    }

    /**
     * Takes the text from two characters after '%' (skipping the sentinel and the character after
     * it) up to the first '^': "%B4111^A/B^..." gives "4111". If '^' comes before '%', the
     * substring throws and "" is returned.
     */
    private String getPanFromTrack1() {
        String ret = "";
        try {
            String trackData = getTrack1Formatted();
            if (trackData.length() > 0) {
                int pos1 = trackData.indexOf("%");
                int pos2 = trackData.indexOf("^");
                if (pos1 != -1 && pos2 != -1) {
                    ret = trackData.substring(pos1 + 2, pos2);
                }
            }
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Returns the digits between ';' and '=', e.g. ";4111=2512101?" gives "4111"; "" when either
     * separator is missing or they are out of order.
     */
    private String getPanFromTrack2() {
        String ret = "";
        try {
            String trackData = getTrack2Formatted();
            if (trackData.length() > 0) {
                int pos1 = trackData.indexOf(";");
                int pos2 = trackData.indexOf("=");
                if (pos1 != -1 && pos2 != -1) {
                    ret = trackData.substring(pos1 + 1, pos2);
                }
            }
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Same order as getPan: track 2 first, then track 1 if track 2 yields only whitespace or
     * nothing.
     */
    private String getExpiry() {
        String ret = "";
        ret = getExpiryFromTrack2();
        if (ret.trim().length() == 0) {
            ret = getExpiryFromTrack1();
        }
        return ret;
    }

    /**
     * Takes the seven characters after the second '^', e.g. "%B4111^A/B^2512101000?" gives
     * "2512101"; that field must be at least eight characters long, otherwise "" is returned.
     */
    private String getExpiryFromTrack1() {
        String ret = "";

        try {
            String trackData = getTrack1Formatted();
            if (trackData.length() > 0) {
                String[] tokens = trackData.split("\\^");
                if (tokens != null && tokens.length > 2 && tokens[2].length() > 7) {
                    ret = tokens[2].substring(0, 7);
                }
            }
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Takes the seven characters after '=': ";4111=2512101?" gives "2512101". With fewer than
     * seven characters after '=', the substring throws and "" is returned.
     */
    private String getExpiryFromTrack2() {
        String ret = "";
        try {
            String trackData = getTrack2Formatted();
            if (trackData.length() > 0) {
                int pos1 = trackData.indexOf("=");
                if (pos1 != -1) {
                    ret = trackData.substring(pos1 + 1, pos1 + 8);
                }
            }
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Luhn (mod 10) repair of an ASCII digit array: sums the digits with every second digit from
     * the right doubled, then writes into position checkDigitOffset the digit that brings the
     * total to a multiple of ten. It relies on that position holding '0', as the zero padding
     * built in processRecord does, and it changes bytePAN in place before returning it as a
     * String. Example: "1209" with offset 2 sums to 13 and needs 7; offset 2 is a doubled
     * position, so it stores 8 (doubled 16, digit sum 7), giving "1289".
     */
    private String fixCheckDigit(byte[] bytePAN, int length, byte checkDigitOffset) {
        /*
        Apply the Modulus 10 algorithm  to determine the Check digit.
        If the length of the PAN is even,
            start with the first digit and double the value of alternate digits.
        If the length of the PAN is odd,
            start with the second digit and double the value of alternate digits.
        When doubling the value of a digit, if the result of the doubling operation is greater than 9,
            add the 2 digits of the result together to come up with a single digit
            (for example 9 doubled is 18, so add the 8 and the 1 from 18 to come up with a 9).
        After doubling the appropriate digits, sum the individual digits,
        The result of the summing operation is then divided by 10 and the remainder of that division operation is taken
            (use the modulo function to find the remainder 13 modulo 10 = 3).

        The Check Digit value is the number needed to get the remainder to zero.
        */
        byte chkSum = 0;
        byte i = 0;
        byte checkDigit = 0;
        byte oddOffset = 1;
        
        // The rightmost digit is never doubled, so it is added as is before the loop starts at the
        // second-to-last digit.
        chkSum = (byte) (bytePAN[(byte) (length - 1)] - '0');

        //Last digit has already been added to chkSum
        for (i = (byte) (length - 2); i >= 0; i--) {
            // Each pass doubles the digit at i, then adds the undoubled digit to its left and
            // steps i once more, so the loop alternates doubled and plain digits moving leftward.
            byte tmp = (byte) ((bytePAN[i] - '0') * 2);
            // A doubled digit from 10 to 18 must count as the sum of its two digits, which is the
            // value minus 9; adding 1 and subtracting 10 does exactly that, e.g. 7 doubled is 14,
            // counted as 1 + 4 = 5.
            if (tmp > 9) {
                chkSum++;
                tmp -= 10;
            }

            chkSum += tmp;

            // At i == 0 there is no digit further left, so only the doubled one is added.
            if (i != 0) {
                chkSum += (bytePAN[(byte) (i - 1)] - '0');
                i--;
            }
        }

        // A remainder of 0 means the number already passes, checkDigit stays 0 and bytePAN is
        // returned unchanged.
        chkSum = (byte) (chkSum % 10);
        if (chkSum != 0) {
            checkDigit = (byte) (10 - chkSum);
            //Parity of the replaced position, counted from the last digit
            oddOffset = (byte) ((length - 1 - checkDigitOffset) % 2);

            //At a doubled position, store the digit whose doubled digit sum equals the needed amount
            if (oddOffset > 0) {
                // At a doubled position the stored digit d must give a doubled digit sum equal to
                // the needed amount n. For odd n, d = (n + 9) / 2, because 2d = n + 9 is at least
                // 10 and its digits sum to n: n = 7 gives 8 (16, 1 + 6 = 7). For even n, d = n / 2
                // works directly.
                if ((checkDigit % 2) > 0) {
                    checkDigit += 9;
                    checkDigit = (byte) (checkDigit / 2);
                } else {
                    checkDigit = (byte) (checkDigit / 2);
                }
            }
        }
        Logger.log("SyviVia.SCRA", "DFM_vFixCheckDigit:" + checkDigit);
        if (checkDigit != 0) {
            bytePAN[checkDigitOffset] = (byte) (checkDigit + '0');
        }
        return new String(bytePAN);
    }

    /**
     * Interprets incoming message codes against currentState: code 8 advances the probe one step,
     * code 12 carries level samples that judge the current sample rate, code 7 restarts counting
     * or kicks off a response check, and codes 3, 10 and 11 pass text on to clientHandler.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            // A response text ends the probe: it goes to the client as message 6 with a newline
            // appended, and COMPLETED then stops the driver.
            case 3:
                if (msg.obj != null) {
                    String response = (String) msg.obj;
                    clientHandler.obtainMessage(6, response + "\n").sendToTarget();
                }
                enterState(CommandState.COMPLETED);
                break;
            case 7:
                // A fresh sample rate check discards the sample count from the previous one.
                if (currentState == CommandState.CHECK_INPUT_SAMPLE_RATE_1 || currentState == CommandState.CHECK_INPUT_SAMPLE_RATE_2 || currentState == CommandState.CHECK_INPUT_SAMPLE_RATE_3) {
                    sampleCount = 0;
                } else if (currentState == CommandState.CHECK_RESPONSE_INPUT_SOURCE_1 || currentState == CommandState.CHECK_RESPONSE_INPUT_SOURCE_2) {
                    // In the audio source checks a 6000 ms timeout is armed (only while
                    // sessionActive) and a command is queued through sendCommand with a 1000 ms
                    // delay.
                    scheduleTimeout(6000);
                    sendCommand("C10206C20503840900", 1000);
                }
                break;
            // Code 8 steps the probe: rate 1 to rate 2 to rate 3 to FAILED, CHECK_RESPONSE_START
            // to source 1 to source 2 to nextState, CANCEL_REQUEST to FAILED, and COMPLETED back
            // to NOT_STARTED; in any other state it is ignored.
            case 8:
                if (currentState == CommandState.COMPLETED) {
                    enterState(CommandState.NOT_STARTED);
                } else if (currentState == CommandState.CHECK_INPUT_SAMPLE_RATE_1) {
                    enterState(CommandState.CHECK_INPUT_SAMPLE_RATE_2);
                } else if (currentState == CommandState.CHECK_INPUT_SAMPLE_RATE_2) {
                    enterState(CommandState.CHECK_INPUT_SAMPLE_RATE_3);
                } else if (currentState == CommandState.CHECK_INPUT_SAMPLE_RATE_3) {
                    enterState(CommandState.FAILED);
                } else if (currentState == CommandState.CHECK_RESPONSE_START) {
                    enterState(CommandState.CHECK_RESPONSE_INPUT_SOURCE_1);
                } else if (currentState == CommandState.CHECK_RESPONSE_INPUT_SOURCE_1) {
                    enterState(CommandState.CHECK_RESPONSE_INPUT_SOURCE_2);
                } else if (currentState == CommandState.CHECK_RESPONSE_INPUT_SOURCE_2) {
                    // nextState still holds the value set by the last sample rate check entered,
                    // so the probe returns to the following sample rate, or fails after rate 3.
                    enterState(nextState);
                } else if (currentState == CommandState.CANCEL_REQUEST) {
                    enterState(CommandState.FAILED);
                }
                break;
            // Codes 10 and 11 relay their payload unchanged as client messages 6 and 7; null
            // payloads are dropped.
            case 10:
                if (msg.obj != null) {
                    clientHandler.obtainMessage(6, msg.obj).sendToTarget();
                }
                break;
            case 11:
                if (msg.obj != null) {
                    clientHandler.obtainMessage(7, msg.obj).sendToTarget();
                }
                break;
            // The payload is a two-element String array of minimum and maximum sample values; a
            // missing or non-numeric entry throws out of this method.
            case 12:
                if (msg.obj != null) {
                    short min = 0;
                    short max = 0;
                    String[] info = (String[]) msg.obj;
                    min = Short.parseShort(info[0]);
                    max = Short.parseShort(info[1]);
                    int diff = max - min;
                    sampleCount++;
                    // The first two samples of each rate check are ignored. From the third on, any
                    // sample beyond ±8000 marks the rate noisy and stops the driver; reaching a
                    // seventh sample with none noisy marks it good. Example: samples 3 to 7 all
                    // within range report "good" on sample 7.
                    if (sampleCount > 2) {
                        boolean isNoisy = min < -8000 || max > 8000;
                        if (currentState == CommandState.CHECK_INPUT_SAMPLE_RATE_1 || currentState == CommandState.CHECK_INPUT_SAMPLE_RATE_2 || currentState == CommandState.CHECK_INPUT_SAMPLE_RATE_3) {
                            if (isNoisy) {
                                sendStatus("Input sample rate of " + readerSettings.getSampleRateName() + " is noisy.");
                                readerDriver.setChannel(0);
                                stop();
                            } else if (sampleCount > 6) {
                                sendStatus("Input sample rate of " + readerSettings.getSampleRateName() + " is good.");
                                // The state moves before stop(), so a later code 8 starts the
                                // audio source checks instead of the next sample rate; a noisy
                                // rate keeps its state and a later code 8 moves on to the next
                                // rate.
                                enterState(CommandState.CHECK_RESPONSE_START);
                                stop();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Maps a choice index to an audio source: on API 14 and above 0 is VOICE_RECOGNITION and 1 is
     * MIC, below 14 the order is reversed. Any index outside 0..1 is treated as 0.
     */
    private int getAudioSourceForSdk(int audioSourceChoice) {
        int[] audioSourcesBelowSdk14 = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_RECOGNITION};
        int[] audioSourcesSdk14OrHigher = {MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC};
        if (audioSourceChoice < 0 || audioSourceChoice >= audioSourcesBelowSdk14.length) {
            audioSourceChoice = 0;
        }
        // Build.VERSION.SDK is the API level as a String, so it is parsed before being compared
        // with ICE_CREAM_SANDWICH (14).
        return Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? audioSourcesSdk14OrHigher[audioSourceChoice] : audioSourcesBelowSdk14[audioSourceChoice];
    }

    /**
     * Performs the entry actions of a probe state and records it in currentState. Each sample rate
     * state restarts the driver on channel 1 with 44100, 48000 or 32000 Hz and calls connect(),
     * which does nothing unless stop() has cleared starting since the previous start; the audio
     * source states switch to channel 0 and another audio source.
     */
    private void enterState(CommandState currentAppState) {
        switch (currentAppState) {
            case NOT_STARTED:
                sessionActive = false;
                break;
            case STARTED:
            // STARTED and CHECK_INPUT_START open a session, reload the settings and apply the
            // probe's fixed output parameters, then fall into the first sample rate check, so
            // currentState is never left at STARTED.
            case CHECK_INPUT_START:
                sessionActive = true;
                refreshSettings();
                readerSettings.setAudioSource(getAudioSourceForSdk(0));
                readerSettings.setWaveform(Waveform.SQUARE);
                readerSettings.setFrequency(1000);
                readerSettings.setDelay(500);
                readerSettings.setOutputEnabled(true);
                readerSettings.setLoopbackEnabled(false);
                readerSettings.setLogEnabled(false);
                readerSettings.setPolarity(Polarity.NON_INVERTED_AND_INVERTED);
                // begin() sends message 8 just before calling this, so one begin() gives the
                // client two.
                clientHandler.obtainMessage(8).sendToTarget();
                // falls through to start the first sample rate check
            case CHECK_INPUT_SAMPLE_RATE_1:
                currentState = CommandState.CHECK_INPUT_SAMPLE_RATE_1;
                nextState = CommandState.CHECK_INPUT_SAMPLE_RATE_2;
                readerDriver.setChannel(1);
                readerSettings.setSampleRate(getSampleRate(0));
                readerDriver.start(readerSettings);
                // Each check discards a timeout armed by an earlier one before connecting.
                cancelTimeout();
                connect();
                break;
            case CHECK_INPUT_SAMPLE_RATE_2:
                currentState = CommandState.CHECK_INPUT_SAMPLE_RATE_2;
                nextState = CommandState.CHECK_INPUT_SAMPLE_RATE_3;
                readerDriver.setChannel(1);
                readerSettings.setSampleRate(getSampleRate(1));
                readerDriver.start(readerSettings);
                cancelTimeout();
                connect();
                break;
            case CHECK_INPUT_SAMPLE_RATE_3:
                currentState = CommandState.CHECK_INPUT_SAMPLE_RATE_3;
                nextState = CommandState.FAILED;
                readerDriver.setChannel(1);
                readerSettings.setSampleRate(getSampleRate(2));
                readerDriver.start(readerSettings);
                cancelTimeout();
                connect();
                break;
            // Only records the state; the audio source checks begin on the next code 8.
            case CHECK_RESPONSE_START:
                currentState = CommandState.CHECK_RESPONSE_START;
                break;
            case CHECK_RESPONSE_INPUT_SOURCE_1:
                currentState = CommandState.CHECK_RESPONSE_INPUT_SOURCE_1;
                // Only the settings change here; the driver is not restarted but reopened through
                // connect().
                readerDriver.setChannel(0);
                readerSettings.setAudioSource(getAudioSourceForSdk(0));
                cancelTimeout();
                connect();
                break;
            case CHECK_RESPONSE_INPUT_SOURCE_2:
                currentState = CommandState.CHECK_RESPONSE_INPUT_SOURCE_2;
                readerDriver.setChannel(0);
                readerSettings.setAudioSource(getAudioSourceForSdk(1));
                cancelTimeout();
                connect();
                break;
            // Stops the driver at once; handleMessage turns the next code 8 in this state into
            // FAILED.
            case CANCEL_REQUEST:
                currentState = CommandState.CANCEL_REQUEST;
                readerDriver.setChannel(0);
                stop();
                break;
            case COMPLETED:
                currentState = CommandState.COMPLETED;
                cancelTimeout();
                clientHandler.obtainMessage(11).sendToTarget();
                readerDriver.setChannel(0);
                stop();
                break;
            case FAILED:
                // currentState is read before it is overwritten, so a failure after a cancel
                // request is reported as message 12 and any other as message 9. FAILED neither
                // stops the driver nor clears sessionActive.
                if (currentState == CommandState.CANCEL_REQUEST) {
                    clientHandler.obtainMessage(12).sendToTarget();
                } else {
                    clientHandler.obtainMessage(9).sendToTarget();
                }
                currentState = CommandState.FAILED;
                cancelTimeout();
                break;
        }
    }

    /**
     * Parses one complete record, trailing carriage return included, into the data fields
     * according to mode. Mode 1 records are hex text whose first four characters name the card
     * type; mode 2 records are '|'-separated text. In mode 1 the previous fields are always
     * cleared first.
     */
    private void processRecord(String record) {
        switch (mode) {
            case 1: {
                reset();
                rawData = record;
                Logger.log("SyviVia.SCRA", "Data length:" + (record == null ? 0 : record.length()));
                String cardType = getCardType();
                // C101, C106 and C302 carry track tags; C104 and C204 carry only the encrypted
                // blocks; any other type leaves every field empty after reset().
                if (cardType.equalsIgnoreCase("C101") || cardType.equalsIgnoreCase("C106") || cardType.equalsIgnoreCase("C302")) {
                    // Read first because findTaggedField picks its length format by whether
                    // securityLevel is empty; reset() does not clear it, so this very lookup uses
                    // the value left by the previous record.
                    securityLevel = findTaggedField("8109", rawData);
                    track1Data = findTaggedField("C201", rawData);
                    track2Data = findTaggedField("C202", rawData);
                    field3 = findTaggedField("C203", rawData);
                    encryptedData = findTaggedField("C302", rawData);
                    if (track2Data.length() > 0) {
                        String bin = "";
                        String last4 = "";
                        int iDataLen = 0;
                        // At level 3 or above the PAN comes from the decrypted track strings;
                        // otherwise it is rebuilt from its parts below. A non-numeric level throws
                        // here, and receiveData returns that as its error text.
                        if (securityLevel.length() > 0 && Integer.parseInt(securityLevel) >= 3) {
                            pan = getPan();
                        } else {
                            bin = getBin();
                            last4 = getPanLastFour();
                            iDataLen = getDataLength();
                            if (bin.length() > 0 && last4.length() > 0 && iDataLen > 0) {
                                // This stores the two expiry parts concatenated. The track
                                // builders below put that value into the expiry slot.
                                expiryData = getExpiryFirstFour() + getExpiryRest();

                                // The rebuilt PAN is BIN, then zeros, then the last four, filled
                                // to the length from tag 8246. Example: BIN "411111", last four
                                // "1111" and length 16 give "4111110000001111".
                                pan = bin;
                                int totalLength = getDataLength();
                                // When BIN plus last four already reach or exceed the length, no
                                // zeros are added and the check digit step below is skipped.
                                for (int i = 0; i < totalLength - bin.length() - last4.length(); i++) {
                                    pan = pan + "0";
                                }
                                pan = pan + last4;

                                if (totalLength > last4.length() + bin.length()) {
                                    // Unless configuration sets this key to FALSE, one padding
                                    // zero is replaced so the PAN passes the mod 10 check; an
                                    // empty configuration returns "", so the digit is replaced.
                                    String bCheckDigit = getConfigValue("PAN_MOD10_CHECKDIGIT");
                                    if (!bCheckDigit.equalsIgnoreCase("FALSE")) {
                                        int offset = totalLength - (bin.length() + last4.length());
                                        // The replaced digit is the middle of the zero run: in the
                                        // example, 6 zeros give offset 6 + 3 = 9, and
                                        // fixCheckDigit returns "4111110009001111".
                                        byte reqOffset = (byte) (bin.length() + (offset / 2));
                                        pan = fixCheckDigit(pan.getBytes(), totalLength, reqOffset);
                                    }
                                }
                            }
                        }
                    }
                } else if (cardType.equalsIgnoreCase("C104")) {
                    // Here securityLevel is read after C302, so that C302 lookup uses the previous
                    // record's level.
                    encryptedData = findTaggedField("C302", rawData);
                    securityLevel = findTaggedField("8109", rawData);
                    encryptedTrack = findTaggedField("C303", rawData);
                    encryptedTrack2 = findTaggedField("C304", rawData);
                    field3 = findTaggedField("C203", rawData);
                } else if (cardType.equalsIgnoreCase("C204")) {
                    encryptedData = findTaggedField("C302", rawData);
                    securityLevel = findTaggedField("8109", rawData);
                    encryptedTrack = findTaggedField("C303", rawData);
                    encryptedTrack2 = findTaggedField("C304", rawData);
                    field3 = findTaggedField("C203", rawData);
                }
                break;
            }
            case 2:
                // An empty record is ignored without clearing the previous record's fields.
                if (record != null && record.length() > 0) {
                    reset();
                    rawData = record;
                    segments = rawData.split("\\|");
                    // Records with fewer than 13 segments leave status, card mode and tracks
                    // empty, and getPan below then returns "".
                    if (segments.length >= 13) {
                        // Example: a last segment of "0009\r" gives status "0009" and cardMode 2.
                        statusCode = segments[(segments.length - 1)].replace("\r", "");
                        leadSegment = segments[0];
                        if (leadSegment.length() > 0) {
                            subSegments = leadSegment.split("\\?");
                        }
                        if (statusCode.equalsIgnoreCase("0001")) {
                            cardMode = 1;
                        } else if (statusCode.equalsIgnoreCase("0008")) {
                            cardMode = 1;
                        } else if (statusCode.equalsIgnoreCase("0009")) {
                            cardMode = 2;
                        }else{
                            cardMode = 0;
                        }
                    }
                    // getPan reads subSegments through the track formatters, so it must run after
                    // the split above.
                    pan = getPan();
                }
                break;
        }
    }

    /**
     * Decodes two hex characters per byte, e.g. "4142" gives {0x41, 0x42}, which callers decode as
     * US-ASCII "AB". An odd-length string throws StringIndexOutOfBoundsException, which every
     * caller in this class catches.
     */
    private static byte[] hexToBytes(String source) {
        int len = source.length();
        byte[] buffer = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            buffer[i / 2] = (byte) ((Character.digit(source.charAt(i), 16) << 4)
                    + Character.digit(source.charAt(i + 1), 16));
        }
        return buffer;
    }
    
    /**
     * Index 0, 1 and 2 give 44100, 48000 and 32000 Hz; any other index falls back to 44100.
     */
    private int getSampleRate(int rate) {
        int rates[] = { 44100, 48000, 32000 };
        if (rate < 0 || rate >= rates.length) {
            rate = 0;
        }
        return rates[rate];
    }
    
    /**
     * Posts message 0 to timeoutHandler after the delay, only while a session is active;
     * cancelTimeout removes that same message code.
     */
    private void scheduleTimeout(int millis) {
        if (sessionActive == true) {
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(0), millis);
        }
    }

    /**
     * True only when the last character is a carriage return (0x0D); empty or null input gives
     * false.
     */
    private boolean isRecordComplete(String monitor) {
        try {
            if (monitor.length() > 0) {
                String lastChar = Character.toString((char) 0x0D);
                if ((lastChar).compareTo(Character.toString(monitor.charAt(monitor.length() - 1))) == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
    
    /**
     * Feeds one chunk of incoming text and returns "OK", or "Error: " plus the exception message
     * if buffering or parsing throws.
     */
    String receiveData(String serialResponse) {
        String message = "OK";
        try {
            if (isRunning() == true) {
                if (serialResponse.length() > 0) {
                    // Message 2 marks only the first chunk of a record, while the buffer is still
                    // empty.
                    if (receiveBuffer.length() == 0 && (options & 4) > 0) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = "";
                        clientHandler.sendMessage(msg);
                    }
                    receiveBuffer += serialResponse;
                    // A record may arrive in several chunks; it is forwarded and parsed only once
                    // the accumulated text ends in a carriage return.
                    if (isRecordComplete(receiveBuffer)) {
                        awaitingResponse = false;
                        // The client receives the raw record as message 3 whether or not it
                        // parses; processRecord then fills the fields the getters read.
                        if ((options & 1) > 0) {
                            Message msg = new Message();
                            msg.what = 3;
                            isAwaitingResponse();
                            msg.obj = receiveBuffer;
                            clientHandler.sendMessage(msg);
                        }
                        processRecord(receiveBuffer);
                        receiveBuffer = "";
                    }
                } else {
                    // An empty chunk also notifies the client with message 2 when bit 4 is set.
                    if ((options & 4) > 0) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = "";
                        clientHandler.sendMessage(msg);
                    }
                }
            } else {
                receiveBuffer = "";
            }
        } catch (Exception ex) {
            message = "Error: " + ex.getMessage();
        }
        return message;
    }

    /**
     * Looks up key in configString as comma-separated key=value pairs. A pair matches if it
     * contains the key anywhere, ignoring case, and the first match with an '=' wins; its value
     * comes back trimmed and upper-cased, e.g. "pan_mod10_checkdigit = false" gives "FALSE". No
     * match or an empty configuration gives "".
     */
    private String getConfigValue(String key) {
        String defVal = "";
        int iLeng = configString.length();
        try {
            if (iLeng > 0) {
                String[] tagVals = configString.split(",");
                if (tagVals != null && tagVals.length > 0) {
                    for (int i = 0; i < tagVals.length; i++) {
                        String kv = tagVals[i];
                        if (kv.toUpperCase().indexOf(key.toUpperCase()) != -1) {
                            String[] tv = kv.toUpperCase().split("=");
                            if (tv.length > 1) {
                                defVal = tv[1].trim();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            defVal = "";
        }

        return defVal;
    }
    
    /**
     * The text travels as the message's obj.
     */
    final void sendStatus(String message) {
        clientHandler.obtainMessage(10, message).sendToTarget();
    }

    /**
     * In mode 1, searches hex-encoded tagged data for a four-character tag and returns its value
     * as hex text, two characters per byte; mode 2 always returns "". Lengths are read as hex
     * bytes and doubled into character counts. The result is "" when the tag is absent, has zero
     * length or no occurrence yields a complete value.
     */
    public String findTaggedField(String strTag, String strData) {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    int i = 0;
                    byte[] bytesData = strData.getBytes();
                    if (bytesData != null && bytesData.length > 0) {
                        int tagStart = 0;
                        int tagEnd = 0;
                        String tagName = "";
                        // No field boundaries are tracked: every even offset is tried, so the
                        // first place where four characters equal the tag wins, even inside an
                        // earlier field's value. Offsets where reading fails are skipped by the
                        // inner catch and the scan goes on.
                        for (i = 0; i < bytesData.length; i += 2) {
                            try {
                                // Requires at least seven characters from i: the tag, its length
                                // byte and one more.
                                if (i + 6 < bytesData.length) {
                                    // %C writes each byte as an upper-case character; byte and
                                    // character offsets agree because hex text is ASCII.
                                    tagName = String.format("%C%C%C%C", bytesData[i], bytesData[i + 1], bytesData[i + 2], bytesData[i + 3]);
                                    if (strTag.equalsIgnoreCase(tagName)) {
                                        // With securityLevel empty a one-byte length is used,
                                        // except that C202, C203 and C302 may use the extended
                                        // form below.
                                        if (securityLevel.length() == 0) {
                                            if(tagName.equalsIgnoreCase("C302") || tagName.equalsIgnoreCase("C203") || tagName.equalsIgnoreCase("C202") || tagName.equalsIgnoreCase("C302")){
                                                String val = String.format("%C%C", bytesData[i + 4], bytesData[i + 5]);
                                                int tagLen = Integer.parseInt(val, 16) * 2;
                                                // A length of 01 means the next byte plus 256 gives the length
                                                if(tagLen==2){
                                                    val = String.format("%C%C", bytesData[i + 6], bytesData[i + 7]);
                                                    tagLen = Integer.parseInt(val, 16) * 2;
                                                    tagLen +=512;
                                                    
                                                    // Example: "C20201" followed by "10" gives 0x10 +
                                                    // 256 = 272 bytes, i.e. 544 characters starting
                                                    // after the second length byte.
                                                    tagStart = i + 8;
                                                }else{
                                                    tagStart = i + 6;
                                                }
                                                tagEnd = tagLen + tagStart;
                                             }else{
                                                String val = String.format("%C%C", bytesData[i + 4], bytesData[i + 5]);
                                                int tagLen = Integer.parseInt(val, 16) * 2;
                                                // A zero length leaves tagStart and tagEnd at 0, so
                                                // the substring below returns "".
                                                if(tagLen>0){
                                                    tagStart = i + 6;
                                                    tagEnd = tagLen + tagStart;
                                                }
                                            }
                                        } else {
                                            // With the high bit set, the low bits give the number of length bytes that follow
                                            String val = String.format("%C%C", bytesData[i + 4], bytesData[i + 5]);
                                            byte lenByte = (byte) Integer.parseInt(val, 16);
                                            int tagLen;
                                            // Example: length byte "82" followed by "0102" means
                                            // two length bytes, giving 0x0102 = 258 bytes or 516
                                            // characters; a plain byte such as "10" gives 16
                                            // bytes, 32 characters.
                                            if ((lenByte & 0x80) == 0x80) {
                                                int totalDigits = lenByte & 0x7F;
                                                int lengthValue = 0;
                                                for (int j = 0; j < totalDigits; j++) {
                                                    // i moves past each extra length byte so that i + 6
                                                    // below points at the first value character; if
                                                    // extracting the value then fails, the scan resumes
                                                    // from this advanced i.
                                                    i += 2;
                                                    val = String.format("%C%C", bytesData[i + 4], bytesData[i + 5]);
                                                    lengthValue = (lengthValue << 8) + (Integer.parseInt(val, 16) & 0xFF);
                                                }
                                                tagLen = lengthValue * 2;
                                            } else {
                                                tagLen = lenByte * 2;
                                            }
                                            if (tagLen > 0) {
                                                tagStart = i + 6;
                                                tagEnd = tagLen + tagStart;
                                            }
                                        }
                                        // Only the first matching offset is used; the break ends
                                        // the scan even when the value is empty.
                                        ret = strData.substring(tagStart, tagEnd);
                                        break;
                                    }
                                    tagName = "";
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    ret = "";
                }
                break;

            }
            case 2: {
                ret = "";

                break;

            }
        }
        return ret;
    }
    
    /**
     * enterState calls this when a probe starts, before overwriting the settings with the probe's
     * fixed values.
     */
    public void refreshSettings() {
        readerSettings = ReaderSettings.getInstance();
    }

    public void setMode(int type) {
        if (starting == false) {
            // Ignored while starting is set, so the mode cannot change between a start and stop().
            mode = type;
        }
    }

    /**
     * In mode 1, the command is handed to a new handler after a delay. In mode 2, it is sent at
     * once and a response is then awaited. A mode 1 command that the driver cannot send is
     * reported as a status; other failures are silently dropped.
     */
    public void sendCommand(String command, long delay) {
        switch (mode) {
            case 1:
                try {
                    // A new CommandHandler is created for every command; the delay is in
                    // milliseconds, as Handler.sendMessageDelayed takes it.
                    Handler handler = new CommandHandler(this);
                    Message msg = new Message();
                    msg.obj = command;
                    handler.sendMessageDelayed(msg, delay);
                } catch (Exception ex) {
                }
                break;
            case 2:
                try {
                    // awaitingResponse is set only after send returns; while btConnection is null
                    // the exception is swallowed and the command is dropped.
                    btConnection.send(command);
                    awaitingResponse = true;
                } catch (Exception ex) {
                }
                break;
        }
    }

    /**
     * In mode 1 at level 3 or above with field3 present, tag 8102 from field3 is returned decoded
     * to ASCII. Otherwise tag 8101 is returned as hex text: from field3 for card type C101, else
     * from encryptedData or, when that is empty, rawData. Mode 2 returns segment 7 of a full
     * record.
     */
    public String getDecryptedTrackData() {
        String ret = "";
        switch (this.mode) {
            case 1: {
                try {
                    if (securityLevel.length() > 0 && Integer.parseInt(securityLevel) >= 3 && field3.length() > 0) {
                        ret = findTaggedField("8102", field3);
                        if (ret.length() > 0) {
                            ret = new String(hexToBytes(ret), "US-ASCII");
                            // The break leaves the switch so the 8101 lookups below are skipped.
                            break;
                        }
                    }
                    if (getCardType().equalsIgnoreCase("C101")) {
                        if (field3.length() > 0) {
                            ret = findTaggedField("8101", field3);
                        }
                    } else {
                        if (encryptedData.length() > 0) {
                            ret = findTaggedField("8101", encryptedData);
                        } else {
                            ret = findTaggedField("8101", rawData);
                        }
                    }
                } catch (Exception ex) {
                }
                break;

            }
            case 2: {
                ret = "";
                if (this.segments != null && this.segments.length >= 13) {
                    try {
                        ret = this.segments[7];
                    } catch (Exception ex) {
                    }
                }
                break;

            }
        }
        return ret;
    }

    public void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    public void setInputSource(int source) {
        // Only mode 1 passes the source to the driver; other modes ignore it.
        switch (mode) {
            case 1: {
                if (readerDriver != null) {
                    readerDriver.setMode(source);
                }
                break;
            }
        }
    }

    /**
     * Mode 1 only: the first four characters of the raw record, e.g. "C101..." gives "C101"; ""
     * for shorter records and in mode 2.
     */
    public String getCardType() {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    if (rawData.length() >= 4) {
                        ret = rawData.substring(0, 4);
                    }
                } catch (Exception ex) {
                    ret = "";
                }
                break;

            }
            case 2: {
                ret = "";
                break;

            }
        }
        return ret;
    }
    
    /**
     * Clears all per-record data and the receive buffer, including the static statusCode;
     * securityLevel, cardMode, mode, configuration and connection state are kept.
     */
    public void reset() {
        leadSegment = "";
        receiveBuffer = "";
        statusCode = "";
        rawData = "";
        segments = null;
        subSegments = null;
        awaitingResponse = false;
        track2Data = "";
        track1Data = "";
        field3 = "";
        encryptedData = "";
        encryptedTrack = "";
        encryptedTrack2 = "";
        expiryData = "";
        pan = "";
    }

    /**
     * Returns only the field between track 1's carets: at level 3 or above from formatted track 1,
     * otherwise tag 8241 decoded to ASCII. getTrack1Formatted calls this only below level 3, where
     * this method does not call back, so the two never recurse.
     */
    public String getTrack1Data() {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    if (track2Data.length() > 0) {
                        if (securityLevel.length() > 0 && Integer.parseInt(securityLevel) >= 3) {
                            ret = getNameFromTrack1();
                        } else {

                            ret = findTaggedField("8241", track2Data);
                            if (ret.length() > 0) {
                                ret = new String(hexToBytes(ret), "US-ASCII");
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                break;

            }
            case 2: {
                try {
                    ret = getNameFromTrack1();
                } catch (Exception ex) {
                }
                break;

            }
        }
        return ret;
    }

    /**
     * The first six PAN digits: at level 3 or above cut from pan, otherwise tag 8242 decoded to
     * ASCII. processRecord calls it before pan is built, and on that path it reads the tag, so pan
     * is not needed.
     */
    public String getBin() {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    if (track2Data.length() > 0) {
                        if (securityLevel.length() > 0 && Integer.parseInt(securityLevel) >= 3) {
                            if (pan.length() >= 6) {
                                ret = pan.substring(0, 6);
                            }
                        } else {
                            ret = findTaggedField("8242", track2Data);
                            if (ret.length() > 0) {
                                ret = new String(hexToBytes(ret), "US-ASCII");
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                break;

            }
            case 2: {
                try {
                    if (pan.length() >= 6) {
                        ret = pan.substring(0, 6);
                    }
                } catch (Exception ex) {
                }

                break;

            }
        }
        return ret;
    }

    /**
     * The first four of the seven expiry characters: from getExpiry at level 3 or above (e.g.
     * "2512101" gives "2512"), otherwise tag 8244 decoded to ASCII. An expiry string of six
     * characters or fewer gives "".
     */
    public String getExpiryFirstFour() {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    if (track2Data.length() > 0) {
                        if (securityLevel.length() > 0 && Integer.parseInt(securityLevel) >= 3) {
                            String exp = getExpiry();
                            if (exp.length() > 6) {
                                ret = exp.substring(0, 4);
                            }
                        } else {
                            ret = findTaggedField("8244", track2Data);
                            if (ret.length() > 0) {
                                ret = new String(hexToBytes(ret), "US-ASCII");
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                break;

            }
            case 2: {
                try {
                    String exp = getExpiry();
                    if (exp.length() > 6) {
                        ret = exp.substring(0, 4);
                    }
                } catch (Exception ex) {
                }

                break;

            }
        }
        return ret;
    }

    /**
     * The last four PAN digits, cut from pan only when it is longer than four digits, otherwise
     * tag 8243 decoded to ASCII.
     */
    public String getPanLastFour() {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    if (track2Data.length() > 0) {
                        if (securityLevel.length() > 0 && Integer.parseInt(securityLevel) >= 3) {
                            if (pan.length() > 4) {
                                ret = pan.substring(pan.length() - 4);
                            }
                        } else {
                            ret = findTaggedField("8243", track2Data);
                            if (ret.length() > 0) {
                                ret = new String(hexToBytes(ret), "US-ASCII");
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                break;

            }
            case 2: {
                try {
                    if (pan.length() > 4) {
                        ret = pan.substring(pan.length() - 4);
                    }
                } catch (Exception ex) {
                }

                break;

            }
        }
        return ret;
    }

    /**
     * The characters after the first four of the expiry string, e.g. "2512101" gives "101"; below
     * level 3, tag 8245. processRecord joins this with getExpiryFirstFour into expiryData.
     */
    public String getExpiryRest() {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    if (track2Data.length() > 0) {
                        if (securityLevel.length() > 0 && Integer.parseInt(securityLevel) >= 3) {
                            String exp = getExpiry();
                            if (exp.length() > 6) {
                                ret = exp.substring(4);
                            }
                        } else {
                            ret = findTaggedField("8245", track2Data);
                            if (ret.length() > 0) {
                                ret = new String(hexToBytes(ret), "US-ASCII");
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                break;

            }
            case 2: {
                try {
                    String exp = getExpiry();
                    if (exp.length() > 6) {
                        ret = exp.substring(4);
                    }
                } catch (Exception ex) {
                }
                break;

            }
        }
        return ret;
    }

    /**
     * The PAN length. Tag 8246 holds it as hex, e.g. "10" gives 16. At level 3 or above with
     * field3 present it is pan.length(), which stays 0 until pan is set.
     */
    public int getDataLength() {
        int ret = 0;
        switch (mode) {
            case 1: {
                try {
                    if (field3.length() > 0 && securityLevel.length() > 0 && Integer.parseInt(securityLevel) >= 3) {
                        ret = pan.length();
                    } else {
                        if (track2Data.length() > 0) {
                            String rawEnc = findTaggedField("8246", track2Data);
                            if (rawEnc.length() > 0) {
                                ret = Integer.parseInt(rawEnc, 16);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ret = 0;
                }
                break;

            }
            case 2: {
                try {
                    ret = pan.length();
                } catch (Exception ex) {
                    ret = 0;
                }
                break;

            }
        }
        return ret;
    }

    /**
     * Tag 8140 parsed as hex into a long, from encryptedData when present, else rawData. More than
     * 16 hex digits, or a value above Long.MAX_VALUE, throws and gives 0, as mode 2 always does.
     */
    public long getSessionId() {
        long ret = 0;
        switch (mode) {
            case 1: {
                try {
                    if (encryptedData.length() > 0) {
                        String rawEnc = findTaggedField("8140", encryptedData);
                        if (rawEnc != null && rawEnc.length() > 0) {
                            ret = Long.parseLong(rawEnc, 16);
                            
                        }
                    } else {
                        String rawEnc = findTaggedField("8140", rawData);
                        if (rawEnc != null && rawEnc.length() > 0) {
                            ret = Long.parseLong(rawEnc, 16);
                        }
                    }
                } catch (Exception ex) {
                    ret = 0;
                }
                break;

            }
            case 2: {
                ret = 0;

                break;

            }
        }
        return ret;
    }

    /**
     * Tag 8103 decoded from hex to ASCII, searched in encryptedData when present, else rawData;
     * mode 2 returns "".
     */
    public String getTrack2Data() {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    if (encryptedData.length() > 0) {
                        ret = findTaggedField("8103", encryptedData);
                        if (ret.length() > 0) {
                            ret = new String(hexToBytes(ret), "US-ASCII");
                        }
                    } else {
                        ret = findTaggedField("8103", rawData);
                        if (ret.length() > 0) {
                            ret = new String(hexToBytes(ret), "US-ASCII");
                        }
                    }
                } catch (Exception ex) {
                }
                break;

            }
            case 2: {
                ret = "";

                break;

            }
        }
        return ret;
    }

    /**
     * Tag 8104 decoded to ASCII the same way; mode 2 returns lastInfo.
     */
    public String getDeviceInfo() {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    if (encryptedData.length() > 0) {
                        ret = findTaggedField("8104", encryptedData);
                        if (ret.length() > 0) {
                            ret = new String(hexToBytes(ret), "US-ASCII");
                        }
                    } else {
                        ret = findTaggedField("8104", rawData);
                        if (ret.length() > 0) {
                            ret = new String(hexToBytes(ret), "US-ASCII");
                        }
                    }
                } catch (Exception ex) {
                }

                break;

            }
            case 2: {
                try {
                    ret = lastInfo;
                } catch (Exception ex) {
                }

                break;

            }
        }
        return ret;
    }

    /**
     * At level 3 or above, the decrypted track 1 from tag 8221 in track2Data. Below level 3 a
     * track 1 string is rebuilt from pan, the caret field and expiryData, zero-filled to 77
     * characters plus '?'. In mode 2, the first subSegment starting with '%'.
     */
    public String getTrack1Formatted() {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    if (securityLevel.length() > 0 && Integer.parseInt(securityLevel) >= 3) {
                        if (track2Data.length() > 0) {
                            ret = findTaggedField("8221", track2Data);
                            if (ret.length() > 0) {
                                ret = new String(hexToBytes(ret), "US-ASCII");
                            }
                        }

                    } else {
                        if (pan.length() > 0) {
                            // %S upper-cases each argument. Example: a 16-digit pan, "A/B" and
                            // "2512101" make 30 characters, filled with 47 zeros to 77, then "?"
                            // for 78 in all; strings already 77 or longer get no padding.
                            ret = String.format("%%B%S^%S^%S", pan, getTrack1Data(), expiryData);
                            int len = ret.length();
                            for (int i = len; i < 77; i++) {
                                ret += "0";
                            }
                            ret += "?";
                        }
                    }
                } catch (Exception ex) {
                }
                break;

            }
            case 2: {
                try {
                    // subSegments is null until a full mode 2 record with a non-empty first
                    // segment is parsed; the resulting exception is caught and "" returned.
                    for (int i = 0; i < subSegments.length; i++) {
                        String segment = subSegments[i];
                        if (segment.startsWith("%")) {
                            ret = segment;
                            break;
                        }
                    }
                } catch (Exception ex) {
                }

                break;

            }
        }
        return ret;
    }

    /**
     * Track 2 counterpart: tag 8222 at level 3 or above, otherwise ";pan=expiryData" zero-filled
     * to 38 characters plus '?'; in mode 2 the first subSegment starting with ';'.
     */
    public String getTrack2Formatted() {
        String ret = "";
        switch (mode) {
            case 1: {
                try {
                    if (securityLevel.length() > 0 && Integer.parseInt(securityLevel) >= 3) {

                        if (track2Data.length() > 0) {
                            ret = findTaggedField("8222", track2Data);
                            if (ret.length() > 0) {
                                ret = new String(hexToBytes(ret), "US-ASCII");
                            }
                        }

                    } else {
                        if (pan.length() > 0) {
                            // Example: a 16-digit pan and a seven-character expiry give 25
                            // characters, 13 zeros to reach 38, then "?" for 39.
                            ret = String.format(";%S=%S", pan, expiryData);
                            int len = ret.length();
                            for (int i = len; i < 38; i++) {
                                ret += "0";
                            }
                            ret += "?";
                        }
                    }
                } catch (Exception ex) {
                }
                break;

            }
            case 2: {
                try {
                    for (int i = 0; i < subSegments.length; i++) {
                        String segment = subSegments[i];
                        if (segment.startsWith(";")) {
                            ret = segment;
                            break;
                        }
                    }
                } catch (Exception ex) {
                }
                break;

            }
        }
        return ret;
    }
    
    public int getMode() {
        return mode;
    }

    /**
     * Only mode 1 has the audio probe. Other modes do nothing here. Without a driver, connect()
     * reports status 3 and the probe fails.
     */
    public void begin() {
        if (mode == 1 && readerDriver == null) {
            connect();
            enterState(CommandState.FAILED);
        } else if (mode == 1) {
            // The driver is started here with the current settings and again by enterState for the
            // first sample rate.
            clientHandler.obtainMessage(8).sendToTarget();
            readerDriver.start(readerSettings);
            enterState(CommandState.STARTED);
        }
    }

    public void abort() {
        // The client learns of the cancellation as message 12 once FAILED is entered.
        if (mode == 1) {
            enterState(CommandState.CANCEL_REQUEST);
        }
    }

    public String getSettingsInfo() {
        // "" outside mode 1 or when settings are missing.
        if (mode == 1 && readerSettings != null) {
            return readerSettings.getInfo();
        }
        return "";
    }
    
    public boolean isRunning() {

        return running;
    }
    
    /**
     * In mode 1, closes the driver, sends status 0 and clears both flags, clearing them even if
     * closing throws, so connect() can start again. In mode 2 it only cancels the Bluetooth
     * connection; running and starting keep their values.
     */
    public void stop() {
        if (mode == 1) {
            try {
                stopDriver();
                clientHandler.obtainMessage(1, 0, -1).sendToTarget();
                starting = false;
                running = false;
            } catch (Exception ex) {
                running = false;
                starting = false;
            }
        } else if (mode == 2) {
            try {
                if (btConnection != null) {
                    btConnection.cancel();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Starts the audio driver or the Bluetooth link. It does nothing while starting is set, and
     * only stop() clears that flag. If there is no audio driver, or the Bluetooth device cannot be
     * looked up (no address or no adapter), status 3 is reported instead.
     */
    public void connect() {
        // In mode 1 success is reported as status 1; a start that throws leaves both flags false
        // without telling the client.
        if (starting == false) {
            if (mode == 1) {
                if (readerDriver == null) {
                    clientHandler.obtainMessage(1, 3, -1).sendToTarget();
                    running = false;
                    starting = false;
                } else {
                    try {
                        startDriver();
                        running = true;
                        starting = true;
                        clientHandler.obtainMessage(1, 1, -1).sendToTarget();
                    } catch (Exception e) {
                        running = false;
                        starting = false;
                    }
                }
            } else if (mode == 2) {
                try {
                    // A null adapter, or an address getRemoteDevice rejects, throws here and the
                    // catch reports status 3; a disabled adapter produces no report.
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    if (device != null) {
                        bluetoothDevice = device;
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            // The connection object is created once and reused by later connect()
                            // calls.
                            if (btConnection == null) {
                                btConnection = new BluetoothConnection(this, btEventHandler);
                            }
                            // States 0 and 1 start a connection attempt, state 3 sets the flags
                            // without notifying the client, and any other state does nothing.
                            switch (btConnection.getState()) {
                                case 0:
                                case 1:
                                    btConnection.connect(bluetoothDevice, 5);
                                    break;
                                case 3:
                                    running = true;
                                    starting = true;
                                    break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    clientHandler.obtainMessage(1, 3, -1).sendToTarget();
                }
            }

        }

    }
}
