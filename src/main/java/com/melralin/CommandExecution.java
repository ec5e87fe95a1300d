/*
 * Lets the user cut a slice of a chosen video, slow it down by a factor picked from a spinner, and
 * write the result into a SlowMotionVideo folder on external storage through the ffmpeg JNI
 * loader. onCreate copies the source video into that folder, wires the slice seek bar and play
 * button once the VideoView is prepared, and hands the slice bounds to Glob and the seek bar.
 * Pressing OK runs TranscodingBackground, which builds the ffmpeg command from the thumbs,
 * Glob.difference and the spinner value, runs it under a wake lock, then opens Open_Output_Files.
 * StateObserver polls playback every 50 ms so preview stops at the right thumb.
 */
package com.melralin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

public class CommandExecution extends Activity{

	public static final int SELECT_PICTURE = 0;
	String demoVideoFolder = null;
	/**
	 * Points at the copy made by copyFileToFolder in onCreate, not the original file; btnOK
	 * transcodes only when this copy exists and is non-empty.
	 */
	String demoVideoPath = null;
	/**
	 * Log written by the ffmpeg run; onPostExecute reads the return code from it and it is deleted
	 * before each run.
	 */
	String vkLogPath = null;
	String workFolder = null;
	Button btn_addwatermark;
	VideoSliceSeekBar videoSliceSeekBar;
	VideoView video_view;
	TextView textViewLeft;
	TextView textViewRight;
	ImageButton btnOK;
	Bitmap bitmap,watermark;
	Uri ImageUri,FileUri;
	String imagepath;
	Spinner sp_slowvideo_speed;
	public String[] complexCommand;
	public int counter=0;
	LinearLayout lv_height_width;
	ViewGroup inclusionViewGroup;
	String commandTemplate,commandString;
	Dialog dia;
	/**
	 * Set only when LoadJNI rejects the command, so onPostExecute reports that instead of parsing
	 * the log.
	 */
	private boolean commandValidationFailedFlag = false;
	
	// progress dialog
	ProgressDialog progressDialog;
	ImageButton btnpauseplay;
	/**
	 * 0 means the play icon is shown and 1 the pause icon; StateObserver resets it to 0 when the
	 * slice ends.
	 */
	int playState = 0;
	
	private StateObserver videoStateObserver = new StateObserver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The folder must exist before the video copy below and before ffmpeg writes its output
		// there.
		File folder=new File(Environment.getExternalStorageDirectory()+"/SlowMotionVideo");
		if(!folder.exists()){
	    	folder.mkdir();
	    }
		demoVideoFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SlowMotionVideo/";
		demoVideoPath = demoVideoFolder + Glob.video_name;
		workFolder = getApplicationContext().getFilesDir().getAbsolutePath() + "/";
		vkLogPath = workFolder + "vk.log";
		GeneralUtils.copyFileToFolder(Glob.video_filepath, demoVideoFolder);
		GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
		 // Only position 1 sets a content view here; every findViewById call below looks up views
		 // in the layout set by this case.
		 switch (Glob.position) {
		
		 case 1:

				setContentView(R.layout.slow_video_video_ce);
				sp_slowvideo_speed = findViewById(R.id.sp_slowvideo_speed);
				
				ArrayAdapter<CharSequence> speedAdapter = ArrayAdapter.createFromResource(this, R.array.slow_videospeed, android.R.layout.simple_spinner_item); 
				 
				speedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
				sp_slowvideo_speed.setAdapter(speedAdapter);
				sp_slowvideo_speed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position , long id) {

						// Stored in Glob so other screens can read the choice; doInBackground
						// reads the spinner again directly.
						String slowvideo_speed = sp_slowvideo_speed.getSelectedItem().toString(); 
						Glob.slowvideo_speed=slowvideo_speed;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}

				});
				
			break; 
			 
		 } 
		videoSliceSeekBar = findViewById(R.id.seek_bar);
		video_view=findViewById(R.id.finalvideo);
		textViewLeft=findViewById(R.id.tvminduration);
		textViewRight=findViewById(R.id.tvmaxduration);
		btnpauseplay= findViewById(R.id.btnpuaseplay);
		btnOK = findViewById(R.id.btnOK);
		btn_addwatermark = findViewById(R.id.btn_addwatermark);
		img_watermark = findViewById(R.id.img_watermark);
		btn_addwatermark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PICTURE);
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (GeneralUtils.checkIfFileExistAndNotEmpty(demoVideoPath)) {
					TranscodingBackground trans = new TranscodingBackground(CommandExecution.this);
					trans.execute();
				}else{
					Toast.makeText(getApplicationContext(), demoVideoPath + " not found", Toast.LENGTH_LONG).show();
				}			}
		});
		video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			 @Override
			 public void onPrepared(MediaPlayer mp) {
				 
				 // The seek bar listener is wired here rather than in onCreate because the slice
				 // range needs the duration, which is only known once the player is prepared.
				 Glob.videoheight=mp.getVideoHeight();
				 Glob.videowidth=mp.getVideoWidth();
				 
							
			 videoSliceSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
					@Override
					public void SeekBarValueChanged(int leftThumb, int rightThumb) {
					    
						
						int diff=rightThumb-leftThumb;
						// Slice length in milliseconds; it becomes the -t value of the ffmpeg
						// command.
						Glob.difference=diff;
						textViewLeft.setText(getTimeForTrackFormat(leftThumb, true));
						
						
						textViewRight.setText(getTimeForTrackFormat(rightThumb, true));
					}
				});
			// set progress bar values
			videoSliceSeekBar.setMaxValue(mp.getDuration());
			videoSliceSeekBar.setLeftProgress(0);
			videoSliceSeekBar.setRightProgress(mp.getDuration());
			// The slice can be no shorter than a tenth of the clip, e.g. a 30000 ms video gives a
			// 3000 ms minimum.
			videoSliceSeekBar.setProgressMinDiff(mp.getDuration() / 10);
			 btnpauseplay.setOnClickListener(new View.OnClickListener() {
		    	 @Override
		    	public void onClick(View v) {
						
		    		 // Both branches call performVideoViewClick, which decides by isPlaying
		    		 // whether to pause or start.
		    		 if(playState == 0)
		    		 {
		    			 btnpauseplay.setBackgroundResource(R.drawable.con_pause);
		    			 playState = 1;
		    			 performVideoViewClick();
		    		 }
		    		 else
		    		 {
		    			 playState = 0;
		    			 btnpauseplay.setBackgroundResource(R.drawable.con_play);
		    			 performVideoViewClick();       				
		    		 }
					}	 
		     });

			 }
		});
				
			
	    
	    // Setting the path starts preparation, which later triggers onPrepared above.
	    video_view.setVideoPath(Glob.video_filepath);
	}
	/**
	 * Playback always restarts from the left thumb instead of resuming; while playing, the slice
	 * is locked so the thumbs cannot move, and the observer drives the progress marker.
	 */
	private void performVideoViewClick() {
		if(video_view.isPlaying()){
			video_view.pause();
			videoSliceSeekBar.setSliceBlocked(false);
			videoSliceSeekBar.removeVideoStatusThumb();
		} else {
			
			video_view.seekTo(videoSliceSeekBar.getLeftProgress());
			video_view.start();
			videoSliceSeekBar.setSliceBlocked(true);
			videoSliceSeekBar.videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
			videoStateObserver.startVideoProgressObserving();
		}
	}
	
	/**
	 * Formats milliseconds as mm:ss, e.g. 75500 gives min 1 and sec 15, so "01:15"; minutes are
	 * not capped at 59, so 3600000 gives "60:00".
	 */
	public static String getTimeForTrackFormat(int timeInMills, boolean display2DigitsInMinsSection) {
		int min = timeInMills / (1000*60);
		int sec = (timeInMills - min * 60 * 1000) / 1000;
		String time = "";
		time += (display2DigitsInMinsSection && min < 10) ? "0" : "";
		time += min + ":";
		time += sec < 10 ? ("0" + sec) : sec;
		return time;
	}
	
	/**
	 * Static so the watermark view can be reached from outside this activity instance.
	 */
	public static ImageView img_watermark;
	public static RelativeLayout rlVideo;
	/**
	 * Handles the gallery pick started by btn_addwatermark: it decodes a downsampled bitmap, shows
	 * it and saves it as the watermark PNG.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_PICTURE:
					try {
					
		        	ImageUri = data.getData();
		        	
		        	BitmapFactory.Options options= new BitmapFactory.Options();
		        	// The first decode reads only the image size so a sample size can be chosen
		        	// before allocating the full bitmap.
		        	options.inJustDecodeBounds = true;
		        	try {
						
					BitmapFactory.decodeFile(getRealPathFromURI(ImageUri), options);
		        	Display display = getWindowManager().getDefaultDisplay();
		        	int width = display.getWidth(); 
		        	// Both operands are ints, so the division truncates before rounding, e.g. a
		        	// 3000 px wide image on a 1080 px display gives 2, halving each side.
		        	options.inSampleSize = Math.round(options.outWidth / width );
		        	
		        	if(options.inSampleSize <= 1)
		        	  options.inSampleSize = 1;
		             
		        	options.inJustDecodeBounds = false;
		        	// The second decode uses the content stream rather than the file path, with
		        	// the computed inSampleSize.
		        	try (InputStream stream = getContentResolver().openInputStream(ImageUri)) {
		        	Glob.bitmap = BitmapFactory.decodeStream(stream, null, options);
		        	}
		        	BitmapDrawable bd = new BitmapDrawable(Glob.bitmap);
		        	img_watermark.setImageDrawable(bd);
		        	// The drawing cache is what saveImg reads the bitmap from, so it must be
		        	// enabled before that call.
		        	img_watermark.setDrawingCacheEnabled(true);
		        	saveImg();
		        	
		        	} catch (FileNotFoundException e) {
						
		        	e.printStackTrace();
		        	
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
                    default:
                    Log.w("ActivityHome", "got strange request code from activity: "
                    + requestCode);
            }
        }
		
	}
	
	/**
	 * Writes the watermark view's current drawing cache to watermark.png in the output folder,
	 * replacing any earlier file, then disables the cache.
	 */
	private void saveImg() {
		Bitmap bitmap = img_watermark.getDrawingCache();
	    File myDir=new File("/sdcard/SlowMotionVideo/"); 
	    myDir.mkdirs();
	    File file = new File(myDir, "watermark" + ".png"); 
	    Toast.makeText(getApplicationContext(), "Saved Successfully", Toast.LENGTH_SHORT).show();
	    if (file.exists()) file.delete();     
	    try {      
	        if (!file.exists()) 
	        {
	        	 file.createNewFile();    
	        }	  
	       
	        try (FileOutputStream ostream = new FileOutputStream(file)) {
	        // PNG is lossless, so the quality argument is ignored by compress.
	        bitmap.compress(Bitmap.CompressFormat.PNG, 10, ostream);         
	        }
	        img_watermark.setDrawingCacheEnabled(false);
	       
            }
	    catch (Exception e) {           
	        e.printStackTrace();          
	        }   
	    
	    // The media scanner broadcast makes the new PNG visible to gallery apps.
	    Intent mediaScanIntent = new Intent(
	            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(file);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	    
	}

	/**
	 * Looks up the file path in the MediaStore DATA column and also stores it in
	 * Glob.watermark_imagepath; if the column is absent it returns the literal string "null".
	 */
	private String getRealPathFromURI(Uri contentURI) {
	    Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);    
	    cursor.moveToFirst();
	    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	    System.out.println("idx = "+idx);
	    if (idx == -1) {
	    	cursor.close();
	    	return "null";
	    }
	    Glob.watermark_imagepath=cursor.getString(idx);
	    cursor.close();
	    return Glob.watermark_imagepath;
	}
	
	
	/**
	 * Runs one ffmpeg job off the UI thread; it reads the seek bar, spinner and Glob fields, which
	 * must be set before execute.
	 */
	public class TranscodingBackground extends AsyncTask<String, Integer, Integer> {

		Activity act;
		public TranscodingBackground(Activity act) {
			this.act = act;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(act);
			progressDialog.setMessage("Processing Video Wait For A Minute...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// Reset per run so a failure from an earlier run is not reported again.
			commandValidationFailedFlag = false;
		}
		
		@Override
		protected Integer doInBackground(String... paths) {
			Log.i("ffmpeg4android", "doInBackground started...");
			// Deleting the old log first means the return code read in onPostExecute comes from
			// this run.
			GeneralUtils.deleteFileUtil(workFolder + "/vk.log");

			// setting wake lock so it will be transcoding if screen is turned off.
			PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
			Log.d("ffmpeg4android", "Acquire wake lock");
			// A partial wake lock keeps the CPU running if the screen turns off during
			// transcoding.
			wakeLock.acquire();
			 
				 
			if (Glob.position == 1){//slow motion video
				
				
				 String slowvideo_speed = sp_slowvideo_speed.getSelectedItem().toString(); 
				
				 // The current time makes each output file name unique, e.g.
				 // Slow<millis>output.mp4.
				 String inputname=System.currentTimeMillis()+"";		
					String Videoname="Slow"+inputname;
				 // setpts=PTS*2 doubles every video timestamp, so the clip plays at half speed.
				 // atempo=0.5 halves the audio tempo. The timestamped file name gives each run its
				 // own output, and -y lets ffmpeg overwrite without prompting. -ss and -t cut the
				 // slice between the thumbs, in seconds.
				 String[] complexCommand = {"ffmpeg", "-y", "-ss", videoSliceSeekBar.getLeftProgress() / 1000.0 + "", "-t", Glob.difference / 1000.0 + "", "-i",demoVideoPath,"-strict","experimental", "-filter_complex","[0:v]setpts=PTS*2[v];[0:a]atempo=0.5[a]","-map","[v]","-map","[a]","-b","2097k","-r","60","-vcodec","mpeg4",Environment.getExternalStorageDirectory().getPath()+"/SlowMotionVideo/"+Videoname+"output"+".mp4" };																			
				// Arrays.toString gives "[ffmpeg, -y, ...]"; removing the brackets and commas
				// leaves a space-separated command for utilConvertToComplex.
				commandString = Arrays.toString(complexCommand);
				commandString = commandString.substring(1, commandString.length() - 1).replaceAll(",", "");
				// apply the selected slow-down factor to the video timestamps
				if (slowvideo_speed.equals("1/3")) {
					commandString= commandString.replace("PTS*2", "PTS*3");
					
				}
				 else if(slowvideo_speed.equals("1/4")) {
					commandString= commandString.replace("PTS*2", "PTS*4");
					
				}
				 else if(slowvideo_speed.equals("1/5")) {
					commandString= commandString.replace("PTS*2", "PTS*5");
					
				}
				 else if(slowvideo_speed.equals("1/6")) {
					commandString= commandString.replace("PTS*2", "PTS*6");
					
				}
				 else if(slowvideo_speed.equals("1/7")) {
					 commandString= commandString.replace("PTS*2", "PTS*7");
					
				}
				 else if(slowvideo_speed.equals("1/8")) {
					 commandString= commandString.replace("PTS*2", "PTS*8");
					
				}
				 else if(slowvideo_speed.equals("1/9")) {
					 commandString= commandString.replace("PTS*2", "PTS*9");
					
				}
				 else if(slowvideo_speed.equals("1/10")) {
					 commandString= commandString.replace("PTS*2", "PTS*10");
					
				}
				// atempo takes no tempo below 0.5, so the audio is slowed to 1/N in steps of 0.5 and a last
				// p/N, e.g. 1/3 is atempo=0.5,atempo=2/3
				int n = Integer.parseInt(slowvideo_speed.substring(2)), p = 2;
				String atempo = "atempo=0.5";
				for (; p * 2 <= n; p *= 2) atempo += ",atempo=0.5";
				// This runs after the comma stripping above, so the commas joining the atempo
				// chain survive into the command.
				commandString = commandString.replace("atempo=0.5", atempo + ",atempo=" + p + "/" + n);
			}
			
				LoadJNI vk = new LoadJNI();
				try {
					// Positions 8 to 10 pass the complexCommand field as is; all others pass the
					// string built above.
					if(Glob.position == 8 || Glob.position == 9 || Glob.position == 10)
					{
						vk.run(complexCommand, workFolder, getApplicationContext());
					}
					else
					{
						vk.run(GeneralUtils.utilConvertToComplex(commandString), workFolder, getApplicationContext());
					}

					// Copies the log next to the output so it can be read from external storage.
					GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);

				} catch (CommandValidationException e) {
					Log.e("ffmpeg4android", "vk run exeption.", e);
					commandValidationFailedFlag = true;

				} catch (Throwable e) {
					Log.e("ffmpeg4android", "vk run exeption.", e);
				}
				finally {
					// Releasing in finally keeps the wake lock from outliving the job when ffmpeg
					// throws.
					if (wakeLock.isHeld()) 
						wakeLock.release();
					else{
						Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
					}
				}
				Log.i("ffmpeg4android", "doInBackground finished");
				return 0;


		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
	

		@Override
		protected void onCancelled() {
			Log.i("ffmpeg4android", "onCancelled");
			progressDialog.show();
			super.onCancelled();
		}
		
		
		@Override
		protected void onPostExecute(Integer result) {
			Log.i("ffmpeg4android", "onPostExecute");
			progressDialog.show();
			super.onPostExecute(result);

			final String status;
			if (commandValidationFailedFlag) {
				status = "Command Vaidation Failed";
			} else {
				// Any other outcome is read from the log's return code.
				status = GeneralUtils.getReturnCodeFromLog(vkLogPath);
			}

			// Shows the status, closes the dialog and opens the output list;
			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing Open_Output_Files instance in the back
			// stack.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(CommandExecution.this, status, Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
					Intent i = new Intent(CommandExecution.this,Open_Output_Files.class);
					
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					
					// Only this exact status text adds the hint pointing at the log file.
					if (status.equals("Transcoding Status: Failed")) { 
						Toast.makeText(CommandExecution.this, "Check: " + vkLogPath + " for more information.", Toast.LENGTH_LONG).show();
					}
					
				}
			});

		}
	 
		
	}
	
	/**
	 * Polls playback on the main thread to move the seek bar marker and to stop playback at the
	 * right thumb.
	 */
	private class StateObserver extends Handler {
		private boolean alreadyStarted = false;
		private Runnable observerWork = new Runnable() {
			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};
	
		private void startVideoProgressObserving() {
			// The flag keeps repeated starts from queuing more than one message chain at a time.
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Cleared first so the delayed observerWork can post the next message through
			// startVideoProgressObserving.
			alreadyStarted = false;
			videoSliceSeekBar.videoPlayingProgress(video_view.getCurrentPosition());
			// Keeps polling every 50 ms until playback stops or passes the right thumb, then
			// pauses, unlocks the slice and shows the play icon.
			if (video_view.isPlaying() && video_view.getCurrentPosition() < videoSliceSeekBar.getRightProgress()) {
				postDelayed(observerWork, 50);
			} else {
				if (video_view.isPlaying()) {
					video_view.pause();
				}
				videoSliceSeekBar.setSliceBlocked(false);
				videoSliceSeekBar.removeVideoStatusThumb();
				playState = 0;
				btnpauseplay.setBackgroundResource(R.drawable.con_play);
			}
		}		
	}
	
	
	
	/**
	 * Goes back to EditVideo by starting it anew rather than popping the back stack.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		Intent i = new Intent(getApplicationContext(),EditVideo.class);
		finish();
		startActivity(i);

	}
}
