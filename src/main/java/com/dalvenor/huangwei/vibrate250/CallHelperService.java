/*
 * Background service that vibrates when a call is answered or hung up, as the user's settings
 * allow. An intent with the NewOutGoingCall extra replaces any running processor with a new
 * instance of the class CallHelperApp chooses. That processor reports call states back through the
 * two listener callbacks.
 */
package com.dalvenor.huangwei.vibrate250;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.dalvenor.huangwei.vibrate250.logprocessor.RadioLogProcessor;
import com.dalvenor.huangwei.vibrate250.model.VibrateSettings;

import java.lang.reflect.Constructor;

/**
 * This service is main service to Vibrate in Call
 *
 */
public class CallHelperService extends Service implements RadioLogProcessor.OnCallStateChangedListener
{	
	/**
	 * Vibrate settings
	 */
	private VibrateSettings mVibrateSettings;
	
	private Vibrator mVibrator;

	private RadioLogProcessor mProcessor;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		mVibrateSettings = new VibrateSettings(this);
		mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// A null intent, or one without the extra, leaves the current processor as it is.
		if ( intent != null && intent.getStringExtra("NewOutGoingCall") != null ) {
			Log.d(CallHelperApp.TAG, "onStartCommand, get New Out Going Call");

			startCallListener();
		} 
		
		return START_STICKY_COMPATIBILITY;
	}

	private void startCallListener()
	{		
		// The previous processor is told to stop before a replacement is created.
		if ( mProcessor != null )
			mProcessor.gotoDie();
		
		try {
			String logProcessor = CallHelperApp.getLogProcessor();
			Log.i(CallHelperApp.TAG, "Launching " + logProcessor);	
			
			// The processor class is chosen by device model and created reflectively
			Class<?> processorClass = Class.forName(logProcessor);
			// Every processor class needs a public constructor that takes only the listener; if it
			// has none, an exception is thrown and caught below, and no new processor starts.
			Constructor<?> constructor = processorClass.getConstructor(RadioLogProcessor.OnCallStateChangedListener.class);
			mProcessor = (RadioLogProcessor) constructor.newInstance(this);
			mProcessor.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if ( mProcessor != null )
			mProcessor.gotoDie();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	@Override
	public void onCallAnswered() {
		// Both lengths come from VibrateSettings and are passed to Vibrator.vibrate as
		// milliseconds.
		if ( mVibrateSettings.getVibrateWhenAnswerEnable() ) {
			mVibrator.vibrate(mVibrateSettings.getVibrateWhenAnswerLen());
		}	
	}
	
	@Override
	public void onCallHungUp() {
		if ( mVibrateSettings.getVibrateWhenHangUpEnable() ) {
			mVibrator.vibrate(mVibrateSettings.getVibrateWhenHangUpLen());
		}	
	}

}
