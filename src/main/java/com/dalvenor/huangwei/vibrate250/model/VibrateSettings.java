/*
 * Stores the answer and hang-up vibration switches and their durations in private shared
 * preferences, and vibrates at once as feedback when a setting changes. When nothing is stored,
 * both switches read as true and both durations as 300 ms.
 */
package com.dalvenor.huangwei.vibrate250.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;

public class VibrateSettings {
    private static final String CFG_VIBRATE_ENABLE_WHEN_ANSWER = "VIBRATE_ENABLE_WHEN_ANSWER";
    private static final String CFG_VIBRATE_ENABLE_WHEN_HANGUP = "VIBRATE_ENABLE_WHEN_HANGUP";
    private static final String CFG_VIBRATE_LEN_WHEN_ANSWER = "VIBRATE_LEN_WHEN_ANSWER";
    private static final String CFG_VIBRATE_LEN_WHEN_HANGUP = "VIBRATE_LEN_WHEN_HANGUP";
    private SharedPreferences mSharedata;
    private Vibrator mVibrator;
    private static final String SAVED_PREFERENCES = "VibrateCallConfig";
    private static final long DEFUALT_VIBRATE_LEN = 300;
    /**
     * The setters store len as given, without comparing it to this value.
     */
    public static final long MIN_VIBRATE_LEN = 100;

    public VibrateSettings(Context context) {
        mSharedata = context.getSharedPreferences(SAVED_PREFERENCES, Context.MODE_PRIVATE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public boolean getVibrateWhenAnswerEnable() {
        return mSharedata.getBoolean(CFG_VIBRATE_ENABLE_WHEN_ANSWER, true);
    }

    public boolean getVibrateWhenHangUpEnable() {
        return mSharedata.getBoolean(CFG_VIBRATE_ENABLE_WHEN_HANGUP, true);
    }

    public void setVibrateWhenAnswerEnable(boolean enable) {
        SharedPreferences.Editor editData = mSharedata.edit();
        editData.putBoolean(CFG_VIBRATE_ENABLE_WHEN_ANSWER, enable).apply();
        // Enabling vibrates once for the stored answer duration; disabling causes no vibration.
        if (enable) mVibrator.vibrate(getVibrateWhenAnswerLen());
    }

    public void setVibrateWhenHangUpEnable(boolean enable) {
        SharedPreferences.Editor editData = mSharedata.edit();
        editData.putBoolean(CFG_VIBRATE_ENABLE_WHEN_HANGUP, enable).apply();
        // Same feedback as the answer switch, but with the stored hang-up duration.
        if (enable) mVibrator.vibrate(getVibrateWhenHangUpLen());
    }

    public long getVibrateWhenAnswerLen() {
        return mSharedata.getLong(CFG_VIBRATE_LEN_WHEN_ANSWER, DEFUALT_VIBRATE_LEN);
    }

    public long getVibrateWhenHangUpLen() {
        return mSharedata.getLong(CFG_VIBRATE_LEN_WHEN_HANGUP, DEFUALT_VIBRATE_LEN);
    }

    public void setVibrateWhenAnswerLen(long len) {
        // Vibrates for the new duration before saving it. apply updates the in-memory preferences
        // at once and writes to disk in the background, so getVibrateWhenAnswerLen returns len
        // right away.
        mVibrator.vibrate(len);
        SharedPreferences.Editor editData = mSharedata.edit();
        editData.putLong(CFG_VIBRATE_LEN_WHEN_ANSWER, len).apply();
    }

    public void setVibrateWhenHangUpLen(long len) {
        // Same order as the answer setter: vibrate first, then store the value under the hang-up
        // key.
        mVibrator.vibrate(len);
        SharedPreferences.Editor editData = mSharedata.edit();
        editData.putLong(CFG_VIBRATE_LEN_WHEN_HANGUP, len).apply();
    }
}
