/*
 * Robolectric tests of the GL renderer, driven without a real GL context. They check the first
 * frame's init size and the pacing of later frames, glyph widths and alpha bitmaps for three font
 * modes, and the EGL config chooser. The chooser runs against a fake driver that answers only
 * config queries. Screen capture is checked by shadowing glReadPixels with a fixed frame buffer.
 * Engine calls are read from AppLaunch.engine(), which the log clear in setup empties.
 */
package jp.daldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    private ActivityGroupActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AppLaunch.launch();
        ShadowLog.clear();
    }

    /**
     * A width of 0 skips onSurfaceChanged, so the first frame runs on the renderer's default size.
     */
    private GLRenderer firstFrame(int width, int height) {
        GLRenderer renderer = new GLRenderer(activity);
        if (width > 0) renderer.onSurfaceChanged(AppLaunch.NO_GL, width, height);
        renderer.onDrawFrame(AppLaunch.NO_GL);
        return renderer;
    }

    @Test
    public void firstFrameInitsInLandscapeThenFramesArePaced() throws Exception {
        // The surface is given as 720 by 1280, and init is reported as 1280 by 720 with the larger
        // side as width.
        GLRenderer renderer = firstFrame(720, 1280);
        assertTrue(GLRenderer.mIsInit);
        // Only the second frame is timed, after init has run in the first.
        long start = System.nanoTime();
        renderer.onDrawFrame(AppLaunch.NO_GL);
        long micros = (System.nanoTime() - start) / 1000;
        assertEquals(java.util.List.of("mainInit(1280, 720)", "mainRend()", "mainRend()"), AppLaunch.engine());
        // 60 frames a second, less 10%: 15000 µs a frame.
        assertTrue(micros + " µs", micros >= 14000);

        ShadowLog.clear();
        // With no surface change the default size is used, and init reports 470 by 320.
        firstFrame(0, 0);
        assertEquals("mainInit(470, 320)", AppLaunch.engine().get(0));
    }

    @Test
    public void glyphsGiveTheirWidthAndTheirAlphaBytes() throws Exception {
        GLRenderer renderer = AppLaunch.renderer();
        for (int mode = 0; mode < 3; mode++) {
            // The first entry of GetFontInfo is the glyph width: at size 24, 'W' is between 11 and
            // 32 in each mode and 'i' is narrower.
            int width = renderer.GetFontInfo(mode, 24, 'W')[0];
            assertTrue("mode " + mode + " width " + width, width > 10 && width <= 32);
            assertTrue(renderer.GetFontInfo(mode, 24, 'i')[0] < width);
            // RendFont returns one alpha byte per pixel of a 32 by 32 cell (1024 bytes); 'W' has
            // more than 50 inked bytes and a space has none.
            byte[] alpha = renderer.RendFont(mode, 24, 'W');
            assertEquals(32 * 32, alpha.length);
            int ink = 0;
            for (byte b : alpha) if (b != 0) ink++;
            assertTrue("mode " + mode + " ink " + ink, ink > 50);
            byte[] blank = renderer.RendFont(mode, 24, ' ');
            for (byte b : blank) assertEquals(0, b);
        }
    }

    /** The GPU driver's EGL: configs with their depth and stencil sizes. */
    private static final class Driver implements EGL10 {
        /**
         * Maps each config to {depth, stencil}; the configs are plain anonymous objects, so
         * lookups are by identity.
         */
        final Map<EGLConfig, int[]> sizes = new HashMap<>();
        final EGLConfig[] configs;

        Driver(int[]... depthAndStencil) {
            configs = new EGLConfig[depthAndStencil.length];
            for (int i = 0; i < configs.length; i++) {
                configs[i] = new EGLConfig() { };
                sizes.put(configs[i], depthAndStencil[i]);
            }
        }

        EGLConfig choose() {
            return new MainChooser().chooseConfig(this, null);
        }

        /**
         * Reads attribs[1] as the minimum depth and attribs[3] as the minimum stencil, so the
         * chooser's list must hold those values at those places. It counts every match and fills
         * found only up to size; a null found array is a count-only query.
         */
        public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] found, int size, int[] count) {
            count[0] = 0;
            for (EGLConfig config : configs) {
                if (sizes.get(config)[0] >= attribs[1] && sizes.get(config)[1] >= attribs[3]) {
                    if (found != null && count[0] < size) found[count[0]] = config;
                    count[0]++;
                }
            }
            return true;
        }

        /**
         * Assumes the caller's array can hold every config.
         */
        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] all, int size, int[] count) {
            System.arraycopy(configs, 0, all, 0, configs.length);
            count[0] = configs.length;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            // Any attribute other than depth size is answered with the stencil size.
            value[0] = sizes.get(config)[attribute == EGL_DEPTH_SIZE ? 0 : 1];
            return true;
        }

        // The chooser asks nothing else of the driver.
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    @Test
    public void chooserFallsBackFromDepth24To16To8ThenScansAllConfigs() {
        // A null GPU name keeps the chooser off the name-based path.
        MainFragment.mGpuName = null;
        // Depth 24 with stencil 8 is taken over depth 16 without stencil.
        Driver driver = new Driver(new int[]{16, 0}, new int[]{24, 8});
        assertSame(driver.configs[1], driver.choose());
        // With no depth 24, depth 16 with a stencil is taken.
        driver = new Driver(new int[]{16, 0}, new int[]{16, 8});
        assertSame(driver.configs[1], driver.choose());
        // Depth 8 with a stencil is the third choice.
        driver = new Driver(new int[]{8, 8}, new int[]{4, 0});
        assertSame(driver.configs[0], driver.choose());
        // No depth of 8 or more with a stencil: the scan takes depth 1 to 23 with a stencil.
        driver = new Driver(new int[]{4, 0}, new int[]{0, 8}, new int[]{4, 4});
        assertSame(driver.configs[2], driver.choose());
        // None with depth below 24: the last config with a stencil, else the first.
        driver = new Driver(new int[]{0, 8}, new int[]{0, 1}, new int[]{0, 0});
        // {0, 1} is the last config with a stencil, so it wins over {0, 8}.
        assertSame(driver.configs[1], driver.choose());
        driver = new Driver(new int[]{0, 0}, new int[]{0, 0});
        // No config has a stencil, so the first is returned.
        assertSame(driver.configs[0], driver.choose());
    }

    @Test
    public void listedGpusAlwaysScanAllConfigs() {
        // For the listed names the scan path picks the 16/8 config, while another name takes the
        // 24/8 one.
        Driver driver = new Driver(new int[]{24, 8}, new int[]{16, 8});
        // The lowercase entry shows the names are matched regardless of case.
        for (String gpu : new String[]{"PowerVR SGX 540", "powervr sgx 544mp", "PowerVR Rogue Hood"}) {
            MainFragment.mGpuName = gpu;
            assertSame(gpu, driver.configs[1], driver.choose());
        }
        MainFragment.mGpuName = "Adreno 640";
        assertSame(driver.configs[0], driver.choose());
        // The static name is reset so later tests take the normal path.
        MainFragment.mGpuName = null;
    }

    /** The GPU's frame buffer: GL rows from the bottom, RGBA bytes read as little-endian ints. */
    @Implements(GLES20.class)
    public static class FrameBuffer {
        /**
         * Set by each test before capture; the shadow copies it whole, whatever size or format is
         * asked for.
         */
        static int[] pixels;

        @Implementation
        public static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer buffer) {
            ((IntBuffer) buffer).put(pixels);
        }
    }

    @Test
    @Config(shadows = FrameBuffer.class)
    public void captureSwapsRedAndBlueAndFlipsTheRows() {
        // A 2 by 2 surface sets the size that capture reads.
        firstFrame(2, 2);
        // Bottom row: opaque red, green; top row: opaque blue, half-transparent white.
        FrameBuffer.pixels = new int[]{0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0x80FFFFFF};
        // Each int reads as 0xAABBGGRR and the bitmap holds 0xAARRGGBB, so red and blue swap, and
        // GL's bottom row becomes the image's lower row. The top-left pixel comes from 0xFFFF0000
        // in the top GL row and ends as 0xFF0000FF.
        Bitmap image = GLRenderer.capture();
        assertEquals(0xFF0000FF, image.getPixel(0, 0));
        assertEquals(0x80FFFFFF, image.getPixel(1, 0));
        assertEquals(0xFFFF0000, image.getPixel(0, 1));
        assertEquals(0xFF00FF00, image.getPixel(1, 1));
        assertEquals(2, image.getHeight());
    }
}
