/*
 * Tracks one call through GsmConnection-tagged radio log entries. It calls onCallAnswered on the
 * first line with parent=ACTIVE at a fixed position, and onCallHungUp on the first later line with
 * onDisconnect at its position. It then returns so the thread ends. Only the log command and the
 * matching differ from GenericDevProcessor.
 */
package com.dalvenor.huangwei.vibrate250.logprocessor;

import android.util.Log;

import com.dalvenor.huangwei.vibrate250.CallHelperApp;

import java.io.BufferedReader;
import java.io.IOException;

public class GsmConnectionProcessor extends GenericDevProcessor {

    public GsmConnectionProcessor(OnCallStateChangedListener listener) {
        super(listener);
    }

    @Override
    protected Process startReadLogProcess() throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder();
        return processBuilder.command("/system/bin/logcat", "-b", "radio", "-s", "GsmConnection:*")
                .redirectErrorStream(true)
                .start();
    }

    /**
     * parent=ACTIVE is 13 characters, so it must occupy positions 42 to 54 exactly; a shorter line
     * simply fails regionMatches.
     */
    private static final String ActiveCallIndication = "parent=ACTIVE";
    private static final int ActiveCallIndicationLen = ActiveCallIndication.length();
    private static final int ActiveCallIndicationIndex = 42;

    /**
     * onDisconnect (12 characters) must occupy positions 24 to 35.
     */
    private static final String EndCallIndication = "onDisconnect";
    private static final int EndCallIndicationLen = EndCallIndication.length();
    private static final int EndCallIndicationIndex = 24;

    @Override
    protected void processLogs(BufferedReader bufferedReader) throws IOException {
        // Lines containing onDisconnect before the answer are skipped, because the hang-up test is
        // reached only once callAnswered is true.
        boolean callAnswered = false;
        while (shouldContinue()) {
            String line = bufferedReader.readLine();

            if (line == null) break;

            if (!callAnswered) {
                if (line.regionMatches(ActiveCallIndicationIndex, ActiveCallIndication, 0, ActiveCallIndicationLen))
                {
                    callAnswered = true;
                    mListener.onCallAnswered();
                    Log.i(CallHelperApp.TAG, "----------------------Call Answered!-------------------------");
                    Log.i(CallHelperApp.TAG, line);
                    Log.i(CallHelperApp.TAG, "----------------------Call Answered!-------------------------");
                }
            }
            else
            if (line.regionMatches(EndCallIndicationIndex, EndCallIndication, 0, EndCallIndicationLen))
            {
                mListener.onCallHungUp();
                Log.i(CallHelperApp.TAG, "----------------------Call HangUp!-------------------------");
                Log.i(CallHelperApp.TAG, line);
                Log.i(CallHelperApp.TAG, "----------------------Call HangUp!-------------------------");
                break;
            }
        }
    }
}
