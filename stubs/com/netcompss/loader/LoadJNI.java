// Replacement for the ffmpeg4android library, which no registry serves: see README.md.
// It hands the work to the machine's ffmpeg program.
package com.netcompss.loader;

import android.content.Context;

import com.netcompss.ffmpeg4android.CommandValidationException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class LoadJNI {

	/** Runs the ffmpeg command and writes its output and its result to workFolder + "vk.log". */
	public void run(String[] command, String workFolder, Context context)
			throws CommandValidationException, IOException, InterruptedException {
		if (command == null || command.length == 0 || !command[0].equals("ffmpeg")) {
			throw new CommandValidationException("not an ffmpeg command");
		}
		File log = new File(workFolder, "vk.log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		process.getOutputStream().close();
		int exitCode = process.waitFor();
		try (Writer writer = new FileWriter(log, true)) {
			writer.write("\nTranscoding Status: " + (exitCode == 0 ? "Finished OK" : "Failed") + "\n");
		}
	}
}
