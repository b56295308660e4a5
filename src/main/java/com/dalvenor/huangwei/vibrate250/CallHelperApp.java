/*
 * Application class that starts the analytics helper and chooses, once per process, which log
 * processor class to use from the build fingerprint. It also builds a report file path on external
 * storage from the device brand, model and release. CallHelperService reads getLogProcessor and
 * creates an instance of that class by name.
 */
package com.dalvenor.huangwei.vibrate250;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;
import com.dalvenor.huangwei.vibrate250.logprocessor.AsusWwA501cgProcessor;
import com.dalvenor.huangwei.vibrate250.logprocessor.AsusWwZenFoneProcessor;
import com.dalvenor.huangwei.vibrate250.logprocessor.GenericDevProcessor;
import com.dalvenor.huangwei.vibrate250.logprocessor.GsmConnectionProcessor;
import com.dalvenor.huangwei.vibrate250.logprocessor.NokiaProcessor;

public class CallHelperApp extends Application {

	public static final String TAG = "Vibrate500";
    /**
     * Spaces are removed after joining, so brand Acme, model X 2 and release 9 give Acme_X2_9.
     */
    public static final String REPORT_FILE_NAME_SUFFIX_STRING =
    		(Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE).replace(" ", "");

    public static final String REPORT_FILE_PATH =
    		Environment.getExternalStorageDirectory().getPath() + "/VibrateCallDiagnose_" + CallHelperApp.REPORT_FILE_NAME_SUFFIX_STRING + ".txt";
    
    /**
     * cached class name of the log processor to use
     */
    private static String cachedLogProcessor = null;

	@Override
	public void onCreate() {
		super.onCreate();
		GoogleAnalyticsHelper.init(this);
	}

	public static String getLogProcessor() {
		// Build.FINGERPRINT does not change while the process runs, so the first result is kept
		// and later calls skip the matching and logging.
		if ( cachedLogProcessor != null )
			return cachedLogProcessor;
		
		String fingerPrintString = Build.FINGERPRINT;
		
		// Branches are tried in order and the first match wins: the first three match fingerprint
		// prefixes and the next two match substrings anywhere in it.
		if ( fingerPrintString.startsWith("asus/WW_ZenFone")) {
			Log.i(CallHelperApp.TAG, "Found specific device model: asus ww_zenfone");
			cachedLogProcessor = AsusWwZenFoneProcessor.class.getName();
		} else if ( fingerPrintString.startsWith("asus/WW_a501cg")){
			Log.i(CallHelperApp.TAG, "Found specific device model: asus ww_a501cg");
			cachedLogProcessor = AsusWwA501cgProcessor.class.getName();
		
		} else if ( fingerPrintString.startsWith("Sony/D5322") ){
			Log.i(CallHelperApp.TAG, "Found specific device model: sony D5322");
			cachedLogProcessor = GsmConnectionProcessor.class.getName();
		
		} else if ( fingerPrintString.contains("Nokia") ) {
			Log.i(CallHelperApp.TAG, "Found specific device model: Nokia");
			cachedLogProcessor = NokiaProcessor.class.getName();
		
		} else if ( fingerPrintString.contains("htc_mecdwg") ) {
			Log.i(CallHelperApp.TAG, "Found specific device model: htc_mecdwg");
			cachedLogProcessor = GsmConnectionProcessor.class.getName();
			
		} else {
			Log.i(CallHelperApp.TAG, "No special device charactor found, fall back to use model: Generic");
			cachedLogProcessor = GenericDevProcessor.class.getName();
		}
		return cachedLogProcessor;
	}
}
