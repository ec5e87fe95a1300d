// Replacement for the ffmpeg4android library, which no registry serves: see README.md.
package com.netcompss.ffmpeg4android;

/** Thrown for a command that is not an ffmpeg command. */
public class CommandValidationException extends Exception {
	public CommandValidationException(String message) {
		super(message);
	}
}
