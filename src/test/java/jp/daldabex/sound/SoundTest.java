/*
 * Checks the sound fragment's slot-based audio and movie playback under Robolectric's MediaPlayer
 * shadow, reaching the first slot's MediaPlayerManager and its player through reflection. Every
 * data source reports a 10 s clip that finishes preparing 100 ms later, so tests move the clock
 * forward with AppLaunch.idle to let preparation, playback and completion happen. A movie also
 * needs its surface callbacks fired by hand before it starts, and its end shows up in the engine
 * call list.
 */
package jp.daldabex.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import jp.daldabex.ActivityGroupActivity;
import jp.daldabex.AppLaunch;
import jp.daldabex.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private ActivityGroupActivity activity;
    private SoundFragment sound;
    private File file;

    @Before
    public void launch() throws Exception {
        activity = AppLaunch.launch();
        sound = AppLaunch.fragment(activity, "SoundFragment");
        // The media framework knows each source as a 10 s clip, prepared after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        file = new File(activity.getFilesDir(), "bgm.ogg");
        new FileOutputStream(file).close();
        ShadowLog.clear();
    }

    /**
     * Slot 0 of the sound manager's player array, the slot these tests work on.
     */
    private MediaPlayerManager slot() throws Exception {
        Object[] slots = AppLaunch.field(AppLaunch.field(sound, "m_SndManager"), "m_SoundPlayer");
        return (MediaPlayerManager) slots[0];
    }

    private MediaPlayer player() throws Exception {
        return AppLaunch.field(slot(), "mp");
    }

    @Test
    public void soundLoadsPlaysAndIsControlled() throws Exception {
        // Passing -1 as the slot returns the slot chosen, 0 here; the length stays -1 until the
        // 100 ms preparation has finished.
        assertEquals(0, sound.LoadFile(-1, file.getPath(), false));
        assertEquals(-1, sound.GetLength(0));
        // Play is called before preparation ends; playback is expected to begin once it does.
        sound.Play(0, false);
        AppLaunch.idle(100);
        assertTrue(sound.isPlay(0));
        assertTrue(player().isPlaying());
        assertEquals(10000, sound.GetLength(0));

        sound.Pause(0);
        assertFalse(sound.isPlay(0));
        assertFalse(player().isPlaying());
        // The seek position is in seconds: 1.5f becomes 1500 ms.
        sound.Seek(0, 1.5f);
        AppLaunch.idle(10);
        assertEquals(1500, sound.GetPosition(0));
        sound.Resume(0);
        assertTrue(player().isPlaying());

        sound.SetMasterVolume(0.5f);
        sound.SetVolume(0, 0.8f);
        assertEquals(0.8f, sound.GetVolume(0), 0f);
        // GetVolume returns the slot's own volume, while the player gets that volume times the
        // master volume: 0.5 × 0.8 = 0.4.
        assertEquals(0.4f, shadowOf(player()).getLeftVolume(), 0.0001f);

        // From here a call the player's state does not allow puts it in its error state.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        sound.Stop(0);
        assertFalse(sound.isPlay(0));
        assertFalse(player().isPlaying());
        sound.Play(0, false);
        // Play after Stop must start at once, without the emulated error state, and 10 ms later
        // the position counts from zero, not from 1500.
        assertTrue(player().isPlaying());
        AppLaunch.idle(10);
        assertEquals(10, sound.GetPosition(0));
        sound.Release(0);
        assertNull(player());
    }

    @Test
    public void missingFileIsLoadedFromTheAssets() throws Exception {
        // The path names no file on disk, and no Play call is made; the test expects playback to
        // begin once the asset finishes preparing.
        sound.LoadFile(0, "_Data/se.ogg", false);
        AppLaunch.idle(100);
        assertTrue(player().isPlaying());
        assertEquals(10000, sound.GetLength(0));

        sound.LoadFile(0, "_Data/none.ogg", false);
        // A path found neither on disk nor in the assets leaves the slot without a length and not
        // playing.
        assertEquals(-1, sound.GetLength(0));
        assertFalse(sound.isPlay(0));
    }

    @Test
    public void urlSoundIsStreamed() throws Exception {
        sound.LoadFile_URL(0, "http://127.0.0.1:1/bgm.ogg", false);
        AppLaunch.idle(100);
        // The URL itself is handed to the player as its data source.
        assertEquals(DataSource.toDataSource(activity, Uri.parse("http://127.0.0.1:1/bgm.ogg")),
                shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    @Test
    public void soundPlayedWithLoopKeepsPlaying() throws Exception {
        sound.LoadFile(0, file.getPath(), false);
        sound.Play(0, true);
        AppLaunch.idle(100);
        assertTrue(player().isLooping());
        // 25 s is two and a half clip lengths, so a player that did not loop would have completed
        // by then.
        AppLaunch.idle(25000);
        assertTrue(player().isPlaying());
    }

    @Test
    public void releaseOfAllSlotsLeavesThemLoadable() throws Exception {
        sound.LoadFile(0, file.getPath(), false);
        // Releasing with -1 clears slot 0 here, and a later load with -1 gets slot 0 again and
        // plays.
        sound.Release(-1);
        assertNull(player());
        assertEquals(0, sound.LoadFile(-1, file.getPath(), false));
        AppLaunch.idle(100);
        assertTrue(sound.isPlay(0));
    }

    private View loadMovie(int width, int height) throws Exception {
        sound.LoadFile(0, file.getPath(), true);
        // The video size is written into the shadow before the 100 ms preparation passes, so it is
        // in place when the player becomes prepared.
        ReflectionHelpers.setField(shadowOf(player()), "videoWidth", width);
        ReflectionHelpers.setField(shadowOf(player()), "videoHeight", height);
        AppLaunch.idle(100);
        return AppLaunch.field(slot(), "surfaceView");
    }

    private void surfaceCreated(View view) {
        // Robolectric makes no real surface, so the holder's callbacks are invoked by hand to let
        // the movie start.
        SurfaceHolder holder = shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void movieStartsOnItsSurfaceAndItsEndReachesTheEngine() throws Exception {
        View view = loadMovie(640, 480);
        assertTrue(view.getParent() != null);
        // The view is attached when the movie loads, but the movie waits for its surface before
        // playing.
        assertFalse(player().isPlaying());
        surfaceCreated(view);
        assertTrue(player().isPlaying());

        AppLaunch.idle(10000);
        assertTrue(AppLaunch.engine().contains("PlayMovieEnd()"));
        assertEquals(View.INVISIBLE, view.getVisibility());

        // The next movie's view takes the place of this one.
        assertTrue(loadMovie(640, 480).getParent() != null);
        assertNull(view.getParent());
    }

    @Test
    public void tapSkipsAMovieThatDoesNotLoop() throws Exception {
        View view = loadMovie(640, 480);
        surfaceCreated(view);
        // A tap ends the movie early, with the same engine call and hidden view as a natural end.
        view.performClick();
        assertEquals("PlayMovieEnd()", AppLaunch.awaitEngine("PlayMovieEnd"));
        assertFalse(sound.isPlay(0));
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void eachResizeModeSizesTheMovieFromVideoAndScreen() throws Exception {
        // The screen is 320x470; the video 640x480.
        int[][] expected = {
                {0, 115, 320, 355},      // None: keeps the size made when the surface came
                {0, 0, 640, 480},        // VideoSize
                {0, 0, 320, 470},        // FullScreen
                {0, 115, 320, 355},      // FitWidth
                {-153, 0, 473, 470},     // FitHeight
                {0, 115, 320, 355},      // FitAuto: the smaller scale, width here
        };
        View view = loadMovie(640, 480);
        surfaceCreated(view);
        // The layout is checked after the Play and Stop that follow each mode. With the 320x470
        // screen and 640x480 video, FitWidth scales by 0.5 to 320x240 at top (470-240)/2 = 115.
        // FitHeight scales by 470/480 to a view 626 wide at left (320-626)/2 = -153.
        for (int type = 0; type < expected.length; type++) {
            sound.SetAutoResizeType(0, type);
            sound.Play(0, false);
            sound.Stop(0);
            int[] rect = expected[type];
            assertEquals("type " + type, rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3],
                    view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom());
        }
        // An explicit layout gives left, top, width and height: right is 10 + 100 = 110 and bottom
        // is 20 + 50 = 70.
        sound.SetVideoLayout(0, 10, 20, 100, 50);
        assertEquals(10 + "," + 20 + "," + 110 + "," + 70, view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom());
        sound.SetAutoResizeType(0, 2);
        sound.SetVideoLayout(0, 5, 5, 10, 10);
        sound.Play(0, false);
        // The explicit layout still holds with FullScreen chosen: right is 5 + 10 = 15, not the
        // screen's 320.
        assertEquals(15, view.getRight());
    }
}
