/*
 * Reads a raw resource line by line into one string, replacing every line ending with a single
 * newline.
 */
package com.dalvenor.huangwei.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {

	public static String readRawResourceFileIntoString(Context context, 
			int rawResourceId) {
		StringBuilder output = new StringBuilder();

		try {
			InputStream ins = context.getResources().openRawResource(rawResourceId);
			InputStreamReader isreader = new InputStreamReader(ins);
			BufferedReader reader = new BufferedReader(isreader);
			String buffer = "";
			// A resource with no final newline still gets one after its last line, and an empty
			// resource gives "".
			while ((buffer = reader.readLine()) != null) {
				output.append(buffer + "\n");
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return output.toString();
	}
}
