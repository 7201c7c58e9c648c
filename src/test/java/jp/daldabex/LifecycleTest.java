/*
 * Drives the launched activity with touch and key input, pause and resume, a push message and app
 * exit. It checks what reaches the engine, the sound player, the window and the notification
 * manager. The log is cleared after each launch, so the engine calls a test sees are only its own.
 */
package jp.daldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.growthpush.GrowthPush;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jp.daldabex.sound.SoundFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private ActivityGroupActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AppLaunch.launch();
        ShadowLog.clear();
    }

    @Test
    public void twoFingerGestureReachesTheEngineForEachPointer() {
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[0].id = 5;
        pointers[1].id = 9;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;
        long now = SystemClock.uptimeMillis();
        // Pointer index 1 is packed into the action's index bits, so this is pointer 9 going down
        // while pointer 5 is already held.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // With no index bits this is pointer index 0, so pointer 5 lifts.
        int firstUp = MotionEvent.ACTION_POINTER_UP;
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, secondDown, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, firstUp, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));

        // Each event is reported once per pointer, by id: the acting pointer gets 2 on down and 3
        // on up, and the other pointer gets 1.
        assertEquals(List.of("setTouch(5, 1, 10, 20)", "setTouch(9, 2, 30, 40)",
                "setTouch(5, 3, 10, 20)", "setTouch(9, 1, 30, 40)"), AppLaunch.engine());
    }

    @Test
    public void backKeyReachesTheEngineUnlessOnePressIsSkipped() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A press gives PushBackKey(0) on down, then SetMainTouchOn() and PushBackKey(1) on
        // release.
        assertEquals(List.of("PushBackKey(0)", "SetMainTouchOn()", "PushBackKey(1)"), AppLaunch.engine());

        ShadowLog.clear();
        // The skip swallows one full press, consuming the down and ignoring the up; it then clears
        // itself and leaves the activity running.
        activity.m_BackKeySkip = true;
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(AppLaunch.engine().isEmpty());
        assertFalse(activity.m_BackKeySkip);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void volumeKeyReleaseHidesTheSystemBarsAgainAfterThreeSeconds() {
        View decor = activity.getWindow().getDecorView();
        // Three seconds of earlier posted work run first, so the flags seen later can only come
        // from the key release.
        AppLaunch.idle(3000);
        decor.setSystemUiVisibility(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // At 2900 ms the bars are still shown; by 3100 ms the immersive flags are set again.
        AppLaunch.idle(2900);
        assertEquals(0, decor.getSystemUiVisibility());
        AppLaunch.idle(200);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
    }

    @Test
    public void pauseAndResumeReachTheEngineAndThePlayingSound() throws Exception {
        // Every source reports 60 s long with no preparation delay, so a player can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        File bgm = new File(activity.getFilesDir(), "bgm.ogg");
        // An empty file is enough, since the media info comes from the provider above.
        new FileOutputStream(bgm).close();
        SoundFragment sound = AppLaunch.fragment(activity, "SoundFragment");
        sound.LoadFile(0, bgm.getPath(), false);
        sound.Play(0, false);
        AppLaunch.idle(10);
        // Slot 0's MediaPlayer is reached by reflection through the sound manager's player array.
        Object[] slots = AppLaunch.field(AppLaunch.field(sound, "m_SndManager"), "m_SoundPlayer");
        MediaPlayer player = AppLaunch.field(slots[0], "mp");
        assertTrue(player.isPlaying());

        // Pausing must both stop the player and tell the engine; resuming restarts the same
        // player.
        AppLaunch.controller.pause();
        assertFalse(player.isPlaying());
        assertTrue(AppLaunch.engine().contains("OnSuspend()"));
        AppLaunch.controller.resume();
        assertTrue(player.isPlaying());
        assertTrue(AppLaunch.engine().contains("OnResume()"));
    }

    @Test
    public void pushBuildsANotificationThatOpensTheActivityWithThePushExtras() {
        Intent push = new Intent().putExtra("message", "New event").putExtra("growthpush", "{\"id\":1}");
        // The push receiver is called directly with the extras a push would carry.
        GrowthPush.getInstance().getReceiveHandler().onReceive(activity.getApplicationContext(), push);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ActivityGroupActivity.class.getName(), open.getComponent().getClassName());
        Bundle extras = open.getExtras();
        assertEquals("{\"id\":1}", extras.getString("growthpush"));
        assertEquals("New event", extras.getString("message"));
        // dialogType arrives as "none" alongside the forwarded message and growthpush extras.
        assertEquals("none", extras.getString("dialogType"));
        // SINGLE_TOP lets an already running activity receive the push intent rather than having a
        // new one stacked on top.
        assertNotEquals(0, open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Test
    public void appFinishEndsTheActivityAndTheProcess() {
        // A single call is expected to finish the activity, kill the process and clear the static
        // instance.
        activity.appFinish();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(null, ActivityGroupActivity.m_Instance);
    }
}
