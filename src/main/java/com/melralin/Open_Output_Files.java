/*
 * Reads the SlowMotionVideo folder on external storage, keeps the names that end in "output.mp4",
 * sorts them and shows them in a list. Tapping a row plays that file in the screen's VideoView.
 */
package com.melralin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lists the slow-motion videos in SlowMotionVideo/ and plays the one tapped. */
public class Open_Output_Files extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.output_files);
		final File folder = new File(Environment.getExternalStorageDirectory(), "SlowMotionVideo");
		final List<String> names = new ArrayList<>();
		// list() returns null when the folder is missing or unreadable; the list then stays empty.
		String[] files = folder.list();
		if (files != null) {
			for (String name : files) {
				// "Slow1output.mp4" is kept, but the copied source "clip.mp4" is skipped.
				if (name.endsWith("output.mp4")) {
					names.add(name);
				}
			}
		}
		// This is a plain string sort, so "Slow10output.mp4" comes before "Slow2output.mp4".
		Collections.sort(names);
		final VideoView videoView = findViewById(R.id.vv_output);
		ListView list = findViewById(R.id.lv_outputs);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list the adapter shows, so the row and the file match.
				videoView.setVideoPath(new File(folder, names.get(position)).getPath());
				videoView.start();
			}
		});
	}
}
