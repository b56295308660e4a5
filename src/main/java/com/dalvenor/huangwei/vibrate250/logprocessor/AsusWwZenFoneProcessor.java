/*
 * Keeps GenericDevProcessor's answer and hang-up matching and only changes which radio-log entries
 * are read, by filtering on a different tag.
 */
package com.dalvenor.huangwei.vibrate250.logprocessor;

import java.io.IOException;

public class AsusWwZenFoneProcessor extends GenericDevProcessor {

    public AsusWwZenFoneProcessor(OnCallStateChangedListener listener) {
        super(listener);
    }

    @Override
    protected Process startReadLogProcess() throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder();
        // -s silences every tag except the one given, at all priorities.
        return processBuilder.command("/system/bin/logcat", "-b", "radio", "-s", "RILJ0[0]:*")
                .redirectErrorStream(true)
                .start();
    }
}
