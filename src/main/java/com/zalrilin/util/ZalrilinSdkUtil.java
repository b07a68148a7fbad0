package com.zalrilin.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ZalrilinSdkUtil {

	/**
	 * The value of a key=value line of the asset file: "" for a key given empty, null for a
	 * missing key or file. The file is read on every call.
	 */
	public static String getConfigValueByName(Context context, String key, String file) {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.getAssets().open(file), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				// eq > 0 skips lines with no '=' or with '=' first. The first matching line wins,
				// and the key must match exactly after trimming. The value is everything after the
				// first '=', trimmed, so " url = a=b " gives "a=b".
				if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
					return line.substring(eq + 1).trim();
				}
			}
		} catch (IOException e) {
			// A missing asset file lands here as an IOException, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}
}
