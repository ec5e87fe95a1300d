// Replacement for the ffmpeg4android library, which no registry serves: see README.md.
package com.netcompss.ffmpeg4android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class GeneralUtils {

	private static final String LICENSE_FILE = "ffmpeg4android.lic";
	private static final String STATUS = "Transcoding Status: ";

	public static void copyFileToFolder(String filePath, String folderPath) {
		File file = new File(filePath);
		try {
			Files.copy(file.toPath(), new File(folderPath, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Log.e("ffmpeg4android", "copy failed: " + filePath, e);
		}
	}

	/** Copies the licence file from the app's assets into the folder, when there is one and it is not there yet. */
	public static void copyLicenseFromAssetsToSDIfNeeded(Context context, String folderPath) {
		File target = new File(folderPath, LICENSE_FILE);
		if (target.exists()) {
			return;
		}
		try (InputStream in = context.getAssets().open(LICENSE_FILE)) {
			Files.copy(in, target.toPath());
		} catch (IOException e) {
			Log.i("ffmpeg4android", "no licence file in the assets");
		}
	}

	public static boolean checkIfFileExistAndNotEmpty(String filePath) {
		File file = new File(filePath);
		return file.exists() && file.length() > 0;
	}

	public static void deleteFileUtil(String filePath) {
		new File(filePath).delete();
	}

	public static String[] utilConvertToComplex(String command) {
		return command.trim().split("\\s+");
	}

	/** The result that LoadJNI wrote last into the log; a run that wrote none failed. */
	public static String getReturnCodeFromLog(String logPath) {
		String status = STATUS + "Failed";
		try {
			List<String> lines = Files.readAllLines(new File(logPath).toPath(), StandardCharsets.ISO_8859_1);
			for (String line : lines) {
				if (line.startsWith(STATUS)) {
					status = line;
				}
			}
		} catch (IOException e) {
			Log.e("ffmpeg4android", "no log: " + logPath, e);
		}
		return status;
	}
}
