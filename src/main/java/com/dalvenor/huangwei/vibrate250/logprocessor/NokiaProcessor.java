/*
 * Adds nothing to GenericDevProcessor, so it uses the RILJ-filtered command and the same matching.
 */
package com.dalvenor.huangwei.vibrate250.logprocessor;

public class NokiaProcessor extends GenericDevProcessor {

    public NokiaProcessor(OnCallStateChangedListener listener) {
        super(listener);
    }
}
