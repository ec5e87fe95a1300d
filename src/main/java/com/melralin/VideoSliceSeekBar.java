/*
 * Turns touches into a start and end value, leftProgress and rightProgress, on a 0..maxValue
 * scale. onTouchEvent maps the touch x to a value, moves whichever thumb is nearer on the press,
 * and clamps it so the thumbs stay at least progressMinDiff apart. Every change redraws the bar
 * and passes both values to the listener. onDraw maps the values back to pixels through toX, using
 * the same inset track as the touch mapping. videoPlayingProgress adds a red mark until
 * removeVideoStatusThumb hides it.
 */
package com.melralin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that choose a slice of a video, in milliseconds from 0 to the max value.
 * While a video plays, a mark shows its position.
 */
public class VideoSliceSeekBar extends View {

	public interface SeekBarChangeListener {
		void SeekBarValueChanged(int leftThumb, int rightThumb);
	}

	/**
	 * Both the inset at each end of the track and the thumb radius, so thumbs at 0 and at max are
	 * fully visible.
	 */
	private static final int THUMB_RADIUS = 16;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private SeekBarChangeListener listener;
	private int maxValue = 100;
	private int leftProgress;
	private int rightProgress = 100;
	private int progressMinDiff;
	private boolean sliceBlocked;
	/**
	 * -1 means no playback mark is drawn.
	 */
	private int videoProgress = -1;
	private boolean draggingLeft;

	public VideoSliceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Values already set are not clamped to the new maximum.
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public int getLeftProgress() {
		return leftProgress;
	}

	/**
	 * Nothing is clamped here; only onTouchEvent keeps the range and gap. The listener is called
	 * for calls from code too.
	 */
	public void setLeftProgress(int progress) {
		leftProgress = progress;
		changed();
	}

	public int getRightProgress() {
		return rightProgress;
	}

	public void setRightProgress(int progress) {
		rightProgress = progress;
		changed();
	}

	public void setProgressMinDiff(int diff) {
		progressMinDiff = diff;
	}

	public void setSliceBlocked(boolean blocked) {
		sliceBlocked = blocked;
	}

	public void videoPlayingProgress(int progress) {
		videoProgress = progress;
		invalidate();
	}

	public void removeVideoStatusThumb() {
		videoProgress = -1;
		invalidate();
	}

	private void changed() {
		invalidate();
		if (listener != null) {
			listener.SeekBarValueChanged(leftProgress, rightProgress);
		}
	}

	/** The width between the thumbs' insets, over which 0..max is spread. */
	private float trackWidth() {
		// Kept at least 1 so the division in onTouchEvent and toX never divides by zero before
		// layout. A width of 1032 gives 1000.
		return Math.max(getWidth() - 2f * THUMB_RADIUS, 1);
	}

	private float toX(int value) {
		// Width 1032 and max 60000: value 30000 gives 16 + 1000 × 30000 / 60000 = 516.
		return THUMB_RADIUS + trackWidth() * value / Math.max(maxValue, 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A blocked bar returns false, so it does not take this gesture.
		if (sliceBlocked) {
			return false;
		}
		// The inverse of toX. x = 1016 on a 1000 px track with max 60000 gives 60000. x = 0 gives
		// -960, which the clamps below pull back into range.
		int value = Math.round((event.getX() - THUMB_RADIUS) * maxValue / trackWidth());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The thumb is chosen only on the press and kept for the moves that follow. A tie in
			// distance goes to the right thumb.
			draggingLeft = Math.abs(value - leftProgress) < Math.abs(value - rightProgress);
		}
		if (draggingLeft) {
			// Keeps left in 0..right − minDiff. With right at 60000 and minDiff 6000, a drag to
			// 60000 stops at 54000.
			setLeftProgress(Math.max(0, Math.min(value, rightProgress - progressMinDiff)));
		} else {
			// Keeps right in left + minDiff..max.
			setRightProgress(Math.min(maxValue, Math.max(value, leftProgress + progressMinDiff)));
		}
		// Returning true takes the gesture, so the MOVE events that follow reach this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(6);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(toX(0), y, toX(maxValue), y, paint);
		paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
		canvas.drawLine(toX(leftProgress), y, toX(rightProgress), y, paint);
		canvas.drawCircle(toX(leftProgress), y, THUMB_RADIUS, paint);
		canvas.drawCircle(toX(rightProgress), y, THUMB_RADIUS, paint);
		// The mark is drawn only while a playback position is set.
		if (videoProgress >= 0) {
			paint.setColor(Color.RED);
			canvas.drawLine(toX(videoProgress), 0, toX(videoProgress), getHeight(), paint);
		}
	}
}
