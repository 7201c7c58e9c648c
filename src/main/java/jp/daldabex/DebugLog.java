package jp.daldabex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Every logging method is empty, so a call costs only the building of its arguments. isDebug is
 * used only to gate stack trace printing, as in AssetLoader.
 */
public class DebugLog {
    //デバッグモード
    public static boolean isDebug = true;

    //デフォルトのタグ
    public static String m_DefaultTag = "Test";

    /**
     * デバッグモードの有効化
     * デバッグモードの有効化を行う。
     * AndroidManifest.xmlでdebuggableを読み込み、
     * debuggableがtrueの時だけデバッグモードになる。
     *
     * @param ctx コンテキスト
     */
    public static void LogInit(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = manager.getApplicationInfo(ctx.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            // If the lookup fails, isDebug keeps its default of true.
            return;
        }
        // Set from the manifest's debuggable flag. ActivityGroupActivity calls this once in
        // onCreate.
        isDebug = ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * Verboseログ（何も出力しない）
     *
     * @param tag タグ
     * @param text テキスト
     */
    public static void v(String tag, String text) {
    }

    /**
     * Verboseログ（何も出力しない）
     *
     * @param text テキスト
     */
    public static void v(String text) {
    }

    /**
     * Infoログ（何も出力しない）
     *
     * @param tag タグ
     * @param text テキスト
     */
    public static void i(String tag, String text) {
    }

    /**
     * Infoログ（何も出力しない）
     *
     * @param text テキスト
     */
    public static void i(String text) {
    }

    /**
     * Debugログ（何も出力しない）
     *
     * @param tag タグ
     * @param text テキスト
     */
    public static void d(String tag, String text) {
    }

    /**
     * Debugログ（何も出力しない）
     *
     * @param text テキスト
     */
    public static void d(String text) {
    }

    /**
     * Warningログ（何も出力しない）
     *
     * @param tag タグ
     * @param text テキスト
     */
    public static void w(String tag, String text) {
    }

    /**
     * Warningログ（何も出力しない）
     *
     * @param text テキスト
     */
    public static void w(String text) {
    }

    /**
     * Errorログ（何も出力しない）
     *
     * @param tag タグ
     * @param text テキスト
     */
    public static void e(String tag, String text) {
    }

    /**
     * Errorログ（何も出力しない）
     *
     * @param text テキスト
     */
    public static void e(String text) {
    }
}
