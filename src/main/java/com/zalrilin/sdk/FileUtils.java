package com.zalrilin.sdk;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Writes the text to the path under external storage, making its folders.
	 */
	public void write2SDFromString(String path, String text) {
		// Files written here sit on shared external storage, not in the app's own storage.
		write2FileFromString(new File(Environment.getExternalStorageDirectory(), path), text);
	}

	/**
	 * Writes the text to the file, making its folders.
	 */
	public void write2FileFromString(File file, String text) {
		// A failed mkdirs is ignored here and shows up as the IOException below. Failures are only
		// printed, so the caller cannot tell a write failed.
		file.getParentFile().mkdirs();
		// FileOutputStream replaces any existing content of the file.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
