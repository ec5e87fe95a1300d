/*
 * Tests the screens end to end under Robolectric, with Phone playing the media store, the picker
 * and the system. The clips are made and measured with the machine's ffmpeg and ffprobe. open()
 * makes a 2 s clip but reports it as 60 s and lays the bar out with a 1000 px track, so each pixel
 * is 60 ms and each drag below can be traced exactly. transcode() presses OK and runs the work
 * inline, so the toasts and output files can be checked right after it. Glob state is reset before
 * each test.
 */
package com.melralin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlowMotionTest {

	/**
	 * The folder the screen copies the source into and where outputs and vk.log appear.
	 */
	private File folder;
	private File clip;

	@Before
	public void setUp() {
		// Glob holds static state, so it is cleared to make each test start as a fresh launch.
		Glob.video_filepath = null;
		Glob.video_name = null;
		Glob.position = 0;
		// Runs AsyncTask work synchronously, so transcoding ends inside transcode().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		folder = new File(Environment.getExternalStorageDirectory(), "SlowMotionVideo");
		clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
	}

	/** A 2 s clip made by ffmpeg, opened from the launcher as a 60 s video; its bar is 1000 px wide between the thumbs' insets. */
	private CommandExecution open(boolean withAudio) throws Exception {
		// A 64x48, 10 fps, 2 s test pattern. With audio, -shortest keeps the 2 s sine; without it,
		// -an drops audio, which failedRunPointsAtTheLog relies on.
		Phone.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=2",
				"-f", "lavfi", "-i", "sine=duration=2", withAudio ? "-shortest" : "-an", clip.getPath());
		// The reported 60000 ms, not the clip's real 2 s, sets the bar's range and the time
		// labels.
		CommandExecution screen = Phone.openSlowMotion(clip, 60000);
		// 1032 − 2 × 16 leaves a 1000 px track: x = 16 is 0 ms, x = 1016 is 60000 ms, 60 ms per
		// pixel.
		screen.videoSliceSeekBar.layout(0, 0, 1032, 40);
		return screen;
	}

	private static void drag(VideoSliceSeekBar bar, float fromX, float toX) {
		// DOWN picks the thumb nearest fromX, and MOVE sets that thumb from toX.
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 20, 0));
	}

	private CommandExecution transcode(CommandExecution screen) {
		// Idling after the click lets the posted toasts and activity starts run.
		screen.btnOK.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void startChoosesAVideoAndOpensSlowMotion() throws Exception {
		EditVideo edit = Robolectric.setupActivity(EditVideo.class);
		// Without a pick the screen shows a toast and starts nothing.
		edit.findViewById(R.id.btn_slowmotion).performClick();
		assertEquals("Choose a video first", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivity());

		CommandExecution screen = open(true);
		assertEquals(clip.getAbsolutePath(), Glob.video_filepath);
		assertEquals("clip.mp4", Glob.video_name);
		assertEquals(1, Glob.position);
		assertEquals(clip.getAbsolutePath(), shadowOf(screen.video_view).getVideoPath());
	}

	@Test
	public void screenCopiesTheVideoAndSpansItsDuration() throws Exception {
		CommandExecution screen = open(true);
		// Equal lengths show that the screen copied the source into SlowMotionVideo.
		assertEquals(clip.length(), new File(folder, "clip.mp4").length());
		Spinner speeds = screen.sp_slowvideo_speed;
		String[] items = new String[speeds.getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = speeds.getItemAtPosition(i).toString();
		}
		assertArrayEquals(new String[] {"1/2", "1/3", "1/4", "1/5", "1/6", "1/7", "1/8", "1/9", "1/10"}, items);
		assertEquals("00:00", screen.textViewLeft.getText().toString());
		// The right label spans the reported duration, 60000 ms.
		assertEquals("01:00", screen.textViewRight.getText().toString());
	}

	@Test
	public void timeFormatIsMinutesAndSeconds() {
		// 75500 ms gives 75 s, shown as 01:15 with the fraction dropped. false drops the zero
		// padding of the minutes, giving 1:05. Minutes are not wrapped into hours, so 3600000
		// gives 60:00.
		assertEquals("01:15", CommandExecution.getTimeForTrackFormat(75500, true));
		assertEquals("1:05", CommandExecution.getTimeForTrackFormat(65000, false));
		assertEquals("60:00", CommandExecution.getTimeForTrackFormat(3600000, true));
	}

	@Test
	public void sliceKeepsATenthOfTheClip() throws Exception {
		CommandExecution screen = open(true);
		VideoSliceSeekBar bar = screen.videoSliceSeekBar;
		// The left thumb goes from x = 16 toward 60000 but is held at 60000 − 6000 = 54000; the
		// gap is a tenth of 60000, which also appears in Glob.difference.
		drag(bar, 16, 1016);
		assertEquals(54000, bar.getLeftProgress());
		assertEquals("00:54", screen.textViewLeft.getText().toString());
		assertEquals(6000, Glob.difference);
		// A press at 1016 is nearer the right thumb (60000) than the left (54000). x = 0 maps to
		// -960, which is clamped to 54000 + 6000 = 60000.
		drag(bar, 1016, 0);
		assertEquals(60000, bar.getRightProgress());
	}

	@Test
	public void previewPlaysTheSliceAndStopsAtTheRightThumb() throws Exception {
		CommandExecution screen = open(true);
		VideoSliceSeekBar bar = screen.videoSliceSeekBar;
		// The right thumb moves to x = 616, which is 36000 ms.
		drag(bar, 1016, 616);
		screen.btnpauseplay.performClick();
		assertEquals(R.drawable.con_pause, shadowOf(screen.btnpauseplay.getBackground()).getCreatedFromResId());
		assertTrue(screen.video_view.isPlaying());
		// While the preview plays, the drag that would set 18000 leaves the left thumb at 0.
		drag(bar, 16, 316);
		assertEquals(0, bar.getLeftProgress());

		// Seeking to the right thumb's 36000 and letting 100 ms pass stops playback, after which x
		// = 316 sets 18000.
		screen.video_view.seekTo(36000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(screen.video_view.isPlaying());
		drag(bar, 16, 316);
		assertEquals(18000, bar.getLeftProgress());
	}

	@Test
	public void okMakesTheSlowMotionVideo() throws Exception {
		CommandExecution screen = open(true);
		screen.sp_slowvideo_speed.setSelection(1);
		// Speed index 1 is "1/3". x = 26 sets the start to 600 ms, so 2 s − 0.6 s = 1.4 s of real
		// clip, times 3, gives the 4.2 s checked below.
		drag(screen.videoSliceSeekBar, 16, 26);
		transcode(screen);
		assertEquals("Transcoding Status: Finished OK", ShadowToast.getTextOfLatestToast());
		File[] outputs = folder.listFiles((dir, name) -> name.matches("Slow\\d+output\\.mp4"));
		assertEquals(1, outputs.length);
		assertEquals(4.2, Phone.seconds(outputs[0], "v"), 0.3);
		assertEquals(4.2, Phone.seconds(outputs[0], "a"), 0.3);
		// LoadJNI writes ffmpeg's output and the status line to vk.log in this folder.
		assertTrue(new File(folder, "vk.log").length() > 0);
		Open_Output_Files opened = Phone.start(screen);
		assertEquals(outputs[0].getName(), ((ListView) opened.findViewById(R.id.lv_outputs)).getItemAtPosition(0));
	}

	@Test
	public void okWithoutTheCopiedVideoSaysNotFound() throws Exception {
		CommandExecution screen = open(true);
		// With the copy gone, OK reports it missing and ffmpeg never runs, so no vk.log is
		// written.
		new File(folder, "clip.mp4").delete();
		transcode(screen);
		assertEquals(folder + "/clip.mp4 not found", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(folder, "vk.log").exists());
	}

	@Test
	public void failedRunPointsAtTheLog() throws Exception {
		// The clip without an audio stream makes the run end with the Failed status.
		transcode(open(false));
		assertTrue(ShadowToast.showedToast("Transcoding Status: Failed"));
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Check: .*/vk\\.log for more information\\."));
	}

	@Test
	public void refusedCommandFailsValidation() throws Exception {
		CommandExecution screen = open(true);
		// With 8, the command handed to LoadJNI.run does not pass its check that the first word is
		// ffmpeg.
		Glob.position = 8;
		transcode(screen);
		assertEquals("Command Vaidation Failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outputsAreListedAndPlayed() throws Exception {
		folder.mkdirs();
		// "clip.mp4" does not end in "output.mp4", so only one row is listed.
		new File(folder, "Slow1output.mp4").createNewFile();
		new File(folder, "clip.mp4").createNewFile();
		Open_Output_Files outputs = Robolectric.setupActivity(Open_Output_Files.class);
		ListView list = outputs.findViewById(R.id.lv_outputs);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals(new File(folder, "Slow1output.mp4").getPath(), shadowOf((android.widget.VideoView) outputs.findViewById(R.id.vv_output)).getVideoPath());
	}

	@Test
	public void watermarkIsShownAndSaved() throws Exception {
		CommandExecution screen = open(true);
		File picture = new File(Environment.getExternalStorageDirectory(), "mark.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The screen saves the watermark to this path; deleting it first makes the check read a
		// freshly written file.
		File saved = new File("/sdcard/SlowMotionVideo/watermark.png");
		saved.delete();
		screen.findViewById(R.id.btn_addwatermark).performClick();
		Phone.pick(screen, picture);
		// The picked 20x10 bitmap ends up in the screen's static img_watermark.
		assertEquals(20, ((BitmapDrawable) CommandExecution.img_watermark.getDrawable()).getBitmap().getWidth());
		assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(picture.getAbsolutePath(), Glob.watermark_imagepath);
		byte[] magic = new byte[4];
		try (FileInputStream in = new FileInputStream(saved)) {
			assertEquals(4, in.read(magic));
		}
		// The PNG signature shows the saved file is a PNG.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, magic);
	}

	@Test
	public void backReturnsToTheLauncher() throws Exception {
		CommandExecution screen = open(true);
		// Back finishes the screen and starts the launcher again.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertTrue(Phone.start(screen) instanceof EditVideo);
	}
}
