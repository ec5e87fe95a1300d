package com.melralin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Plays the phone's part for the tests and SlowMotionRun: the media store and the pickers that
 * answer with its Uris, the system that starts the activities the app asks for, and the video
 * player that reports a video prepared.
 */
public class Phone extends ContentProvider {

	/** Answers the picker that the activity started with a content Uri of the file. */
	static void pick(Activity activity, File file) {
		Robolectric.setupContentProvider(Phone.class, "phone");
		ShadowActivity shadow = shadowOf(activity);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://phone" + file.getAbsolutePath())));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one asked for, as the system does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** From the launcher: picks the video, taps Slow motion, and reports the video prepared. */
	static CommandExecution openSlowMotion(File video, int durationMs) throws ClassNotFoundException {
		EditVideo edit = Robolectric.setupActivity(EditVideo.class);
		edit.findViewById(R.id.btn_choosevideo).performClick();
		pick(edit, video);
		edit.findViewById(R.id.btn_slowmotion).performClick();
		CommandExecution screen = start(edit);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Glob.video_filepath), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(Glob.video_filepath);
			player.prepare();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		shadowOf(screen.video_view).getOnPreparedListener().onPrepared(player);
		return screen;
	}

	/** Runs ffmpeg or ffprobe and answers what it printed. */
	static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes()).trim();
		if (process.waitFor() != 0) {
			throw new IllegalStateException(out);
		}
		return out;
	}

	static double seconds(File video, String stream) throws Exception {
		return Double.parseDouble(run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", "stream=duration", "-of", "csv=p=0", video.getPath()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
		cursor.addRow(new Object[] {uri.getPath()});
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
