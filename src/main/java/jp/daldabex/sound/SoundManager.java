/*
 * Owns a fixed array of playback slots, all of one backend chosen at Create, and routes integer
 * handles to them. Create must run first, because until then the slot array is null and the handle
 * methods return early. Most methods treat a negative handle as every slot and ignore a handle at
 * or past the array length. Getters instead return 0 or 0.0f for those handles. LoadFile and
 * LoadFile_URL pick a slot and Release frees it, while each slot's empty flag decides which slots
 * count as loaded.
 */
package jp.daldabex.sound;

import android.app.Activity;

public class SoundManager
{
	/**
	 * Makes Create run once; nothing shown here resets it, so a later Create is ignored even after
	 * Term.
	 */
	private boolean m_bInit = false;
	/**
	 * True builds MediaPlayerManager slots, false builds VideoViewManager slots; both kinds are
	 * stored as SoundObjectBase.
	 */
	private boolean m_bUseMediaPlayer = true;
	
	/**
	 * Indexed by handle; its length is the nCount given to Create, and it never grows.
	 */
	private SoundObjectBase[] m_SoundPlayer = null;
	
	/**
	 * Multiplier applied to a slot's base volume each time SetVolume hands the volume to that
	 * slot.
	 */
	private float m_MasterVolume = 1.0f;

	public SoundManager()
	{
	}
	
	/**
	 * Fills every one of the nCount slots up front, so a slot is always an object and its empty
	 * flag alone marks whether it is in use. Only the MediaPlayer path receives the fragment.
	 */
	public void 	Create( Activity activity , int nCount , boolean bUseMediaPlayer , SoundFragment fragment )
	{
		if( m_bInit == true ) return;
		m_bInit = true;

		m_bUseMediaPlayer = bUseMediaPlayer;
		if( m_bUseMediaPlayer )
		{
			m_SoundPlayer = new MediaPlayerManager[ nCount ];
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				m_SoundPlayer[ i ] = new MediaPlayerManager( activity , fragment);			
			}
		}
		else
		{
			m_SoundPlayer = new VideoViewManager[ nCount ];
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				m_SoundPlayer[ i ] = new VideoViewManager( activity );
			}
		}	
	}
	
	/**
	 * Terms every slot and then drops the array, after which the null checks make the handle
	 * methods return early.
	 */
	public void 	Term()
	{
		for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
		{
			m_SoundPlayer[ i ].Term();		
			m_SoundPlayer[ i ] = null;
		}
		m_SoundPlayer = null;
	}

    /**
     * Resumes only the slots that onApplePause flagged and clears each flag, so a slot paused
     * through Pause(handle) stays paused.
     */
    public void onAppleResume()
    {
    	for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
    	{
    		if( m_SoundPlayer[ i ].empty ) continue;
    		if( m_SoundPlayer[ i ].user_pause == true )
    		{
    			m_SoundPlayer[ i ].Resume();
    			m_SoundPlayer[ i ].user_pause = false;
    		}
    	}	
    }	
    /**
     * Pauses only loaded slots that are playing at that moment and flags each one, so
     * onAppleResume restarts exactly these slots.
     */
    public void onApplePause()
    {
    	for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
    	{
    		if( m_SoundPlayer[ i ].empty ) continue;
    		if( m_SoundPlayer[ i ].isPlay() == true )
    		{
    			m_SoundPlayer[ i ].Pause();			
    			m_SoundPlayer[ i ].user_pause = true;
    		}
    	}
    }	

	
	/**
	 * A negative handle terms every loaded slot; a handle at or past the array length does
	 * nothing.
	 */
	public void 	Release(int handle)
	{
		if( m_SoundPlayer == null ) return;
		if( handle >= m_SoundPlayer.length ) return;
		
		// ALLのRelease
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				if( m_SoundPlayer[ i ].empty == false )
					m_SoundPlayer[ i ].Term();
			}
			return;
		}
		
		// A release skips slots that were never loaded.
		if( m_SoundPlayer[ handle ].empty == false )
			m_SoundPlayer[ handle ].Term();
	}


	
	/**
	 * A negative handle takes the first empty slot. For example, with three slots where slot 0 is
	 * in use and slot 1 is free, it returns 1. If no slot is free, the negative handle comes back
	 * unchanged, so -1 stays -1. A given slot that is already loaded is termed before it is
	 * reused.
	 */
	public int 		LoadFile( int handle , String name , boolean isCycle )
	{
		if( m_SoundPlayer == null ) return -1;
		if( handle >= m_SoundPlayer.length ) return -1;
		
		// 空いているスロットをさがす
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				if( m_SoundPlayer[ i ].empty )
				{
					handle = i;
					break;
				}
			}
			if( handle < 0 ) return handle;
		}
		
		if( m_SoundPlayer[ handle ].empty == false )
			m_SoundPlayer[ handle ].Term();

		// The slot is marked in use before the load call, so it counts as taken from here on.
		m_SoundPlayer[ handle ].empty = false;
		m_SoundPlayer[ handle ].LoadFile(name, isCycle);
		
		
		return handle;
	}
	
	/**
	 * Chooses and clears the slot exactly as LoadFile does, but loads through the slot's URL
	 * loader.
	 */
	public int 		LoadFile_URL( int handle , String name , boolean isCycle )
	{
		if( m_SoundPlayer == null ) return -1;
		if( handle >= m_SoundPlayer.length ) return -1;
		
		// 空いているスロットをさがす
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				if( m_SoundPlayer[ i ].empty )
				{
					handle = i;
					break;
				}
			}
			if( handle < 0 ) return handle;
		}
		
		if( m_SoundPlayer[ handle ].empty == false )
			m_SoundPlayer[ handle ].Term();

		m_SoundPlayer[ handle ].empty = false;
		m_SoundPlayer[ handle ].LoadFile_URL(name, isCycle);
		
		return handle;
	}

	/**
	 * Play has no all-slots form, so a negative handle or an empty slot returns without doing
	 * anything.
	 */
	public void		Play( int handle , boolean start_play )
	{
		if( m_SoundPlayer == null ) return;
		if( handle >= m_SoundPlayer.length ) return;
		if( handle < 0 ) return;
		if( m_SoundPlayer[ handle ].empty ) return;
		
		m_SoundPlayer[ handle ].Play( start_play );
	}

	/**
	 * Unlike Release, the negative-handle form reaches every slot, loaded or not; Resume, Stop and
	 * Seek follow the same pattern.
	 */
	public void 	Pause( int handle )
	{
		if( m_SoundPlayer == null ) return;
		if( handle >= m_SoundPlayer.length ) return;
		
		// ALLのPause
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				m_SoundPlayer[ i ].Pause();
			}
			return;
		}
		
		m_SoundPlayer[ handle ].Pause();
	}
	
	public void 	Resume( int handle )
	{
		if( m_SoundPlayer == null ) return;
		if( handle >= m_SoundPlayer.length ) return;
		
		// ALLのResume
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				m_SoundPlayer[ i ].Resume();
			}
			return;
		}
		
		m_SoundPlayer[ handle ].Resume();
	}
	
	public void 	Stop( int handle )
	{
		if( m_SoundPlayer == null ) return;
		if( handle >= m_SoundPlayer.length ) return;
		
		// ALLのStop
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				m_SoundPlayer[ i ].Stop();
			}
			return;
		}
		
		m_SoundPlayer[ handle ].Stop();
	}
	
	public void 	Seek( int handle , float milliseconds )
	{
		if( m_SoundPlayer == null ) return;
		if( handle >= m_SoundPlayer.length ) return;
		
		// ALLのSeek
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				m_SoundPlayer[ i ].Seek( milliseconds );
			}
			return;
		}
		m_SoundPlayer[ handle ].Seek( milliseconds );
	}

	/**
	 * Only stores the value. A slot hears the new master volume at its next SetVolume call.
	 */
	public void 	SetMasterVolume( float a_masterVolume )
	{
		m_MasterVolume = a_masterVolume;
	}
	public float 	GetMasterVolume( )
	{
		return m_MasterVolume;
	}
	
	/**
	 * Stores the unscaled volume and passes the scaled one to the slot. For example, volume 0.5
	 * with master 0.8 sends 0.4 to the slot, while GetVolume still returns 0.5.
	 */
	public void 	SetVolume( int handle ,float volume )
	{
		if( m_SoundPlayer == null ) return;
		if( handle >= m_SoundPlayer.length ) return;
		
		// ALLのSetVolume
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				m_SoundPlayer[ i ].base_volume = volume;
				m_SoundPlayer[ i ].SetVolume(volume*m_MasterVolume);
			}
			return;
		}
		m_SoundPlayer[ handle ].base_volume = volume;
		m_SoundPlayer[ handle ].SetVolume(volume*m_MasterVolume);
	}
	public float 	GetVolume( int handle  )
	{
		if( m_SoundPlayer == null ) return 0.0f;
		if( handle >= m_SoundPlayer.length ) return 0.0f;
		if( handle < 0 ) return 0.0f;
		return m_SoundPlayer[ handle ].base_volume;
	}

	public void 	SetVideoLayout( int handle , int left , int top , int w , int h )
	{
		if( m_SoundPlayer == null ) return;
		if( handle >= m_SoundPlayer.length ) return;
		
		// ALLのSetVideoLayout
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				m_SoundPlayer[ i ].SetVideoLayout(left, top, w, h);
			}
			return;
		}
		m_SoundPlayer[ handle ].SetVideoLayout(left, top, w, h);
	}

	public void 	SetEnableAutoResize( int handle , boolean enable )
	{
		if( m_SoundPlayer == null ) return;
		if( handle >= m_SoundPlayer.length ) return;
		
		// ALLのSetEnableAutoResize
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				m_SoundPlayer[ i ].SetEnableAutoResize(enable);
			}
			return;
		}
		m_SoundPlayer[ handle ].SetEnableAutoResize(enable);
	}

	/**
	 * type is an index into Movie_Resize_Type.values(), so 0 to 6 are the valid values; for
	 * example, 2 selects FullScreen.
	 */
	public void 	SetAutoResizeType( int handle , int type )
	{
		if( m_SoundPlayer == null ) return;
		if( handle >= m_SoundPlayer.length ) return;
		
		SoundObjectBase.Movie_Resize_Type[] types = SoundObjectBase.Movie_Resize_Type.values();
		// ALLのSetAutoResizeType
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				m_SoundPlayer[ i ].SetAutoResizeType(types[ type ]);
			}
			return;
		}
		m_SoundPlayer[ handle ].SetAutoResizeType(types[ type ]);
	}

	/**
	 * Returns 0 for a negative or too-large handle, so 0 can mean either no slot or a zero length;
	 * the next three getters behave the same way.
	 */
	public int 		GetLength( int handle )
	{
		if( m_SoundPlayer == null ) return 0;
		if( handle >= m_SoundPlayer.length ) return 0;
		if( handle < 0 ) return 0;
		return m_SoundPlayer[ handle ].GetLength();
	}

	public int 		GetPosition( int handle )
	{
		if( m_SoundPlayer == null ) return 0;
		if( handle >= m_SoundPlayer.length ) return 0;
		if( handle < 0 ) return 0;
		return m_SoundPlayer[ handle ].GetPosition();
	}

	public int 		GetVideoWidth( int handle )
	{
		if( m_SoundPlayer == null ) return 0;
		if( handle >= m_SoundPlayer.length ) return 0;
		if( handle < 0 ) return 0;
		return m_SoundPlayer[ handle ].GetVideoWidth();
	}

	public int 		GetVideoHeight( int handle )
	{
		if( m_SoundPlayer == null ) return 0;
		if( handle >= m_SoundPlayer.length ) return 0;
		if( handle < 0 ) return 0;
		return m_SoundPlayer[ handle ].GetVideoHeight();
	}
	
	
	/**
	 * A negative handle returns true as soon as any slot reports that it is playing.
	 */
	public boolean	isPlay( int handle )
	{
		if( m_SoundPlayer == null ) return false;
		if( handle >= m_SoundPlayer.length ) return false;
		
		// ALLのPlay状態参照
		if( handle < 0 )
		{
			for( int i = 0 ; i < m_SoundPlayer.length ; i ++ )
			{
				if( m_SoundPlayer[ i ].isPlay() )
					return true;
			}
			return false;
		}
		return m_SoundPlayer[ handle ].isPlay();
	}

	
}
