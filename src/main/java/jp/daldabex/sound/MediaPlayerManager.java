/*
 * Plays one audio or video source through an Android MediaPlayer, with a SurfaceView laid over the
 * activity for video. A load first tears down any earlier player through Term. It then creates a
 * new player on the UI thread and sets its source from a file path, an asset or a URI, and
 * prepares it; video loads also build the surface. Starting needs the player prepared and, for
 * video, the surface created. prepear_flag, play_flag and view_init_flag track these, so the start
 * can come from onPrepared, the surface callbacks, Play or Resume. When a non-looping video ends
 * or is tapped, the view is parked offscreen and hidden, and the fragment's MovieEnd is called.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import jp.daldabex.AssetLoader;
import jp.daldabex.DebugLog;
import jp.daldabex.MainFragment;

public class MediaPlayerManager extends SoundObjectBase{

    /**
     * Runnable that carries one float argument, captured at construction, for its run body to
     * read.
     */
    protected abstract class MyParamRunable implements Runnable {
        protected float param;
        public MyParamRunable(float param)
        {
            this.param = param;
        }
        public abstract void run();
    }
    /**
     * Runnable carrying a path and a video flag; LoadFile and LoadFile_URL subclass it for the
     * load step they post to the UI thread.
     */
    protected abstract class MyRunable implements Runnable {
        protected String _Path;
        protected boolean _bVideo;
        public MyRunable(String path, boolean bVideo)
        {
            _Path = path;
            _bVideo = bVideo;
        }
        public abstract void run();
    }

    /**
     * Keeps the rectangle last given to SetSizeData and reapplies it on every size change, so the
     * full-screen layout params it is added with don't stretch it back.
     */
    protected class MySurfaceView extends SurfaceView
    {
        public MySurfaceView(Context context)
        {
            super(context);
        }

        private int m_pos_x;
        private int m_pos_y;
        private int m_width = 0;
        private int m_height = 0;
        /**
         * Once set, SetSizeData ignores its arguments and parks the view as a 1x1 rect at (-1,-1),
         * and AutoResize and SetVideoLayout return early; InitVideoView clears it on a fresh view.
         */
        public boolean m_bDestoryFlag;

        @Override
        protected void onSizeChanged(int w,int h,int oldw,int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            // m_width stays 0 until SetSizeData first runs, so until then the view keeps the
            // layout its parent gives it.
            if( m_width != 0 )
            {
                layout(m_pos_x, m_pos_y, m_pos_x + m_width, m_pos_y + m_height);
            }

        }

        /**
         * Takes left, top, right and bottom edges, not a size: (10,20,330,200) stores width 320
         * and height 180.
         */
        public void SetSizeData(int x, int y ,int r ,int b)
        {
            m_pos_x = x;
            m_pos_y = y;
            m_width = r - x;
            m_height = b - y;
            if( m_bDestoryFlag )
            {
                m_pos_x = -1;
                m_pos_y = -1;
                m_width = 1;
                m_height = 1;
            }
            layout(m_pos_x, m_pos_y, m_pos_x + m_width, m_pos_y + m_height);
        }
    }
	
	private Activity parent_context;
	private boolean movie;
    private boolean view_auto_resize = true;
    /**
     * Mode used by AutoResize; SetVideoLayout switches it to Manual.
     */
    private Movie_Resize_Type type = Movie_Resize_Type.FitAuto;
    /**
     * pos_x, pos_y, width and height come from SetVideoLayout; Manual uses all four, VideoSize
     * only the origin.
     */
    private int pos_x;
    private int pos_y;
    private int height;
    private int width;

	private MediaPlayer mp = null;
    private SurfaceHolder myHolder = null;
    private MySurfaceView surfaceView = null;
    private SoundFragment manager = null;

	/**
	 * Whether playback is wanted, not whether the player is running; Play, Pause, Resume and Stop
	 * gate on it and isPlay reports it.
	 */
	private boolean play_flag;
	/**
	 * Set once the player finishes preparing; the getters return -1 or 0 until then.
	 */
	private boolean prepear_flag;
	
	/**
	 * Set by the surface callbacks; a video does not start from onPrepared or Play until it is
	 * true.
	 */
	private boolean view_init_flag;

	/**
	 * Kept so that a player created later by CreateMediaPlayer gets the looping chosen by the last
	 * Play.
	 */
	private boolean loop_flag;

	/**
	 * Set when the surface is destroyed; the next surfaceCreated only reattaches and resumes, and
	 * Resume won't start the player while it is set.
	 */
	private boolean surface_lost;
	
	/**
	 * No player exists yet; the first LoadFile or LoadFile_URL creates it.
	 */
	public MediaPlayerManager(Activity Context, SoundFragment callback)
	{
        mp = null;
		empty = true;
		parent_context = Context;
		manager = callback;
		play_flag = false;
		prepear_flag = false;
		view_init_flag = false;
		surface_lost = false;
	}
	
	/* MediaPlayerのクリエイター */
	protected void CreateMediaPlayer()
	{
		// Called from the load runnables after Term has released and nulled any earlier player.
		mp = new MediaPlayer();

		mp.setLooping(loop_flag);
		
		mp.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
	    {
			public void onPrepared(MediaPlayer mp_arg)
			{
				prepear_flag = true;		
				// Forcing play_flag here makes a loaded source start as soon as it is prepared,
				// with no Play call; a video whose surface isn't ready yet is started later by
				// surfaceCreated or surfaceChanged.
				play_flag = true;
				// play_flag was just set, so this reduces to audio, or a video whose surface is
				// initialised.
				if( play_flag && (!movie || (movie && view_init_flag)))
				{
					if(surfaceView != null && mp_arg != null && myHolder != null)
					{
						mp_arg.setDisplay(myHolder);
						AutoResize();
					}
					mp_arg.start();
				}
			}
		});
		
		mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion (MediaPlayer mp_arg)
			{
				// Looping sources skip the end handling entirely.
				if( loop_play )
				{
					return;
				}
				
				// Stop clears play_flag, so a later Play is accepted and rewinds to the start.
				Stop();
				if( movie )
				{
					manager.MovieEnd(id);
                    // The flag makes SetSizeData ignore its arguments and park the view, and stops
                    // later resizes from bringing it back.
                    surfaceView.m_bDestoryFlag = true;
                    surfaceView.SetSizeData(-1,-1,1,1);
                    // The visibility change is posted to the UI thread.
                    parent_context.runOnUiThread(new Runnable() {
                        public void run() {
                            surfaceView.setVisibility(View.INVISIBLE);
                        }});
				}
			}
		} );
	}
	
	/* 停止 */
	public void Term()
	{
		// stop is called only while play_flag is set; release is always called. surfaceView is
		// taken off the screen and cleared later on the UI thread.
		if( mp != null )
		{
			if( play_flag ) mp.stop();
			mp.release();
		}
		if( surfaceView != null )
		{
			// surfaceView is only set to null when this runnable runs, not when Term returns.
			parent_context.runOnUiThread(new Runnable(){
				public void run()
				{
					// The context-menu unregistration is done only for a view whose surface
					// finished initialising.
					if(view_init_flag)
					{
						surfaceView.setVisibility(View.INVISIBLE);
						parent_context.unregisterForContextMenu(surfaceView);
					}
					if( surfaceView != null && surfaceView.getParent() != null )
					{
						((ViewGroup)surfaceView.getParent()).removeView(surfaceView);
					}
					surfaceView = null;
					}
			});
		}
		// The flags are reset at once, so the next load starts from a clean state, and empty marks
		// this object as holding no source.
		play_flag = false;
		prepear_flag = false;
		view_init_flag = false;
		empty = true;
		mp = null;
	}


	/* 動画再生ビューの作成 */
	protected void InitVideoView()
	{
		// Cleared so that onPrepared and Play hold a video back until the new surface reports in.
		view_init_flag = false;
	    parent_context.runOnUiThread(new Runnable(){
	    public void run() { 
			surfaceView = new MySurfaceView(parent_context);
            surfaceView.m_bDestoryFlag = false;
			// Places the video above the activity's window; together with the translucent format
			// it overlays the existing content.
			surfaceView.setZOrderOnTop(true);
            surfaceView.setZOrderMediaOverlay(true);
            surfaceView.setLongClickable(false);
			// Added full-screen; the real rectangle is set afterwards by AutoResize or
			// SetVideoLayout through SetSizeData.
			parent_context.addContentView(surfaceView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.MATCH_PARENT));		
						
			surfaceView.setSoundEffectsEnabled(false);
			
            myHolder = surfaceView.getHolder();
            myHolder.setFormat(PixelFormat.TRANSLUCENT);
              
            myHolder.addCallback(new SurfaceHolder.Callback()
            {
                public void surfaceCreated(SurfaceHolder holder)
                {
                    // Callbacks can arrive after Term has nulled the player.
                    if( mp == null ) return;
                	mp.setDisplay(holder);
                	myHolder = holder;

                	// After a loss, the surface is only reattached, and playback resumes if it was
                	// prepared and wanted; layout and init flags are left alone.
                	if( surface_lost )
                	{
                    	if( prepear_flag && play_flag )
                    	{
                    		mp.start();
                    	}
                	}
                	else
                	{
                        AutoResize();
                		surfaceView.requestFocus();
            			view_init_flag = true;
            			play_flag = true;
            			// This path also starts the player if onPrepared ran before the surface
            			// existed and so skipped the start.
            			if( play_flag && prepear_flag && !mp.isPlaying() )
            			{
            				mp.start();
            			}
                	}
                	surface_lost = false;
                }
                // Repeats the first-creation steps on every format or size change: it reapplies
                // the layout, marks the view initialised and forces play_flag on.
                public void surfaceChanged(
                        SurfaceHolder holder, int format, int width, int height)
                {
                    if( mp == null ) return;
                    mp.setDisplay(holder);
                	myHolder = holder;
                    AutoResize();
                    
                	surfaceView.requestFocus();
        			view_init_flag = true;
        			play_flag = true;
        			 if( play_flag && prepear_flag && !mp.isPlaying() )
        			{
        				mp.start();
        			}
                }
                // Detaches the display so the player doesn't draw to a dead surface; surface_lost
                // routes the next surfaceCreated to the resume path.
                public void surfaceDestroyed(SurfaceHolder holder)
                {
                    if( mp != null ) mp.setDisplay(null);
                	myHolder = null;
    				surface_lost = true;
                }
            }
            );
	           
      // A tap ends a non-looping video early, the same way completion does; taps are ignored while
      // stopped or paused, before the surface is ready, or when looping.
      surfaceView.setOnClickListener(new View.OnClickListener(){
      public void onClick(View view){
				if( !play_flag )return;
				if( !view_init_flag )return;
				
				if( loop_play )return;
				
				Stop();
				if( movie )
				{
					manager.MovieEnd(id);
                    surfaceView.m_bDestoryFlag = true;
                    surfaceView.SetSizeData(-1,-1,1,1);
                    parent_context.runOnUiThread(new Runnable() {
                        public void run() {
                            surfaceView.setVisibility(View.INVISIBLE);
                        }});
				}
        	}
    	}
      );}});
	
	}

    /**
     * Sets the surface rectangle from the display size and, for most modes, the video size. It
     * does nothing when there is no view, when auto-resize is disabled, or once the view is
     * parked; video modes read mp, which must be set.
     */
    protected void AutoResize()
    {
        if( surfaceView == null )
        {
            return;
        }

        if( !view_auto_resize )
        {
            return;
        }

        if( surfaceView.m_bDestoryFlag )
        {
            return;
        }

        WindowManager w = (WindowManager)parent_context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = w.getDefaultDisplay();
        Point size = new Point();
        // size is the full display size in pixels.
        disp.getSize(size);
        switch( type ) {
            case Manual:
                {
                    surfaceView.SetSizeData(pos_x,pos_y,pos_x + width,pos_y + height);
                    break;
                }

            case FullScreen :
            {
                WindowManager wm = (WindowManager)parent_context.getSystemService(Context.WINDOW_SERVICE);
                Display dp = wm.getDefaultDisplay();
                surfaceView.SetSizeData(0, 0, size.x, size.y);
                break;
            }

            case VideoSize:
            {
                surfaceView.SetSizeData(pos_x,pos_y,pos_x + mp.getVideoWidth(),pos_y + mp.getVideoHeight());
                break;
            }

            // Scales to the display width and centres vertically. Display 1080x1920 with video
            // 1280x720 gives adjust 0.84375, height 607 and y (1920-607)/2=656, so the rect is
            // (0,656,1080,1263).
            case FitWidth:
            {
                int surface_width = size.x;
                float adjust = (float)surface_width / mp.getVideoWidth();
                int surface_height = (int)(mp.getVideoHeight() * adjust);
                int need_height = size.y - surface_height;
                int y_pos = (int)(need_height * 0.5f);
                surfaceView.SetSizeData(0, y_pos, surface_width, y_pos + surface_height);
                break;
            }

            // Scales to the display height and centres horizontally. Display 1920x1080 with video
            // 640x480 gives adjust 2.25, width 1440 and x 240, so the rect is (240,0,1680,1080).
            case FitHeight:
            {
                int surface_height = size.y;
                float adjust = (float)surface_height / mp.getVideoHeight();
                int surface_width = (int)(mp.getVideoWidth() * adjust);
                int need_width = size.x - surface_width;
                int x_pos = (int)(need_width * 0.5f);
                surfaceView.SetSizeData(x_pos, 0, x_pos + surface_width, surface_height);
                break;
            }

            // Takes whichever scale is smaller, so the whole video fits. 1080x1920 against
            // 1280x720 gives 0.84375 for width and 2.67 for height, so it fits the width as
            // FitWidth does; equal ratios take the height branch.
            case FitAuto:
            {
                float adjust_width = (float)size.x / mp.getVideoWidth();
                float adjust_height = (float)size.y / mp.getVideoHeight();

                if( adjust_width < adjust_height )
                {
                    // 幅 fit
                    float adjust = (float)size.x / mp.getVideoWidth();
                    int surface_height = (int)(mp.getVideoHeight() * adjust);
                    int need_height = size.y - surface_height;
                    int y_pos = (int)(need_height * 0.5f);
                    surfaceView.SetSizeData(0, y_pos, size.x, y_pos + surface_height);
                }
                else
                {
                    // 高さ fit
                    int surface_height = size.y;
                    float adjust = (float)surface_height / mp.getVideoHeight();
                    int surface_width = (int)(mp.getVideoWidth() * adjust);
                    int need_width = size.x - surface_width;
                    int x_pos = (int)(need_width * 0.5f);
                    surfaceView.SetSizeData(x_pos, 0, x_pos + surface_width, size.y);
                }

                break;
            }
        }
    }
	
	/* ファイルを読み込む  ファイルとして開けない場合はアセットから読み込む */
    @Override public boolean LoadFile(String file_path, boolean isVideo)
    {
		AssetLoader.AssetFlush();
		// Term releases any previous player and view first, so each object holds one source at a
		// time.
		Term();
		final String _Path = file_path;
		final boolean _bVideo = isVideo;
		// The actual load happens in this UI-thread runnable; the method returns true whatever the
		// outcome.
		parent_context.runOnUiThread(new MyRunable(_Path,_bVideo) {
			 public void run() {
				CreateMediaPlayer();
				DebugLog.v("MeditPlayer","Path:" + _Path + ":video:" + _bVideo);
				prepear_flag = false;

                {
					// The source is first opened as a plain file by descriptor and prepared
					// asynchronously.
					boolean failed = true;
					try (FileInputStream fs = new FileInputStream(_Path)) {
						FileDescriptor fd = fs.getFD();
						mp.setDataSource(fd);
						mp.prepareAsync(); // might take long! (for buffering, etc)
						failed = false;
					} catch (Exception e) {
						failed = true;
					}
					if( failed )
					{
						String path;
						// Asset fallback: strips the LocalDocuments_Path prefix or, failing that,
						// one leading underscore, so "_bgm/a.ogg" becomes "bgm/a.ogg".
						if (_Path.indexOf(MainFragment.LocalDocuments_Path) == 0) {
							int len = MainFragment.LocalDocuments_Path.length();
							path = _Path.substring(len);
						} else {
							path = _Path;
							if (path.indexOf('_') == 0) {
								path = path.substring(1);
							}
						}

						DebugLog.v("MeditPlayer", "PathChange:" + path);
						try (AssetFileDescriptor afd = parent_context.getAssets().openFd(path)) {
							mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							// Asset sources are prepared synchronously, unlike the file and URL
							// paths.
							mp.prepare(); // might take long! (for buffering, etc)
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset also fails to open, the method returns before movie and
							// empty are set, leaving empty as Term set it.
							return;
						}

					}
				}

				movie = _bVideo;
				if( movie ) InitVideoView();
				
				empty = false;
			 }
		});

		return true;
    }
    @Override public boolean LoadFile_URL(String file_path, boolean isVideo)
    {
		// Same flow as LoadFile but from a URI, with no asset fallback; a failure returns and
		// leaves the object empty.
		prepear_flag = false;
		Term();
				final String _Path= file_path;
				final boolean _bVideo = isVideo;
    	parent_context.runOnUiThread(new MyRunable(_Path,_bVideo) {
     		public void run() {
			CreateMediaPlayer();
			Uri _uri = Uri.parse( _Path );
    		try 
    		{
    			mp.setDataSource(parent_context,_uri);
				mp.prepareAsync(); // might take long! (for buffering, etc)
    		} 
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			return;
    		}
			
			movie = _bVideo;
			if( movie ) InitVideoView();
			
			empty = false;
	    }
		});
		
		return true;
    }

    /**
     * Ignored while play_flag is set. Otherwise it rewinds and starts at once if ready. If not
     * ready, play_flag stays set, so onPrepared or the surface callbacks start it later.
     */
    @Override public void Play(boolean loop)
    {
		if( play_flag ) return;
		loop_play = loop;
		loop_flag = loop;
		play_flag = true;

		if( mp != null )
		{
			mp.setLooping(loop_flag);
			mp.seekTo(0);
			AutoResize();

			if( prepear_flag )
			{
				if( !movie || (movie && view_init_flag) )
				{
					mp.start();
				}
			}
		}
    }
    
    /**
     * play_flag is cleared even when the player wasn't running, so a later Resume is accepted.
     */
    @Override  public void Pause()
    {
    	if( !play_flag ) return;
    	if( mp != null )
		{
    		if( mp.isPlaying() )
    		{
    			mp.pause();
    		}
		}
    	play_flag =false;
    }
    	
    /**
     * While the surface is lost, only play_flag is set; surfaceCreated then starts the player.
     */
    @Override  public void Resume()
    {
    	if( play_flag ) return;
		if( mp != null && !surface_lost )
		{
			if( !mp.isPlaying() )
			{
				mp.start();
			}
		}
		play_flag = true;
    }
    
    @Override  public void Stop()
    {
    	if( !play_flag ) return;
		// Paused rather than stopped: a stopped player cannot seek or start until it is prepared
		// again, and Play rewinds it.
		if( mp != null && mp.isPlaying() )
		{
			mp.pause();
		}
		play_flag = false;
    }

	@Override public void Seek(float second)
	{
		if( mp != null )
		{
			// Seconds are converted to truncated milliseconds: 2.5 becomes 2500.
			mp.seekTo((int)(1000 * second));
		}
	}

	@Override
	public void SetVolume(float volume) {
		// Values outside 0..1 are ignored, not clamped; the same value goes to both channels.
		if( volume < 0.0f )return;
		if( volume > 1.0f )return;
		if( mp != null )
		{
			mp.setVolume(volume,volume);
		}
	}

    /**
     * Switches to Manual so later AutoResize calls keep this rect; it is applied at once unless
     * there is no view or the view is parked.
     */
    @Override public void SetVideoLayout(int pos_x, int pos_y, int width, int height)
    {
        this.pos_x = pos_x;
        this.pos_y = pos_y;
        this.height = height;
        this.width = width;
        type = Movie_Resize_Type.Manual;
        if( surfaceView == null )
        {
            return;
        }
        if( surfaceView.m_bDestoryFlag )
        {
            return;
        }
        surfaceView.SetSizeData(pos_x,pos_y,pos_x + width,pos_y + height);
    }

    @Override public void SetEnableAutoResize(boolean enable)
    {
        // When disabled, AutoResize does nothing and the view keeps its last rectangle.
        view_auto_resize = enable;
    }

    @Override public void SetAutoResizeType(Movie_Resize_Type tyoe)
    {
        type = tyoe;
    }

	/**
	 * Duration in milliseconds, or -1 before a player exists or finishes preparing.
	 */
	@Override public int GetLength() {
		if(mp == null) return -1;
		if(!prepear_flag) return -1;
		return mp.getDuration();
	}

    @Override public int GetPosition()
    {
		if(mp == null) return -1;
		if(!prepear_flag) return -1;
    	return mp.getCurrentPosition();
    }

    /**
     * Video dimensions are reported as 0 until the player is prepared.
     */
    @Override public int GetVideoWidth(){
		if(mp == null) return 0;
		if(!prepear_flag) return 0;
		return mp.getVideoWidth();
    }

    @Override public int GetVideoHeight(){
		if(mp == null) return 0;
		if(!prepear_flag) return 0;
		return mp.getVideoHeight();
    }

	/**
	 * Reports play_flag, that is whether playback is wanted, not whether the player is running.
	 */
	@Override public boolean isPlay() {return play_flag;}

};
