package jp.daldabex;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the Android that hosts the app here. Launches ActivityGroupActivity,
 * lets its 2 s setup run, plays the GL thread's part, and shows what the app did: the fragments
 * added, the calls that reached the engine stand-in, and the window as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityGroupActivity activity = AppLaunch.launch();

        System.out.println("Fragments added:");
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            System.out.println("  " + fragment.getTag() + (fragment.isHidden() ? " (hidden)" : " (shown)"));
        }
        System.out.println("Calls that reached the engine:");
        for (String call : AppLaunch.engine()) {
            System.out.println("  " + call);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start/window.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window (" + decor.getWidth() + "x" + decor.getHeight() + ") written to " + png.getAbsolutePath());
    }
}
