/*
 * Describes one playback slot as SoundManager drives it. The public fields are state that
 * SoundManager reads and writes directly. Subclasses must implement the playback calls, while the
 * video layout hooks default to doing nothing.
 */
package jp.daldabex.sound;

public abstract class SoundObjectBase
{
	public int id = 0;
	/**
	 * SoundManager sets this to false when it loads the slot and skips the slot while it is true.
	 */
	public boolean empty = true;
	public String file_name = null;
	/**
	 * Set by SoundManager's app pause hook so its resume hook restarts only this slot.
	 */
	public boolean user_pause = false;
	/**
	 * Volume before the master scale, as returned by SoundManager's GetVolume.
	 */
	public float base_volume = 1.0f;
	protected boolean loop_play = false;

	public abstract void 		Term();
	
	public abstract boolean 	LoadFile( String name , boolean isCycle );
	public abstract boolean 	LoadFile_URL( String name , boolean isCycle );
	
	public abstract void		Play( boolean start_play );
	public abstract void 		Pause();
	public abstract void 		Resume();
	public abstract void 		Stop();
	public abstract void 		Seek( float milliseconds );

	public abstract void 		SetVolume(float volume);
	
	public abstract boolean		isPlay();

	public enum Movie_Resize_Type
	{
		None,				// リサイズ無し
		VideoSize,			// ビデオサイズ
		FullScreen,			// 画面フルサイズ
		FitWidth	  ,		// 座標指定・横幅にあわせてリサイズ
		FitHeight	  ,		// 座標指定・高さにあわせてリサイズ
		FitAuto		,		// 画面大きさあわせ
		Manual				// 座標指定手動
	};

    /**
     * These defaults do nothing or return 0, so slots without video can ignore layout and size
     * calls.
     */
    public void 	SetVideoLayout( int left , int top , int w , int h ){}
    public void 	SetEnableAutoResize( boolean enable ){}
    public void 	SetAutoResizeType( Movie_Resize_Type type ){}
    
    public int  GetLength(){ return 0; }
    public abstract int  GetPosition();
    public int	GetVideoWidth(){ return 0;}
    public int	GetVideoHeight(){ return 0;}
    
    
    public void 	CreateBuffer( int channel , boolean isStream ,int maxFileCount){}
}
