/*
 * Default radio-log watcher: it reads only RILJ-tagged entries of the radio buffer, reports the
 * first answered-call line and then the first later hang-up line to the listener, and then
 * returns. Subclasses that override only startReadLogProcess reuse this matching with another log
 * source.
 */
package com.dalvenor.huangwei.vibrate250.logprocessor;

import android.util.Log;

import com.dalvenor.huangwei.vibrate250.CallHelperApp;

import java.io.BufferedReader;
import java.io.IOException;

public class GenericDevProcessor extends RadioLogProcessor {

    public GenericDevProcessor(OnCallStateChangedListener listener) {
        super(listener);
    }

    @Override
    protected Process startReadLogProcess() throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder();
        // The -s RILJ:* filter passes only that tag; stderr is merged into the same stream that
        // processLogs reads.
        return processBuilder.command("/system/bin/logcat", "-b", "radio", "-s", "RILJ:*")
                .redirectErrorStream(true)
                .start();
    }

    private static final String ActiveCallIndication1 = "GET_CURRENT_CALLS";
    private static final int ActiveCallIndication1Len = ActiveCallIndication1.length();
    private static final String ActiveCallIndication2 = "ACTIVE";
    private static final int ActiveCallIndication2Len = ActiveCallIndication2.length();

    private static final String EndCallIndication1 = "LAST_CALL_FAIL_CAUSE";
    private static final int EndCallIndication1Len = EndCallIndication1.length();
    private static final String EndCallIndication2 = "HANGUP";
    private static final int EndCallIndication2Len = EndCallIndication2.length();

    /**
     * Shared start offset for both hang-up searches.
     */
    private static final int EndCallIndicationIndex = 27;

    @Override
    protected void processLogs(BufferedReader bufferedReader) throws IOException {
        boolean callAnswered = false;
        while (shouldContinue()) {
            String line = bufferedReader.readLine();

            if (line == null) break;

            if (!callAnswered) {
                // indexOf searches from the offset onward, not only at it, and the two markers are
                // tested independently, so their order in the line is not checked. ACTIVE needs a
                // line of at least 58 characters (52 + 6), and a start index past the end yields
                // -1.
                if (line.indexOf(ActiveCallIndication1, 27) >= 0 && line.indexOf(ActiveCallIndication2, 52) >= 0)
                {
                    mListener.onCallAnswered();
                    callAnswered = true;
                    Log.i(CallHelperApp.TAG, "----------------------Call Answered!-------------------------");
                    Log.i(CallHelperApp.TAG, line);
                    Log.i(CallHelperApp.TAG, "----------------------Call Answered!-------------------------");
                }
            }
            else
                if (line.indexOf(EndCallIndication1, EndCallIndicationIndex) >= 0 || line.indexOf(EndCallIndication2, EndCallIndicationIndex) >= 0)
            {
                mListener.onCallHungUp();
                Log.i(CallHelperApp.TAG, "----------------------Call HangUp!-------------------------");
                Log.i(CallHelperApp.TAG, line);
                Log.i(CallHelperApp.TAG, "----------------------Call HangUp!-------------------------");
                // Returning ends run, which destroys the logcat process, so each thread follows a
                // single call.
                break;
            }
        }
    }
}
