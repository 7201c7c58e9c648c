package jp.daldabex;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches the app as a phone does: a fresh process (the static instance fields unset), the
 * activity started, its 2 s setup run, and the GL thread's part played, since Robolectric makes no
 * surface: the renderer is told of the surface and draws its first frame.
 */
public final class AppLaunch {
    public static final String[] APP_CLASSES = {
            "jp.daldabex.ActivityGroupActivity", "jp.daldabex.MainFragment", "jp.daldabex.SubViewFragment",
            "jp.daldabex.OutlineViewFragment", "jp.daldabex.network.HTTPConnectFragment",
            "jp.daldabex.sound.SoundFragment", "jp.daldabex.purchase.PurchaseFragment"};

    public static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> null);

    /** Drives the launched activity's lifecycle. */
    public static ActivityController<ActivityGroupActivity> controller;

    private AppLaunch() {
    }

    public static ActivityGroupActivity launch() throws Exception {
        for (String name : APP_CLASSES) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().equals("m_Instance")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field adjust = com.adjust.sdk.Adjust.class.getDeclaredField("defaultInstance");
        adjust.setAccessible(true);
        adjust.set(null, null);
        GLRenderer.mIsInit = false;
        jp.daldabex.network.HTTPConnectFragment.Authoriz = null;
        Field products = jp.daldabex.purchase.PurchaseFragment.class.getDeclaredField("_productList");
        products.setAccessible(true);
        ((List<?>) products.get(null)).clear();
        // Installing the app grants the normal permissions that its manifest asks for.
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowLog.clear();
        controller = Robolectric.buildActivity(ActivityGroupActivity.class).setup();
        ActivityGroupActivity activity = controller.get();
        idle(2000);
        drawFrame();
        idle(100);
        return activity;
    }

    /** Plays the GL thread's part: the surface is made, sized and drawn once. */
    public static void drawFrame() throws Exception {
        GLRenderer renderer = renderer();
        renderer.onSurfaceCreated(NO_GL, null);
        renderer.onSurfaceChanged(NO_GL, 1280, 720);
        renderer.onDrawFrame(NO_GL);
    }

    public static GLRenderer renderer() throws Exception {
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (GLRenderer) field.get(MainFragment.m_Instance.mGLSurfaceView);
    }

    /** A fragment that the launched app holds, by its tag without the "LT_" prefix. */
    @SuppressWarnings("unchecked")
    public static <T> T fragment(ActivityGroupActivity activity, String name) {
        return (T) activity.getFragmentManager().findFragmentByTag("LT_" + name);
    }

    /** A field of the app's own objects that the job's result is kept in. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The calls that reached the engine stand-in, in order. */
    public static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LibTest")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits up to 10 s for the engine to be told a call starting with prefix; returns it. */
    public static String awaitEngine(String prefix) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (String call : engine()) {
                if (call.startsWith(prefix)) return call;
            }
            idle(10);
            Thread.sleep(10);
        }
        throw new AssertionError("engine never told " + prefix + ": " + engine());
    }
}
