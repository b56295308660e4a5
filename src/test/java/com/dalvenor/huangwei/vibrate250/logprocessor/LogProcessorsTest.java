/*
 * Feeds fixed log lines straight into a processor's processLogs and records the listener calls in
 * order. Each test thus states which lines a processor counts as an answer or a hang-up. Several
 * processors match a marker only at a fixed column, and a hang-up before any answer is not
 * reported.
 */
package com.dalvenor.huangwei.vibrate250.logprocessor;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class LogProcessorsTest {

    private static final String ANSWERED = "answered";
    private static final String HUNG_UP = "hung up";

    private static List<String> events(Function<RadioLogProcessor.OnCallStateChangedListener, RadioLogProcessor> processorFactory,
                                       String... lines) throws IOException {
        List<String> events = new ArrayList<>();
        RadioLogProcessor processor = processorFactory.apply(new RadioLogProcessor.OnCallStateChangedListener() {
            @Override
            public void onCallAnswered() {
                events.add(ANSWERED);
            }

            @Override
            public void onCallHungUp() {
                events.add(HUNG_UP);
            }
        });
        // The private running flag is set by reflection because the processor is used here without
        // being started.
        ReflectionHelpers.setField(processor, "running", true);
        // Lines are joined with newlines, so the last has no line break; processLogs returns at
        // the end of the reader.
        processor.processLogs(new BufferedReader(new StringReader(String.join("\n", lines))));
        return events;
    }

    // brief format: the message starts at column 19, "[3815]< " takes it to column 27
    private static final String RILJ_ACTIVE = "D/RILJ    (  862): [3815]< GET_CURRENT_CALLS  {[id=1,ACTIVE,toa=129]}";
    private static final String RILJ_DIALING = "D/RILJ    (  862): [3813]< GET_CURRENT_CALLS  {[id=1,DIALING,toa=129]}";
    private static final String RILJ_HANGUP = "D/RILJ    (  862): [3822]> HANGUP 1";
    private static final String RILJ_FAIL_CAUSE = "D/RILJ    (  862): [3823]< LAST_CALL_FAIL_CAUSE 16";

    @Test
    public void genericMatchesMarkersFromTheirColumnsAndHangUpOnlyAfterAnswer() throws IOException {
        // The leading HANGUP comes before any answer and is dropped, and DIALING gives nothing.
        // ACTIVE and the later HANGUP then give one event each.
        assertEquals(asList(ANSWERED, HUNG_UP), events(GenericDevProcessor::new, RILJ_HANGUP, RILJ_DIALING, RILJ_ACTIVE, RILJ_HANGUP));
        // Four lines yield exactly one answer and then one hang-up, so the repeated ACTIVE reports
        // no second answer.
        assertEquals(asList(ANSWERED, HUNG_UP), events(GenericDevProcessor::new, RILJ_ACTIVE, RILJ_FAIL_CAUSE, RILJ_ACTIVE, RILJ_HANGUP));
        // markers before column 27, or ACTIVE before column 52, and short lines do not count
        assertEquals(emptyList(), events(GenericDevProcessor::new,
                "D/RILJ(862): GET_CURRENT_CALLS ACTIVE",
                "D/RILJ    (  862): [1]< GET_CURRENT_CALLS  {ACTIVE}",
                "D/RILJ    (  862): x"));
        // NokiaProcessor takes the same ACTIVE line as an answer, but not a HANGUP in the short
        // tag form.
        assertEquals(asList(ANSWERED), events(NokiaProcessor::new, RILJ_ACTIVE, "D/RILJ(862): HANGUP"));
    }

    @Test
    public void asusA501cgMatchesMarkersOnlyAtTheirColumns() throws IOException {
        // A single space after GET_CURRENT_CALLS puts ACTIVE at column 52, one before
        // RILJ_ACTIVE's 53. Only this form counts for this processor.
        String active = "D/RILJ    (  862): [3815]< GET_CURRENT_CALLS {[id=1,ACTIVE,toa=129]}";
        String disconnect = "D/GsmConnection(  862): onDisconnect: cause=16";
        String voiceCallEnded = "D/RILJ    (  862): [UNSL]< UNSL_onVoiceCallEnded";
        // The first disconnect precedes any answer and is dropped; the ACTIVE after the hang-up
        // adds nothing.
        assertEquals(asList(ANSWERED, HUNG_UP), events(AsusWwA501cgProcessor::new, disconnect, active, disconnect, active));
        assertEquals(asList(ANSWERED, HUNG_UP), events(AsusWwA501cgProcessor::new, active, voiceCallEnded));
        // one column off, or too short to reach the column
        assertEquals(emptyList(), events(AsusWwA501cgProcessor::new, RILJ_ACTIVE, "D/RILJ    (  862): [3815]<"));
        // Shifting the disconnect by one space stops it counting, and a line shorter than the
        // columns is passed over.
        assertEquals(asList(ANSWERED), events(AsusWwA501cgProcessor::new, active, " " + disconnect, "D/RILJ"));
    }

    @Test
    public void gsmConnectionIgnoresDisconnectBeforeAnswer() throws IOException {
        String active = "D/GsmConnection(  862): update: callId=1, parent=ACTIVE";
        String disconnect = "D/GsmConnection(  862): onDisconnect: cause=16";
        assertEquals(asList(ANSWERED, HUNG_UP), events(GsmConnectionProcessor::new, disconnect, active, disconnect, active));
        // The disconnect comes before any answer, the other line has parent=ACTIVE at a different
        // place, and the last is too short; none gives an event.
        assertEquals(emptyList(), events(GsmConnectionProcessor::new, disconnect, "D/GsmConnection(  862): x parent=ACTIVE", "D/Gsm"));
    }
}
