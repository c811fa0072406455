/*
 * Wraps the platform SpeechRecognizer so that a spoken phrase becomes a numbered navigation
 * command, which is passed to the UI through AndroidGo. The constructor checks once whether speech
 * recognition is available and creates a recognizer that reports back to this object. listen()
 * starts a session on the UI thread, or stops the current one if a session is already running. The
 * platform callbacks pass ready, begin and end events on to registered SimpleASRListener objects,
 * while onResults and onError turn the outcome into a command or error code. The mListening flag
 * links the start and stop calls to the callbacks that end a session.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ASRRecognizer implements RecognitionListener
{
    private static final String logname = "ASRRecognizer";


    /**
     * Callbacks for the stages of a speech session, passed on from the matching platform callbacks
     * to each registered listener in the order they were registered.
     */
    public interface SimpleASRListener
    {
        public void onReadyForSpeech();

        public void onBeginningOfSpeech();

        public void onEndOfSpeech();
    }

    /**
     * onResults holds this monitor while it parses a result and calls notify on it at the end,
     * which wakes one thread waiting on the same object.
     */
    private final String asrLock = new String("ASRRecognizer.asrLock");

    /**
     * Created once in the constructor with this object as its listener; start and stop calls are
     * posted to the UI thread.
     */
    protected SpeechRecognizer mRecognizer;
    private Activity miGoActivity;

    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    /**
     * True from the moment listen posts a start until results, an error or stopListening clear it;
     * it decides whether listen starts or stops.
     */
    private boolean mListening = false;
    private boolean mSpeechRecognitionAvailable = false;

    /**
     * Command codes sent as the argument of kmop_asr.sc_sendMessage; ASR_ERROR is sent both for
     * recognition errors and when recognition is not available.
     */
    private static final int ASR_HOME = 0;
    private static final int ASR_FIND_GAS_STATION = 1;
    private static final int ASR_FIND_PARKING = 2;
    private static final int ASR_DELETE_ROUTE = 3;
    private static final int ASR_AVOID = 4;
    private static final int ASR_GO_TO_MAP = 5;
    private static final int ASR_OVERVIEW = 6;
    private static final int ASR_MUTE_UNMUTE = 7;
    private static final int ASR_EXIT = 8;
    private static final int ASR_ERROR = 9;

    /**
     * ArrayList keeps registration order and allows the same listener to be added twice.
     */
    private ArrayList<SimpleASRListener> mListeners = new ArrayList<SimpleASRListener>();

    /**
     * SpeechRecognizer.createSpeechRecognizer must be called on the application's main thread, so
     * this constructor has the same requirement.
     */
    ASRRecognizer(Activity iGoActivity)
    {
        miGoActivity = iGoActivity;
        Intent test = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Speech recognition is available if any activity handles the recognize intent
        PackageManager packMan = iGoActivity.getPackageManager();
        List<ResolveInfo> activities = packMan.queryIntentActivities(test, 0);
        // When no activity matches, listen and stopListening do nothing but send ASR_ERROR.
        mSpeechRecognitionAvailable = activities.size() != 0;

        DebugLogger.D2(logname, "mSpeechRecognitionAvailable=" + mSpeechRecognitionAvailable);
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(iGoActivity);
        mRecognizer.setRecognitionListener(this);
    }

    public boolean registerSimpleASRListener(SimpleASRListener listener)
    {
        return mListeners.add(listener);
    }

    public boolean unregisterSimpleASRListener(SimpleASRListener listener)
    {
        // Returns false if the listener was not registered; only the first copy of a duplicate is
        // removed.
        return mListeners.remove(listener);
    }

    // BEGIN OVERRIDEN METHODS

    @Override
    public void onBeginningOfSpeech()
    {
        DebugLogger.D2(logname, "onBeginningOfSpeech()");

        // The loop runs over the live list, so registering or unregistering from inside a callback
        // throws ConcurrentModificationException.
        for (SimpleASRListener listener : mListeners)
        {
            listener.onBeginningOfSpeech();
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer)
    {
        DebugLogger.D2(logname, "onBufferReceived()");
    }

    @Override
    public void onEndOfSpeech()
    {
        DebugLogger.D2(logname, "onEndOfSpeech()");

        for (SimpleASRListener listener : mListeners)
        {
            listener.onEndOfSpeech();
        }
    }

    @Override
    public void onError(int error)
    {
        DebugLogger.D2(logname, "onError(" + error + ")");
        // An error ends the session, so the next listen starts a new one rather than stopping.
        mListening = false;
        // Code 0 marks recognition as available and sends nothing; any other code sends ASR_ERROR.
        if (error == 0)
        {
            mSpeechRecognitionAvailable = true;
        }
        else
        {
            sendMessage(ASR_ERROR);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params)
    {
        DebugLogger.D2(logname, "onEvent()");
    }

    @Override
    public void onPartialResults(Bundle partialResults)
    {
        DebugLogger.D2(logname, "onPartialResults()");
    }

    @Override
    public void onReadyForSpeech(Bundle params)
    {
        DebugLogger.D2(logname, "onReadyForSpeech()");

        for (SimpleASRListener listener : mListeners)
        {
            listener.onReadyForSpeech();
        }
    }

    /**
     * Two nulls match but a single null does not; a prefix longer than the string returns false
     * before regionMatches, and ("Find gas", "find") gives true.
     */
    private boolean startsWithIgnoreCase(String stringToCheck, String stringBeingLookingFor)
    {
        if (stringToCheck == null || stringBeingLookingFor == null)
        {
            return (stringToCheck == null && stringBeingLookingFor == null);
        }

        if (stringBeingLookingFor.length() > stringToCheck.length())
        {
            return false;
        }

        return stringToCheck.regionMatches(true, 0, stringBeingLookingFor, 0, stringBeingLookingFor.length());
    }

    @Override
    public void onResults(Bundle results)
    {
        synchronized (asrLock)
        {
            // Results end the session, so the next listen starts a new one.
            mListening = false;
            DebugLogger.D4(logname, "entering onResults");
            ArrayList<String> rawdata = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A missing result list returns here without reaching the notify at the end.
            if (rawdata == null)
            {
                DebugLogger.D4(logname, "onResults: no results ");
                return;
            }
            // The alternatives come best first, and the first one that holds a command sends it and
            // ends the scan, so one result sends one command. Within one phrase the first matching
            // substring wins, so order matters: "go home" sends only ASR_HOME, and "unmute" also
            // hits "mute".
            for (String phrase : rawdata)
            {
                // Locale.US makes the lowercasing independent of the device locale, so the
                // lowercase keywords below match the same way on every device.
                phrase = phrase.toLowerCase(Locale.US);

                if (phrase.contains("home"))
                {
                    DebugLogger.D4(logname, "HOME command recognized");
                    sendMessage(ASR_HOME);
                }
                else if (phrase.contains("avoid"))
                {
                    DebugLogger.D4(logname, "AVOID command recognized");
                    sendMessage(ASR_AVOID);
                }
                else if (phrase.contains("over"))
                {
                    DebugLogger.D4(logname, "OVERVIEW command recognized");
                    sendMessage(ASR_OVERVIEW);
                }
                else if (phrase.contains("mute"))
                {
                    DebugLogger.D4(logname, "MUTE/UNMUTE command recognized");
                    sendMessage(ASR_MUTE_UNMUTE);
                }
                else if (phrase.contains("exit"))
                {
                    DebugLogger.D4(logname, "EXIT command recognized");
                    sendMessage(ASR_EXIT);
                }
                else if (phrase.contains("find gas"))
                {
                    DebugLogger.D4(logname, "GAS_STATION command recognized");
                    sendMessage(ASR_FIND_GAS_STATION);
                }
                else if (phrase.contains("find park"))
                {
                    DebugLogger.D4(logname, "PARKING command recognized");
                    sendMessage(ASR_FIND_PARKING);
                }
                else if (phrase.contains("delete"))
                {
                    DebugLogger.D4(logname, "DELETE command recognized");
                    sendMessage(ASR_DELETE_ROUTE);
                }
                else if (phrase.contains("go"))
                {
                    DebugLogger.D4(logname, "MAP command recognized");
                    sendMessage(ASR_GO_TO_MAP);
                }
                else
                {
                    DebugLogger.D4(logname, "onResults: Unidentified sentence: '" + phrase + "'");
                    // With no keyword the scan moves on to the next alternative; if none match, no
                    // command is sent.
                    continue;
                }
                break;
            }

            // Also reached when no alternative matched.
            asrLock.notify();
        }
    }

    @Override
    public void onRmsChanged(float rmsdB)
    {
        DebugLogger.D2(logname, "onRmsChanged()");
    }

    // END OF OVERRIDEN METHODS
    private void sendMessage(int message)
    {
        AndroidGo igo = AndroidGo.getInstance();

        DebugLogger.D4(logname, "sendMessage(" + message + ")");
        // Sends the code as the third argument with a null second argument; nothing is returned.
        igo.callUI("kmop_asr.sc_sendMessage", null, message);
    }

    /**
     * Works as a toggle: the first call starts a session, a second call before results or an error
     * stops it.
     */
    public void listen()
    {
        DebugLogger.D4(logname, "listen " + mListening);
        if (mSpeechRecognitionAvailable)
        {
            if (!mListening)
            {
                miGoActivity.runOnUiThread(new Runnable()
                {
                    // Built when the Runnable is created, with no extras.
                    Intent recogIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                    @Override
                    public void run()
                    {
                        mRecognizer.startListening(recogIntent);
                    }
                });
                // Set at once on the calling thread, before the posted start has run, so a quick
                // second call takes the stop branch.
                mListening = true;
            }
            else
            {
                stopListening();
            }
        }
        else
        {
            DebugLogger.D4(logname, "SpeechRecognition unavailable");
            sendMessage(ASR_ERROR);
        }

    }

    /**
     * Does nothing when no session is running; when recognition is not available it still sends
     * ASR_ERROR.
     */
    public void stopListening()
    {
        if (mSpeechRecognitionAvailable)
        {
            if (mListening)
            {
                miGoActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        mRecognizer.stopListening();
                    }
                });
                mListening = false;
            }
        }
        else
        {
            DebugLogger.D4(logname, "SpeechRecognition unavailable");
            sendMessage(ASR_ERROR);
        }
    }

    /**
     * Only logs the message and parameter.
     */
    public void messageProcessed(int msg, int param)
    {
        DebugLogger.D4(logname, "messageProcessed(" + msg + "," + param + ")");
    }

}
