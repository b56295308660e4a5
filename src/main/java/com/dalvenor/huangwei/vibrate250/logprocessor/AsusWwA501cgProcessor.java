/*
 * Watches the unfiltered radio logcat buffer for one call and reports an answer and then a hang-up
 * to the listener, matching markers at fixed character offsets in each line. RadioLogProcessor.run
 * clears the buffer, calls startReadLogProcess, then hands the output to processLogs. This class
 * replaces both of those steps from GenericDevProcessor, not only the command.
 */
package com.dalvenor.huangwei.vibrate250.logprocessor;

import android.util.Log;

import com.dalvenor.huangwei.vibrate250.CallHelperApp;

import java.io.BufferedReader;
import java.io.IOException;

public class AsusWwA501cgProcessor extends GenericDevProcessor {

    public AsusWwA501cgProcessor(OnCallStateChangedListener listener) {
        super(listener);
    }

    @Override
    protected Process startReadLogProcess() throws IOException {
        // No -s tag filter is given, so every radio-buffer entry reaches processLogs; stderr is
        // merged, so logcat error text also arrives as lines.
        ProcessBuilder processBuilder = new ProcessBuilder();
        return processBuilder.command("/system/bin/logcat", "-b", "radio")
                .redirectErrorStream(true)
                .start();
    }

    /**
     * Each marker must start exactly at its index: GET_CURRENT_CALLS (17 characters) must fill
     * positions 27 to 43 and ACTIVE (6 characters) positions 52 to 57, so a matching line is at
     * least 58 characters long.
     */
    private static final String ActiveCallIndication1 = "GET_CURRENT_CALLS";
    private static final int ActiveCallIndication1Index = 27;
    private static final int ActiveCallIndication1Len = ActiveCallIndication1.length();
    private static final String ActiveCallIndication2 = "ACTIVE";
    private static final int ActiveCallIndication2Index = 52;
    private static final int ActiveCallIndication2Len = ActiveCallIndication2.length();

    /**
     * Either hang-up marker counts: onDisconnect at positions 24 to 35, or onVoiceCallEnded
     * (below) at positions 32 to 47.
     */
    private static final String EndCallIndication1 = "onDisconnect";
    private static final int EndCallIndication1Index = 24;
    private static final int EndCallIndication1Len = EndCallIndication1.length();

    private static final String EndCallIndication2 = "onVoiceCallEnded";
    private static final int EndCallIndication2Index = 32;
    private static final int EndCallIndication2Len = EndCallIndication2.length();

    @Override
    protected void processLogs(BufferedReader bufferedReader) throws IOException {
        // Two-phase state: hang-up markers are ignored until an answer has been seen, so a
        // disconnect line logged before the answer raises no callback.
        boolean callAnswered = false;
        while (shouldContinue()) {
            String line = bufferedReader.readLine();

            // If logcat's stream ends, the loop stops without any hang-up callback.
            if (line == null) break;

            if (!callAnswered) {
                // regionMatches returns false rather than throwing when the line is too short to
                // hold the marker at that offset.
                if (line.regionMatches(ActiveCallIndication1Index, ActiveCallIndication1, 0, ActiveCallIndication1Len) &&
                        line.regionMatches(ActiveCallIndication2Index, ActiveCallIndication2, 0, ActiveCallIndication2Len))
                {
                    mListener.onCallAnswered();
                    callAnswered = true;
                    Log.i(CallHelperApp.TAG, "----------------------Call Answered!-------------------------");
                    Log.i(CallHelperApp.TAG, line);
                    Log.i(CallHelperApp.TAG, "----------------------Call Answered!-------------------------");
                }
            }
            else if (line.regionMatches(EndCallIndication1Index, EndCallIndication1, 0, EndCallIndication1Len) ||
                     line.regionMatches(EndCallIndication2Index, EndCallIndication2, 0, EndCallIndication2Len))
            {
                mListener.onCallHungUp();
                Log.i(CallHelperApp.TAG, "----------------------Call HangUp!-------------------------");
                Log.i(CallHelperApp.TAG, line);
                Log.i(CallHelperApp.TAG, "----------------------Call HangUp!-------------------------");
                // Handles one call per thread: leaving the loop returns to run, which destroys the
                // logcat process and lets the thread end.
                break;
            }
        }
    }
}
