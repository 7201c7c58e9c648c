/*
 * Drives a native rendering engine from an Android GLSurfaceView and supplies it with glyph sizes
 * and glyph bitmaps drawn with Android text APIs. The first onDrawFrame call runs Init. Init
 * builds the shared Paint, the 32x32 alpha bitmap and the byte buffer, picks a landscape size and
 * passes it to the native mainInit. Each later frame calls mainRend and sleeps to pace itself.
 * GetFontInfo and RendFont need Init to have run, share the Paint, char array and Rect, and return
 * reused arrays, while capture reads the current framebuffer into a Bitmap.
 */
package jp.daldabex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.smrtbeat.SmartBeat;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
    private static int mWidth;
    private static int mHeight;
    /**
     * The constructor clears this, and the first frame sets it after Init, so each new renderer
     * initialises the native side once.
     */
    public static boolean mIsInit;
    private static final int mainVersion = 1;
    private static final int patchVersion = -1;
    private Context mContext;

    private Paint paint;
    private Typeface font1;
    private Typeface font2;
    private Typeface font3;

    private char[] text;
    /**
     * Single-element result holder returned by GetFontInfo; every call overwrites it in place.
     */
    private int FontSizeTemp[] = new int[1];
    private Rect bounds;

    private Canvas canvas;
    private Bitmap bitmap;
    /**
     * Holds 32*32 bytes, one per pixel of the ALPHA_8 bitmap, which is exactly the amount
     * copyPixelsToBuffer writes.
     */
    private ByteBuffer FontBuf;
    /**
     * These stay 0 until onSurfaceChanged runs, and Init treats 0 as a signal to use the display
     * metrics.
     */
    private int surface_width = 0;
    private int surface_height = 0;
    private static final String EXP_PATH = "/Android/obb/";

    public GLRenderer(final Context context) {

        mIsInit = false;

        mContext = context;

    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        SmartBeat.onSurfaceCreated(3, true);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surface_width = width;
        surface_height = height;
    }


    private native void mainInit(int width, int height);

    private native float mainRend();


    public void Init() {

        bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ALPHA_8);
        canvas = new Canvas(bitmap);

        text = new char[1];
        bounds = new Rect();
        paint = new Paint();
        FontBuf = ByteBuffer.allocate(32 * 32);

        font1 = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        font2 = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        // Call init [JNI]
        DebugLog.d("Java", "call mainInit()");
        WindowManager wm = ActivityGroupActivity.m_Instance.getWindowManager();
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        disp.getMetrics(dm);

        // Prefers the GL surface size when onSurfaceChanged has already reported one and falls
        // back to the full display size.
        if (surface_width > 0) {
            mWidth = surface_width;
            mHeight = surface_height;
        } else {
            mWidth = dm.widthPixels;
            mHeight = dm.heightPixels;
        }

        // Width must be more than height
        if (mWidth < mHeight) {
            int work = mWidth;
            mWidth = mHeight;
            mHeight = work;
        }

        mainInit(mWidth, mHeight);


    }


    public void onDrawFrame(GL10 gl) {

        if (!mIsInit) {
            Init();
            mIsInit = true;
        }

        SmartBeat.beginOnDrawFrame();

        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glEnable(GL10.GL_DEPTH_TEST);

        long start_time = System.nanoTime();

        // The value from mainRend is used as a per-second rate: 1000000 divided by it gives a
        // frame budget in microseconds, trimmed to 90%. For example, 60 gives about 15000 µs.
        float target_time = 1000000 / mainRend() * 0.9f;

        long end_time = System.nanoTime();
        float diff_time = (end_time - start_time) / 1000.0f;
        // This is the remaining budget in microseconds. If rendering took 4000 of 15000 µs, 11000
        // µs remain, which becomes 11000000 ns below.
        float sleep_time = -diff_time + target_time;

        // Sleep
        long sleep_nsec = (long) (sleep_time * 1000);
        // A frame that overran its budget gives a negative value and skips the sleep; an
        // interrupted sleep is ignored and the frame just ends early.
        if (sleep_nsec > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(sleep_nsec);
            } catch (Exception e) {
            }
        }

        SmartBeat.endOnDrawFrame();
    }


    /**
     * Returns the width of the glyph's tight ink bounds (right minus left), not its advance width.
     * Mode 0 selects font1 and every other mode selects font2.
     */
    public int[] GetFontInfo(int font_mode, int font_size, char char_code) {

        // Font mode
        switch (font_mode) {
            case 0:
                paint.setTypeface(font1);
                paint.setTextSize(font_size);
                break;
            case 1:
                paint.setTypeface(font2);
                paint.setTextSize(font_size);
                break;
            default:
                paint.setTypeface(font2);
                paint.setTextSize(font_size);
                break;
        }
        paint.setAntiAlias(true);

        // Font size
        text[0] = char_code;
        paint.getTextBounds(text, 0, 1, bounds);
        FontSizeTemp[0] = bounds.right - bounds.left;

        return FontSizeTemp;

    }

    public byte[] RendFont(int font_mode, int font_size, char char_code) {

        // Font mode
        switch (font_mode) {
            case 0:
                paint.setTypeface(font1);
                paint.setTextSize(font_size);
                break;
            case 1:
                paint.setTypeface(font2);
                paint.setTextSize(font_size);
                break;
            default:
                paint.setTypeface(font2);
                paint.setTextSize(font_size);
                break;
        }
        paint.setAntiAlias(true);
        // Font spacing
        float spacing = -paint.getFontMetrics().ascent;

        // Font size
        text[0] = char_code;
        paint.getTextBounds(text, 0, 1, bounds);

        // Clears the whole bitmap so pixels from the previous glyph do not remain.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setColor(Color.WHITE);
        // Shifting x by -bounds.left moves the leftmost inked pixel to column 0; ink beyond 32
        // pixels right or down is clipped.
        canvas.drawText(text, 0, 1, -bounds.left, spacing, paint);

        // The rewind is needed because copyPixelsToBuffer writes from the current position, which
        // the previous copy left at the end.
        FontBuf.rewind();
        bitmap.copyPixelsToBuffer(FontBuf);

        // Returns the buffer's backing array itself: 1024 alpha bytes, row by row, which the next
        // RendFont call overwrites.
        return FontBuf.array();

    }

    /**
     * Must run on the thread that holds the current GL context. It reads mWidth by mHeight pixels
     * from the origin, using the landscape sizes chosen in Init.
     */
    public static Bitmap capture() {
        int w = mWidth;
        int h = mHeight;
        int[] buf = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(buf);
        ib.position(0);

        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        // Keeps alpha and green and swaps the bytes at bits 0-7 and 16-23, exchanging red and blue
        // so GL's RGBA bytes fit the ARGB_8888 int layout.
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (buf[i] & 0xff00ff00)
                    | ((buf[i] & 0x00ff0000) >> 16)
                    | ((buf[i] & 0x000000ff) << 16);
        }

        Bitmap reversed = Bitmap.createBitmap(buf, w, h, Bitmap.Config.ARGB_8888);

        Matrix matrix = new Matrix();
        // GL rows start at the bottom, so a vertical flip makes the image upright.
        matrix.preScale(1.0f, -1.0f);

        return Bitmap.createBitmap(reversed, 0, 0,
                reversed.getWidth(), reversed.getHeight(), matrix, false);
    }
}
