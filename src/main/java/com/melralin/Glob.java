package com.melralin;

import android.graphics.Bitmap;

/** Values that the screens hand on to each other. */
public class Glob {
	public static String video_name;
	public static String video_filepath;
	public static int position;
	public static String slowvideo_speed;
	public static int videoheight;
	public static int videowidth;
	public static int difference;
	public static Bitmap bitmap;
	public static String watermark_imagepath;
}
