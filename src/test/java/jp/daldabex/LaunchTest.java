/*
 * Checks one launch from end to end: the fragments the activity adds, that MainFragment is shown
 * and the renderer initialised, the folders made under the files directory, and the first calls
 * the engine receives.
 */
package jp.daldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.FragmentManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchAddsTheFragmentsMakesTheFoldersAndShowsTheMainFragment() throws Exception {
        ActivityGroupActivity activity = AppLaunch.launch();

        FragmentManager fm = activity.getFragmentManager();
        for (String tag : new String[]{"LT_PurchaseFragment", "LT_MainFragment", "LT_SubViewFragment",
                "LT_HTTPConnectFragment", "LT_SoundFragment", "LT_PostFragment"}) {
            assertNotNull(tag, fm.findFragmentByTag(tag));
        }
        Fragment main = fm.findFragmentByTag("LT_MainFragment");
        assertFalse(main.isHidden());
        // launch resets this flag to false first, so true shows that the launch itself initialised
        // the renderer.
        assertTrue(GLRenderer.mIsInit);

        String files = activity.getFilesDir().getPath();
        for (String dir : new String[]{"/Documents/db", "/tmp", "/Caches", "/_Data", "/_ExtraData"}) {
            assertTrue(dir, new File(files + dir).isDirectory());
        }
        String docs = files + "/Documents";
        assertTrue(AppLaunch.engine().contains("SetActivityJavaObject()"));
        // Documents is passed twice, as the second and the last argument.
        assertTrue(AppLaunch.engine().contains("SetFileDir(" + files + ", " + docs + ", " + files + "/tmp, "
                + files + "/Caches, " + docs + ")"));
        // 1280x720 is the size AppLaunch.drawFrame hands to onSurfaceChanged; the call is awaited
        // in case it arrives later.
        assertEquals("mainInit(1280, 720)", AppLaunch.awaitEngine("mainInit"));
    }
}
