/*
 * Runs the whole app by hand on a real video. The video comes from -Dvideo and the speed label
 * from -Dspeed. External storage is set to target/sdcard and AsyncTasks run inline, so transcoding
 * ends within the click. The run opens the slow-motion screen with the video's real duration from
 * ffprobe, selects the speed by its label and presses OK. It then prints the toasts, opens the
 * next screen and prints each listed output with its length.
 */
package com.melralin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Starts the app from its launcher on the video that -Dvideo names and makes its slow-motion copy
 * at -Dspeed (1/2 .. 1/10), playing the user and the phone: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class SlowMotionRun {

	@Test
	public void run() throws Exception {
		// With no property the path is empty, which is not a file, so the run prints its usage and
		// returns without failing.
		File video = new File(System.getProperty("video", ""));
		String speed = System.getProperty("speed", "1/2");
		if (!video.isFile()) {
			System.out.println("Pass -Dvideo=<an existing video file> and, if you like, -Dspeed=1/2 .. 1/10");
			return;
		}
		File sdcard = new File("target/sdcard").getAbsoluteFile();
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		// Runs AsyncTask work on the calling thread, so transcoding finishes before idle()
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// ffprobe gives seconds, so 2.5 s becomes 2500 ms.
		CommandExecution screen = Phone.openSlowMotion(video, (int) (Phone.seconds(video, "v") * 1000));
		Spinner speeds = screen.findViewById(R.id.sp_slowvideo_speed);
		// A label that matches nothing leaves the spinner's default, and the printed line shows
		// the speed actually used.
		for (int i = 0; i < speeds.getCount(); i++) {
			if (speeds.getItemAtPosition(i).toString().equals(speed)) {
				speeds.setSelection(i);
			}
		}
		System.out.println("Speed: " + speeds.getSelectedItem());
		screen.findViewById(R.id.btnOK).performClick();
		// Runs the main-looper work the click posted, such as toasts and the start of the next
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		// The assignment fixes the type, so the cast fails if the screen started a different
		// activity.
		Open_Output_Files outputs = Phone.start(screen);
		System.out.println("Screen: " + outputs.getClass().getSimpleName());
		ListView list = outputs.findViewById(R.id.lv_outputs);
		for (int i = 0; i < list.getCount(); i++) {
			// List items are bare file names inside SlowMotionVideo.
			File output = new File(Environment.getExternalStorageDirectory(), "SlowMotionVideo/" + list.getItemAtPosition(i));
			System.out.println("Output: " + output + " (" + Phone.seconds(output, "v") + " s)");
		}
	}
}
