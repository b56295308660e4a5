/*
 * Static analytics hooks, such as the init call in CallHelperApp.onCreate, whose arguments are all
 * discarded.
 */
package com.dalvenor.huangwei.util;

import android.content.Context;

/**
 * Empty implementation; all calls are no-ops.
 */
public class GoogleAnalyticsHelper {
	
	public static void init(Context context) {
	}
	
	public static void reportEvent(String catagory, String action,
			String label, Long value) {
	}
	
	public static void reportException(String desc, boolean fatal) {
	}

}
