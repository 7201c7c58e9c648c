/*
 * Fragment that owns a SoundManager and forwards id-based playback calls to it, with native
 * methods for callbacks. When the activity is created, it stores itself in a static instance,
 * creates the manager and registers with native code. The static pause and resume reach the
 * manager through that instance and do nothing before it is set. onDestroy terminates the manager,
 * and MovieEnd passes movie completion on to native code.
 */
package jp.daldabex.sound;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnetra.blackcloverinfiniteknightsww.R;

import jp.daldabex.ActivityGroupActivity;

public class SoundFragment extends Fragment {

	private SoundManager m_SndManager;
	/**
	 * Static handle used by pause and resume; set in onActivityCreated, so it is null before the
	 * first creation.
	 */
	private static SoundFragment m_Instance;
	private int buffer_num = 1;
	private boolean m_bUseMediaPlayer = true;

	/**
	 * The id is not passed on; native code gets one end notification with no id.
	 */
	public void MovieEnd(int id)
	{
		PlayMovieEnd();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.flagment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_Instance =this;
		m_SndManager = new SoundManager();
		// Uses ActivityGroupActivity.m_Instance as the activity, with one buffer and the
		// media-player path enabled.
		m_SndManager.Create(ActivityGroupActivity.m_Instance,buffer_num,m_bUseMediaPlayer,this);
		// Native registration comes after the manager exists, so native calls coming back can
		// reach it.
		SetSoundActivityJavaObject();
    }

	/* 終了処理 */
	@Override public void onDestroy()
	{
		super.onDestroy();
		// Terminates the manager after the framework's own destroy handling.
		m_SndManager.Term();
	}

	public static void resume()
	{
		if(m_Instance != null)
		{
			m_Instance.m_SndManager.onAppleResume();
		}
	}

	public static void pause()
	{
		if(m_Instance != null)
		{
			m_Instance.m_SndManager.onApplePause();
		}
	}

	public int LoadFile(int index, String file_path, boolean isVideo)
	{
		return m_SndManager.LoadFile(index,file_path,isVideo);
	}
	public int LoadFile_URL(int index,String file_path, boolean isVideo)
	{
		return m_SndManager.LoadFile_URL(index,file_path,isVideo);
	}
	public void Release(int id)
	{
		m_SndManager.Release(id);
	}
	public void Play(int id, boolean loop)
	{
		m_SndManager.Play(id,loop);
	}

	public void Pause(int id)
	{
		m_SndManager.Pause(id);
	}

	public void Resume(int id)
	{
		m_SndManager.Resume(id);
	}

	public void Stop(int id)
	{
		m_SndManager.Stop(id);
	}

	public void Seek(int id, float second)
	{
		m_SndManager.Seek(id,second) ;
	}

	public void SetVolume(int id, float volume)
	{
		m_SndManager.SetVolume(id,volume);
	}
	public float GetVolume(int id)
	{
		return m_SndManager.GetVolume(id);
	}

	public void SetVideoLayout(int id, int pos_x, int pos_y, int width, int height)
	{
	  m_SndManager.SetVideoLayout(id,pos_x,pos_y,width,height);
	}

	public void SetEnableAutoResize(int id, boolean enable)
	{
		m_SndManager.SetEnableAutoResize(id,enable);
	}

	public void SetAutoResizeType(int id, int type)
	{
		m_SndManager.SetAutoResizeType(id,type);
	}

	public int GetLength(int index)
	{
		return m_SndManager.GetLength(index);
	}

	public int GetPosition(int index)
	{
		return m_SndManager.GetPosition(index);
	}

	public int GetVideoWidth(int index)
	{
		return m_SndManager.GetVideoWidth(index);
	}

	public int GetVideoHeight(int index)
	{
		return m_SndManager.GetVideoHeight(index);
	}

	public boolean isPlay(int index)
	{
		return(m_SndManager.isPlay(index));
	}

	public void SetMasterVolume(float volume) {m_SndManager.SetMasterVolume(volume);}
	public float GetMasterVolume(){ return m_SndManager.GetMasterVolume();}

	/**
	 * Implemented in native code; PlayMovieEnd is how video completion reaches it.
	 */
	private native void PlayMovieEnd();
	private native void SetSoundActivityJavaObject();
	private native void setTouch(int x, int y, int action);
}
