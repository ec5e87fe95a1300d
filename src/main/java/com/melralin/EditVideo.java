/*
 * Lets the user pick a video from the media store, resolves the picked Uri to a file path, and
 * keeps that path and the file's name in Glob's static fields for the later screens. The Slow
 * motion button works only once a pick has succeeded. It then sets Glob.position and starts
 * CommandExecution. The order must be: choose button, picker result, then Slow motion.
 */
package com.melralin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/** The launcher: chooses a video and opens the slow-motion screen. */
public class EditVideo extends Activity {

	/**
	 * Request code that onActivityResult checks, so only the result of this picker is handled.
	 */
	static final int SELECT_VIDEO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_video);
		findViewById(R.id.btn_choosevideo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), SELECT_VIDEO);
			}
		});
		findViewById(R.id.btn_slowmotion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Glob fields are static, so a path picked earlier in the same process still
				// counts here.
				if (Glob.video_filepath == null) {
					Toast.makeText(EditVideo.this, "Choose a video first", Toast.LENGTH_SHORT).show();
					return;
				}
				// Glob.position is set before startActivity so the value is already in place when
				// the next screen is created.
				Glob.position = 1;
				startActivity(new Intent(EditVideo.this, CommandExecution.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or any other request, leaves the Glob fields as they were.
		if (requestCode != SELECT_VIDEO || resultCode != RESULT_OK) {
			return;
		}
		// Only the DATA column is asked for, so getString(0) reads the file path;
		// try-with-resources closes the cursor and skips a null one.
		try (Cursor cursor = getContentResolver().query(data.getData(), new String[] {MediaStore.Video.Media.DATA}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				Glob.video_filepath = cursor.getString(0);
				// For example "/sdcard/clip.mp4" gives the name "clip.mp4".
				Glob.video_name = new File(Glob.video_filepath).getName();
			}
		}
	}
}
