/*
 * Exercises MainFragment's device bridge: assets, storage, saved settings, device facts,
 * clipboard, store link, alarms, vibration, blocking POST and analytics. It also covers
 * PostFragment's sharing. Each test starts on an app launched fresh through AppLaunch. Results are
 * read back from Robolectric's shadows, the recorded engine calls, a local test server or the
 * AdjustPackages handler.
 */
package jp.daldabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Vibrator;
import android.provider.Settings;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ResponseData;
import com.adjust.sdk.SessionParameters;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.growthpush.GrowthPush;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Set anew before every test; tests that relaunch reassign both fields.
     */
    private ActivityGroupActivity activity;
    private MainFragment main;

    @Before
    public void launch() throws Exception {
        activity = AppLaunch.launch();
        main = AppLaunch.fragment(activity, "MainFragment");
    }

    @Test
    public void assetsAreOpenedReadSoughtAndClosed() throws Exception {
        // Handle 7 is chosen by the caller and echoed back in a one-element array; the asset holds
        // the 20 bytes 0123456789ABCDEFGHIJ.
        assertArrayEquals(new int[]{7}, main.AssetOpen("host0:app/_Data/data.bin", 7));
        assertEquals("01234", new String(main.AssetRead(7, 5)));
        // Whence 1 seeks from the current position: after reading 5 bytes the position is 5, plus
        // 2 gives 7, so the next read yields 789.
        assertArrayEquals(new int[]{7}, main.AssetSeek(7, 2, 1));
        assertEquals("789", new String(main.AssetRead(7, 3)));
        // Whence 2 seeks from the end: 20 minus 3 gives 17, which AssetTell then reports.
        assertArrayEquals(new int[]{17}, main.AssetSeek(7, -3, 2));
        assertArrayEquals(new int[]{17}, main.AssetTell(7));
        // A read asking for more than remains is cut short: from position 17 only the 3 bytes HIJ
        // are left.
        assertEquals("HIJ", new String(main.AssetRead(7, 10)));
        // A negative absolute offset is expected to report 0.
        assertArrayEquals(new int[]{0}, main.AssetSeek(7, -5, 0));
        main.AssetClose(7);
        // Once closed, the handle reads as null rather than throwing.
        assertNull(main.AssetRead(7, 1));
        // A missing asset reports -1 in place of the handle.
        assertArrayEquals(new int[]{-1}, main.AssetOpen("_Data/none.bin", 8));

        // Both the host0:app/ prefixed path and the bare Data/ path count as packaged assets,
        // while a _ExtraData path does not.
        assertArrayEquals(new int[]{1}, main.IsAssetFile("host0:app/_data.bin"));
        assertArrayEquals(new int[]{1}, main.IsAssetFile("Data/page.html"));
        assertArrayEquals(new int[]{0}, main.IsAssetFile("_ExtraData/data.bin"));

        // The loader is a private field of MainFragment, so it is reached by reflection.
        AssetLoader loader = AppLaunch.field(main, "mAssetLoader");
        loader.AssetOpen("Data/data.bin", 3);
        loader.AssetRead(3, 4);
        // AssetFullRead returns the whole file even though 4 bytes were already read from handle
        // 3, so it does not continue from the current position.
        assertEquals("0123456789ABCDEFGHIJ", new String(loader.AssetFullRead(3)));
        File copy = new File(MainFragment.LocalData_Path, "copy.bin");
        // Checking for absence first shows that AssetCopy, not something earlier, created the
        // file.
        assertFalse(loader.IsFile(copy.getPath()));
        loader.AssetCopy("Data/data.bin", copy.getPath());
        assertTrue(loader.IsFile(copy.getPath()));
        assertEquals("0123456789ABCDEFGHIJ", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void storageFoldersAndFreeSpace() {
        String nested = MainFragment.LocalDocuments_Path + "/save/slot/1";
        // Three missing folder levels are created in a single call.
        main.MakeDir(nested);
        assertTrue(new File(nested).isDirectory());

        // Registers 100 total, 20 free and 10 available blocks; the expected value uses the 10
        // available blocks, not the 20 free ones.
        ShadowStatFs.registerStats(activity.getFilesDir(), 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, main.GetFreeSDCardMemory());

        // Turning the sleep setting on must leave no dummy.txt behind in Documents.
        main.DisplyaSleepEnable(true);
        assertFalse(new File(MainFragment.LocalDocuments_Path, "dummy.txt").exists());
    }

    @Test
    public void savedSettingsAreKept() throws Exception {
        main.PutSystemIntData("stage", 12);
        main.PutSystemStringData("name", "ルイ");
        // A second launch clears the static instances, so these values can only come back from
        // persistent storage.
        MainFragment later = AppLaunch.fragment(AppLaunch.launch(), "MainFragment");
        assertEquals(12, later.PullSystemIntData("stage"));
        assertEquals("ルイ", later.PullSystemStringData("name"));
        // Keys never written give 0 for ints and null for strings.
        assertEquals(0, later.PullSystemIntData("missing"));
        assertNull(later.PullSystemStringData("missing"));
    }

    @Test
    public void deviceFacts() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        // The manufacturer is capitalised and put in front of the model.
        assertEquals("Acme X1", main.GetDeviceModel());
        ShadowBuild.setModel("acme X1");
        // When the model already starts with the manufacturer, the name is not doubled: "acme X1"
        // still gives "Acme X1".
        assertEquals("Acme X1", main.GetDeviceModel());
        assertEquals(android.os.Build.VERSION.RELEASE, main.GetOSVersion());
        assertEquals("1.0", main.getApplicationVersion());
        // The pattern demands a lowercase random, version 4, UUID.
        assertTrue(main.CreateUUID().matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", main.GetAndroidID());

        // The default locale is JVM-wide, so it is restored in finally to keep later tests
        // unaffected.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            // Language and country are joined with an underscore, and the country and currency
            // codes follow from the same default locale.
            assertEquals("ja_JP", main.getLocale());
            assertEquals("JP", main.GetCountryCode());
            assertEquals("JPY", main.GetMoneyCode());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void clipboardStoreAndUpdateDialog() {
        main.SetTextToClipBord("FRIEND-CODE-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FRIEND-CODE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        main.OpenMarket();
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        main.MakeVersionUpDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens the same store page; the idle lets the click's posted work
        // run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLaunch.idle(10);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        // Afterwards a new dialog is expected to be showing, distinct from the one that was
        // clicked.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void localNotificationsAreSetFiredAndCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The time is taken before scheduling so the trigger time can be checked within a 5 s
        // tolerance.
        long now = System.currentTimeMillis();
        // Delays are in seconds: 60 gives a trigger about 60000 ms after now.
        main.setLocalNotification("stamina", "text/plain", "Stamina is full", 60);
        main.setLocalNotification("event", "text/plain", "The event starts", 3600);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The earliest alarm is the 60 s stamina one, not the 3600 s event one.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(first.getTriggerAtMs() - (now + 60000)) < 5000);

        // Firing delivers the broadcast to LocalNotificationReceiver, which posts under the
        // identifier tag with id 0.
        alarms.fireAlarm(first);
        AppLaunch.idle(10);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification("stamina", 0);
        assertEquals("Stamina is full", shadowOf(shown).getContentText());

        main.cancelLocalNotification("event");
        // The assertion needs the fired alarm to have left the schedule, so cancelling "event" by
        // identifier leaves none.
        assertEquals(0, alarms.getScheduledAlarms().size());
        // A null MIME type is accepted, and cancelLocalNotificationAll removes the alarms of every
        // identifier at once.
        main.setLocalNotification("a", null, "a", 10);
        main.setLocalNotification("b", null, "b", 10);
        main.cancelLocalNotificationAll();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void vibrationStartsAndStops() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The duration is in milliseconds and reaches the vibrator unchanged.
        main.SetVibration(300);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        main.StopVibration();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void blockingFormPost() throws Exception {
        // The server is closed by try-with-resources; the invalid-URL case below needs no server.
        try (TestServer server = new TestServer()) {
            // post blocks until the response arrives, so the server's recorded request can be
            // asserted straight away.
            MainFragment.post(server.url("/form"), Map.of("id", "42"));
            assertEquals("POST", server.method);
            // The map is sent form-encoded as key=value.
            assertEquals("id=42", server.body);
            assertEquals("application/x-www-form-urlencoded;charset=UTF-8", server.headers.getFirst("Content-Type"));
            try {
                // A 404 status is turned into an IOException whose message carries the code.
                MainFragment.post(server.url("/missing"), Map.of());
                fail();
            } catch (IOException e) {
                assertEquals("Post failed with error code 404", e.getMessage());
            }
        }
        try {
            // A string that is not a URL fails with IllegalArgumentException before any connection
            // is made.
            MainFragment.post("no url", Map.of());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("invalid url: no url", e.getMessage());
        }
    }

    /** Keeps the packages that the Adjust SDK would send. */
    public static final class AdjustPackages implements IPackageHandler {
        /**
         * CopyOnWriteArrayList lets event() iterate while packages are still being added.
         */
        final List<ActivityPackage> added = new CopyOnWriteArrayList<>();

        /**
         * Every other handler call does nothing, so no package is sent anywhere.
         */
        public void init(IActivityHandler handler, Context context, boolean startsSending) { }
        public void addPackage(ActivityPackage activityPackage) { added.add(activityPackage); }
        public void sendFirstPackage() { }
        public void sendNextPackage(ResponseData responseData) { }
        public void closeFirstPackage(ResponseData responseData, ActivityPackage activityPackage) { }
        public void pauseSending() { }
        public void resumeSending() { }
        public void updatePackages(SessionParameters sessionParameters) { }
        public void teardown(boolean deleteState) { }

        /**
         * Polls up to 500 times with 10 ms sleeps, about 5 s, for an EVENT package whose
         * event_token matches, and otherwise fails listing every package seen.
         */
        ActivityPackage event(String token) throws InterruptedException {
            for (int i = 0; i < 500; i++) {
                for (ActivityPackage p : added) {
                    if (p.getActivityKind() == ActivityKind.EVENT && token.equals(p.getParameters().get("event_token"))) return p;
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no event " + token + " in " + added);
        }
    }

    @Test
    public void analyticsReachTheirServices() throws Exception {
        // The engine receives the advertising id followed by 1 once the asynchronous lookup
        // finishes, so the call is awaited.
        assertEquals("SetAdIdData(" + AdvertisingIdClient.getAdvertisingIdInfo(activity).getId() + ", 1)",
                AppLaunch.awaitEngine("SetAdIdData"));

        main.SmartBeatLog("battle start");
        main.SmartBeatLeaveBreadcrumbs("menu");
        // Indexes 0 and 1 hold because launch cleared the log.
        assertEquals("battle start", ShadowLog.getLogsForTag("SmartBeat").get(0).msg);
        assertEquals("breadcrumb: menu", ShadowLog.getLogsForTag("SmartBeat").get(1).msg);

        main.GrowthPushTag("rank", "gold");
        assertEquals("gold", GrowthPush.getInstance().getTags().get("rank"));

        // The handler is installed before relaunching, because launch clears the SDK's default
        // instance and the fresh instance is then built while this handler is set.
        AdjustPackages adjust = new AdjustPackages();
        AdjustFactory.setPackageHandler(adjust);
        try {
            activity = AppLaunch.launch();
            main = AppLaunch.fragment(activity, "MainFragment");
            main.AdjustSDKLog("login1", "user-7");
            main.AdjustSDKLogPurchase("buy123", 1.99, "USD", "user-7");
            main.AdjustSDKGDPR("gdpr01", "1", "0");
            // The user id travels as JSON in callback_params.
            assertEquals("{\"app_user_id\":\"user-7\"}", adjust.event("login1").getParameters().get("callback_params"));
            // A revenue of 1.99 is written with five decimals, as 1.99000.
            assertEquals("1.99000", adjust.event("buy123").getParameters().get("revenue"));
            assertEquals("USD", adjust.event("buy123").getParameters().get("currency"));
            // The two GDPR flags follow the user id in callback_params, in argument order.
            assertEquals("{\"app_user_id\":\"user-7\",\"ad_targeting_flg\":\"1\",\"analytics_flg\":\"0\"}",
                    adjust.event("gdpr01").getParameters().get("callback_params"));
        } finally {
            // Resetting the factory in finally keeps later tests on the default handler even when
            // an assertion fails.
            AdjustFactory.setPackageHandler(null);
        }
    }

    @Test
    public void mailAndPostsGoToTheirAppsOrWebPages() {
        PostFragment post = AppLaunch.fragment(activity, "PostFragment");
        // A SENDTO intent with a mailto: address carries the subject and body as extras.
        post.callMailer("support@example.com", "Help", "Body text");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body text", mail.getStringExtra(Intent.EXTRA_TEXT));

        // With none of the apps installed, each share falls back to a web page with the text
        // URL-encoded: "a b&c" becomes "a+b%26c".
        post.callTwitter("a b&c");
        assertEquals("https://twitter.com/intent/tweet?text=a+b%26c", shadowOf(activity).getNextStartedActivity().getDataString());
        post.callLine("a b&c");
        assertEquals("https://line.me/R/msg/text/?a+b%26c", shadowOf(activity).getNextStartedActivity().getDataString());
        post.callFacebook("a b&c");
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=a+b%26c", shadowOf(activity).getNextStartedActivity().getDataString());

        // Installing the three packages switches the same calls to intents aimed at those apps.
        for (String app : new String[]{"com.twitter.android", "jp.naver.line.android", "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        post.callTwitter("a b&c");
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        // The installed app gets a plain ACTION_SEND with the raw, unencoded text.
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("a b&c", tweet.getStringExtra(Intent.EXTRA_TEXT));
        post.callLine("a b&c");
        Intent line = shadowOf(activity).getNextStartedActivity();
        assertEquals("jp.naver.line.android", line.getPackage());
        assertEquals("line://msg/text/a+b%26c", line.getDataString());
        post.callFacebook("a b&c");
        assertEquals("com.facebook.katana", shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
