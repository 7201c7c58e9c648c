/*
 * Plays one video in a VideoView laid over the activity's content, behind the play, pause and seek
 * calls of SoundObjectBase. LoadFile or LoadFile_URL records the source and posts the view's
 * creation to the UI thread. Once the player is prepared, the view's listener stores the video
 * size, lays the view out through AutoResize and starts playback if Play already came. play_flag
 * and prepear_flag let Play and preparation arrive in either order, and whichever comes second
 * starts the video. Completion or a touch ends a non-looping video through PlayFinish, which stops
 * it and removes the view with Term.
 */
package jp.daldabex.sound;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.daldabex.DebugLog;
import jp.daldabex.MainFragment;
import jp.daldabex.ViewData;

public class VideoViewManager extends SoundObjectBase{
	
	/**
	 * The activity whose UI thread builds and removes the view, and whose content area holds it.
	 */
	private Activity parent_context;
	
    /**
     * Null means the source is file_uri, as set by LoadFile_URL.
     */
    private String file_path;
    private Uri file_uri;
    private boolean view_auto_resize = true;
    /**
     * Layout rule used by AutoResize; SetVideoLayout switches it to Manual.
     */
    private Movie_Resize_Type type = Movie_Resize_Type.FitAuto;
    private boolean movie;
    /**
     * Rectangle from SetVideoLayout: Manual uses all of it, VideoSize only the position.
     */
    private int pos_x;
    private int pos_y;
    private int width;
    private int height;
	
	public VideoViewManager(Activity context){
		videoView = null;
		empty = true;
		
		parent_context = context;
		play_flag = false;
		prepear_flag = false;
	}
	
	/**
	 * VideoView that also carries its ViewData and the video's pixel size, which are filled in by
	 * the prepared listener.
	 */
	protected class MyVideoView extends VideoView{
		
		public MyVideoView(Context context) {
			super(context);
		}

		public ViewData myData;
		
		public int video_width;
		public int video_height;
				
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}
	};
	
	private MyVideoView videoView = null;
	
	/**
	 * Set by Play or Resume and cleared by Pause or Stop; if it is set before preparation, the
	 * prepared listener starts the video.
	 */
	private boolean play_flag = false;
	/**
	 * Cleared by each load and set by the prepared listener; Play starts the video itself only
	 * when this is set.
	 */
	private boolean prepear_flag = false;
	
	/**
	 * Called on completion and on any touch. With looping on it does nothing; otherwise it stops
	 * and drops the view, so a later Play needs a new load.
	 */
	protected void PlayFinish(){
		
		DebugLog.v("Movie", "onCompletion");
		
		if (!loop_play){
			Stop();
			Term();
		}
		
	}
	
	@Override
	public void Term(){
		if (videoView != null){
			// View fields are changed only on the UI thread. empty is set at once, before the
			// runnable runs. The view is taken off the screen with the reference.
			parent_context.runOnUiThread(new Runnable(){
				public void run(){
					parent_context.unregisterForContextMenu(videoView);
					if (videoView.getParent() != null)
						((ViewGroup)videoView.getParent()).removeView(videoView);
					videoView = null;
				}
			});
		}
		empty = true;
	}
	
	/**
	 * All view work runs on the UI thread, so videoView can still be null just after a load
	 * returns; the other methods check for that.
	 */
	protected void InitVideoView(){
		parent_context.runOnUiThread(new Runnable(){
			public void run(){
				videoView = new MyVideoView(parent_context);
				
				videoView.setVisibility(View.INVISIBLE);
				
				videoView.myData = new ViewData();
				videoView.myData.mView = videoView;
									
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mediaPlayer) {
						videoView.video_width = mediaPlayer.getVideoWidth();
						videoView.video_height = mediaPlayer.getVideoHeight();
						
						AutoResize();
						
						prepear_flag = true;
						
						
						if (play_flag){
							videoView.start();
							
						}
						
					}
				});
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer view) {
						// A looping video starts again from its beginning.
						if (loop_play)
							videoView.start();
						PlayFinish();
					}
				});
				// Any touch ends a non-looping video; returning false leaves the event to other
				// handlers.
				videoView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						PlayFinish();
						return false;
					}
				});
				// A translucent surface drawn on top of the window lets the video show over the
				// rest of the content.
				videoView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
				videoView.setZOrderOnTop(true);
				videoView.setZOrderMediaOverlay(true);
				
				if (file_path == null)
					videoView.setVideoURI(file_uri);
				else
					videoView.setVideoPath(file_path);
				
				parent_context.addContentView(videoView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}
	
	/**
	 * Does nothing without a view or with auto resize off. The fit modes divide by the stored
	 * video size, so they depend on the prepared listener having run first.
	 */
	protected void AutoResize(){
	    if(videoView == null) return;
		
	    if (!view_auto_resize) return;

	    Display display = ((WindowManager)parent_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    
	    switch (type){
	    case Manual:
	    	// ViewData.SetLayout takes a width and a height, not the right and bottom edges.
	    	videoView.myData.SetLayout(pos_x, pos_y, width, height);
	    	
	    	break;
	    
	    case VideoSize:
	    	videoView.myData.SetLayout(pos_x, pos_y, videoView.video_width, videoView.video_height);
	    	
	    	break;
		
	    case FullScreen:
			videoView.myData.SetLayout(0, 0, size.x, size.y);
	    	
	    	break;
		
	    // Example: on a 1080x1920 screen a 640x360 video scales by 1.6875, giving a height of 607
	    // and a top of (1920-607)*0.5 = 656.
	    case FitWidth:
			float video_aspect_x = (float)size.x / videoView.video_width;
			int video_height = (int) (videoView.video_height * video_aspect_x);
			int video_top = (int) ((size.y - video_height) * 0.5f);
			videoView.myData.SetLayout(0, video_top, size.x, video_height);
	    	
	    	break;
		
	    case FitHeight:
			float video_aspect_y = (float)size.y / videoView.video_height;
			int video_width = (int) (videoView.video_width * video_aspect_y);
			int video_left = (int) ((size.x - video_width) * 0.5f);
			videoView.myData.SetLayout(video_left, 0, video_width, size.y);
	    	
	    	break;
	    
	    // The smaller of the two scales is chosen so the whole video fits. With a 1080x1920 screen
	    // and a 640x360 video, 1.6875 < 5.33, so the width-fitting branch runs.
	    case FitAuto:
	    	float video_aspect_x_ = (float)size.x / videoView.video_width;
			float video_aspect_y_ = (float)size.y / videoView.video_height;
			
			if (video_aspect_x_ < video_aspect_y_){
				float video_aspect_x__ = (float)size.x / videoView.video_width;
				int video_height_ = (int) (videoView.video_height * video_aspect_x__);
				int video_top_ = (int) ((size.y - video_height_) * 0.5f);
				videoView.myData.SetLayout(0, video_top_, size.x, video_height_);
				
			}else{
				int video_width_ = (int) (videoView.video_width * video_aspect_y_);
				int video_left_ = (int) ((size.x - video_width_) * 0.5f);
				videoView.myData.SetLayout(video_left_, 0, video_width_, size.y);
			}
			
			break;
	    }
	}
	
	/**
	 * Returns false for a load that is not a video. The path is first tried as a plain file by
	 * opening and closing a stream; only if that fails is it looked up among the assets.
	 */
	@Override
	public boolean LoadFile(String path, boolean video){
		if (!video)
			return false;
		
		DebugLog.v("VideoView", "Path:" + path + ":video:" + video);
		
		prepear_flag = false;


		file_path = path;

		int resourceFlag = 0;
		try{
			InputStream myInputStream = new FileInputStream(path);
			myInputStream.close();
		} catch (Exception ex){
			ex.printStackTrace();
			resourceFlag  = 1;
		}
		
		// The file could not be opened directly; check for it among the bundled assets
		if (resourceFlag == 1){
			String newPath;
			
			// A path that starts with LocalDocuments_Path has that prefix swapped for "Data", so
			// LocalDocuments_Path + "/a.mp4" becomes "Data/a.mp4"; any other path is looked up
			// unchanged.
			if (path.indexOf(MainFragment.LocalDocuments_Path) == 0){
				newPath = "Data" + path.substring(MainFragment.LocalDocuments_Path.length());
			}else{
				newPath = path;
			}
			
			try{
				DebugLog.v("MeditPlayer", "PathChange:" + newPath);
				AssetFileDescriptor file = parent_context.getAssets().openFd(newPath);
				file.close ();
				file_path = path;
			} catch (IOException e) {e.printStackTrace();
				// Neither a file nor an asset could be opened, so no view is built and empty is
				// left as it was.
				return false;
			}
		}
		
		movie = video;
		if (movie){
			InitVideoView();
		}
		
		empty = false;
		
		return true;
	}
	
	/**
	 * The string is parsed into a Uri without any check; a bad address only shows up when the view
	 * tries to open it.
	 */
	@Override
	public boolean LoadFile_URL(String path, boolean video) {
		if (!video)
			return false;
		
		file_path = null;
		file_uri = Uri.parse(path);
		
		prepear_flag = false;
		
		movie = video;
		if (movie){
			InitVideoView();
		}
		
		empty = false;
		
		return true;
	}
	
	/**
	 * A Play call while already playing is ignored, its loop value included. Before preparation
	 * only the flags are set; after it, the video is laid out and restarts from position 0.
	 */
	@Override
	public void Play(boolean loop){
		if (play_flag)
			return;
		
		loop_play = loop;
		
		play_flag = true;
		
		if (prepear_flag && videoView != null){
			AutoResize();
			
			videoView.seekTo(0);
			videoView.start();
		}
	}
	
	/**
	 * Only changes play_flag when a view exists, so Pause before the view is built leaves the play
	 * request in place.
	 */
	@Override
	public void Pause(){
		if (play_flag)
			if (videoView != null){
				videoView.pause();
				play_flag = false;
			}
	}
	@Override
	public void Resume(){
		if (!play_flag)
			if (videoView != null){
				videoView.start();
				play_flag = true;
			}
	}
	@Override
	public void Stop(){
		if (!play_flag)
			return;
		
		// Play may have come before the UI thread made the view, or Term may have dropped it.
		if (videoView != null)
			videoView.stopPlayback();
		
		play_flag = false;
	}
	
	@Override
	public void Seek(float seconds){
		if (videoView == null) return;
		videoView.seekTo((int) (seconds * 1000.0f));
	}
	
	@Override
	public void SetVolume(float volume){
	}
	
	
	
	/**
	 * Stores the rectangle and switches to Manual so later AutoResize calls keep it. The view's
	 * layout call takes right and bottom edges, hence the sums.
	 */
	@Override
	public void SetVideoLayout(int pos_x, int pos_y, int width, int height){
		this.pos_x = pos_x;
		this.pos_y = pos_y;
		this.width = width;
		this.height = height;
		
		type = Movie_Resize_Type.Manual;
		
		if(videoView == null){
			return;
		}
		videoView.layout(pos_x, pos_y, pos_x + width, pos_y + height);
	}
	
	@Override
	public void SetEnableAutoResize(boolean enable){
		view_auto_resize = enable;
	}
	
	@Override
	public void SetAutoResizeType(Movie_Resize_Type type){
	    this.type = type;
	}
	
	
	
	/**
	 * Returns 0 without a view; otherwise the VideoView's duration in milliseconds.
	 */
	@Override
	public int  GetLength()
	{
		if (videoView==null) return 0;
		return videoView.getDuration();
	}

	@Override
	public int  GetPosition()
	{
		if (videoView==null) return 0;
		return videoView.getCurrentPosition();
	}

	/**
	 * Stays 0 until the prepared listener has stored the size.
	 */
	@Override
	public int GetVideoWidth()
	{
		if (videoView==null) return 0;
		return videoView.video_width;
	}

	@Override
	public int GetVideoHeight()
	{
		if (videoView==null) return 0;
		return videoView.video_height;
	}

	@Override
	public boolean isPlay(){
		return play_flag;
	}
}
