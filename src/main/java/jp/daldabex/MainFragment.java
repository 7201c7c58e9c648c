/*
 * Hosts the app's OpenGL ES 3 surface and exposes device, storage, preference, asset, clipboard,
 * notification, sharing and analytics helpers on one fragment kept in a static field returned by
 * getInstance. onActivityCreated does setup only for the first instance: it records the instance,
 * starts the advertising-ID lookup, sends device data to native code, creates the data folders,
 * registers itself natively, starts the AssetLoader, swaps the activity content for the GL view
 * and finally hands the folder paths to native code. The asset methods rewrite incoming paths and
 * delegate to AssetLoader by integer handle, several returning one-element int arrays. Local
 * notifications live in eight parallel slots of identifier and PendingIntent.
 */
package jp.daldabex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.galnetra.blackcloverinfiniteknightsww.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.growthpush.GrowthPush;
import com.smrtbeat.SmartBeat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MainFragment extends Fragment
{
    /**
     * Suffixes appended to the internal files directory in onActivityCreated to form the tmp,
     * cache and documents folders.
     */
    public static final String TMP_PATH       = "/tmp";
    public static final String CACHES_PATH    = "/Caches";
    public static final String DOCUMENTS_PATH = "/Documents";
    public static final String EXP_PATH = "/Android/data/";
    // GCM
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Name of the private SharedPreferences file shared by every Put/Pull System*Data method.
     */
    private static final String SHARED_SERVICE_NAME = "bull";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    private static final String GCM_SUCCESS = "gcmSeverSuccess";
    /**
     * Set in onActivityCreated; AssetOpen strips LocalDocuments_Path from incoming names, so setup
     * must run before assets are opened.
     */
    public static String LocalData_Path = "";
    public static String LocalDocuments_Path = "";
    Context context;
    final int appId = 0;
    final String appKey = "YOUR_APP_KEY";//キーを入れてください。
    String mRegid = "";
    /**
     * Eight slots kept in step with m_pendingIntent: a slot is free while its identifier is null,
     * and index i also serves as the PendingIntent request code, so each slot owns a distinct
     * alarm.
     */
    String m_pendingIntentID[] = new String[8];
    PendingIntent m_pendingIntent[] = new PendingIntent[8];
    /**
     * Filled from the renderer string in onActivityCreated; may be null, in which case "unknown"
     * is logged.
     */
    public static String mGpuName;
    /**
     * Static, so it outlives any one fragment; once set, later onActivityCreated calls skip setup.
     */
    static MainFragment m_Instance;
    public GLSurfaceView mGLSurfaceView;
    private AssetLoader mAssetLoader;
    private ClipboardManager mClipboard;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Shown only until onActivityCreated replaces the activity content with the GL view.
        return inflater.inflate(R.layout.flagment, container, false);
    }


    /*
        アクティビティが生成されたときに呼ばれるコールバック
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // 画面の設定 1つ目の設定 透過モード
        getActivity().getWindow().setFormat(PixelFormat.TRANSPARENT);

        // Only the first fragment in the process performs setup; later instances return here with
        // their asset loader, clipboard and GL view left null.
        if (m_Instance != null)
        {
            return;
        }
        // インスタンスにする
        m_Instance = this;
        // Adid取得
        getAdId();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dmetrics = new DisplayMetrics();
        display.getMetrics(dmetrics);


        // opengl devicce select
        mGpuName = GLES10.glGetString(GLES10.GL_RENDERER);
        DebugLog.v("widthPixels", String.valueOf(dmetrics.widthPixels));
        DebugLog.v("heightPixels", String.valueOf(dmetrics.heightPixels));
        DebugLog.v("xdpi", String.valueOf(dmetrics.xdpi));
        DebugLog.v("ydpi", String.valueOf(dmetrics.ydpi));
        DebugLog.v("density", String.valueOf(dmetrics.density));
        DebugLog.v("scaledDensity", String.valueOf(dmetrics.scaledDensity));
        if (mGpuName != null)
        {
            DebugLog.v("gpu", mGpuName);
        }
        else
        {
            DebugLog.v("gpu", "unknown");
        }

        // Only the device name and OS release are filled in; the other four values go over as
        // empty strings.
        SetDeviceData(Build.DEVICE, Build.VERSION.RELEASE, "", "", "", "");
        // ファイルディレクトリの設定
        String dataFolder = getActivity().getFilesDir().getPath();
        // Every folder hangs off the internal files directory: for /x/files this gives
        // /x/files/Documents, /x/files/Documents/db, /x/files/tmp, /x/files/Caches, /x/files/_Data
        // and /x/files/_ExtraData.
        String documentsFolder = dataFolder + DOCUMENTS_PATH;
        String tmp = dataFolder + TMP_PATH;
        String cachesFolder = dataFolder + CACHES_PATH;
        LocalData_Path = dataFolder;
        LocalDocuments_Path = documentsFolder;
        // Documents is created before Documents/db; MakeDir can also build missing parents itself.
        MakeDir(dataFolder);
        MakeDir(documentsFolder);
        MakeDir(documentsFolder + "/db");
        MakeDir(tmp);
        MakeDir(cachesFolder);
        MakeDir(dataFolder + "/_Data");
        MakeDir(dataFolder + "/_ExtraData");
        // Registers this object with native code before the asset loader and the renderer are
        // created.
        SetActivityJavaObject();
        // アセットローダーの生成
        mAssetLoader = new AssetLoader();
        // Must be initialised before any Asset* call, since those methods use mAssetLoader
        // directly.
        mAssetLoader.Init(getActivity());

        // Needed by SetTextToClipBord, which fails on instances that skipped setup.
        mClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // GLSurfaceViewの生成
        mGLSurfaceView = new GLSurfaceView(getActivity());
        // コンテキストの設定
        mGLSurfaceView.setEGLContextClientVersion(3);
        // カラー
        mGLSurfaceView.setEGLConfigChooser(new MainChooser());
        // The renderer and config chooser depend on the ES 3 context requested just above.
        mGLSurfaceView.setRenderer(new GLRenderer(getActivity()));
        // コンテキストの保存
        mGLSurfaceView.setPreserveEGLContextOnPause(true);
        // 画面にViewを加える
        getActivity().setContentView(mGLSurfaceView);
        // Arguments fill Data, ExtraData, Tmp, Caches and db in that order, so the documents
        // folder goes in as both ExtraData and db.
        SetFileDir(dataFolder, documentsFolder, tmp, cachesFolder, documentsFolder);
        // 通知の設定
        // 設定を初期化
        for (int i = 0; i < m_pendingIntentID.length; i++)
        {
            // All slots start free, so setLocalNotification fills them from index 0.
            m_pendingIntentID[i] = null;
            m_pendingIntent[i] = null;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // アセットローダーの終了
        if (mAssetLoader != null)
        {
            // Null on instances that returned early from onActivityCreated.
            mAssetLoader.Term();
        }
    }


    public void finish()
    {
        getActivity().finish();
    }

    /**
     * Invokes Fragment.onPause directly, outside the normal lifecycle callbacks.
     */
    public void ActivityPause()
    {
        super.onPause();
    }

    // ClipBoard用
    public void SetTextToClipBord(String text)
    {
        ClipData.Item i = new ClipData.Item(text);
        String[] s = new String[1];
        s[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
        // Labelled "text_data" with a plain-text MIME type; setting it replaces whatever clip is
        // current.
        ClipData cd = new ClipData(new ClipDescription("text_data", s), i);

        mClipboard.setPrimaryClip(cd);
    }

    // PlayStoreを開く
    public void OpenMarket()
    {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    public void MakeVersionUpDialog()
    {
        // Kept in a field so the UI-thread Runnable can build the dialog from it.
        mActivity = getActivity();
        // Dialogs must be built on the UI thread, so callers on other threads can use this method.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                // アップデートアラートを生成
                dialog.setMessage("新しいバージョンがあります。PlayStoreで更新してください。")
                        .setTitle("重要")
                        .setPositiveButton("アップデート", new DialogInterface.OnClickListener()
                        {
                            // Opens the store page and then builds the dialog again, so the prompt
                            // returns after each tap; the dialog has only this button.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // PlayStoreを起動
                                MainFragment.getInstance().OpenMarket();
                                // 再度生成
                                MainFragment.getInstance().MakeVersionUpDialog();
                            }
                        }).show();
            }
        });
    }

    public static MainFragment getInstance()
    {
        // Null until the first onActivityCreated has run.
        return m_Instance;
    }

    public String getApplicationVersion()
    {
        try
        {
            // versionName from the installed package; "" when the lookup throws.
            return this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Creates dirPath; if mkdir fails, it rebuilds the parent path from all but the last segment,
     * creates that recursively, then retries once. Failures are not reported to the caller.
     */
    public void MakeDir(String dirPath)
    {
        File dir = new File(dirPath);
        if (!dir.exists())
        {
            DebugLog.v("CreateDir", "DirPath:" + dirPath);
            if (!dir.mkdir())
            {
                // For "/a/b/c" the split gives "", "a", "b", "c"; the loop joins the first three
                // into "/a/b", the leading empty segment restoring the leading slash.
                String[] dks = dirPath.split("/");
                // A single-segment path has no parent to build, so nothing more is tried.
                if (dks.length > 1)
                {
                    int count = 0;
                    String dirs = "";
                    while (count < dks.length - 1)
                    {
                        if (count != 0)
                        {
                            dirs += "/" + dks[count];
                        }
                        else
                        {
                            dirs += dks[count];
                        }
                        count++;
                    }
                    MakeDir(dirs);
                    dir.mkdir();
                }
            }
        }
    }

    /**
     * Measures the filesystem holding the internal files directory: available blocks times block
     * size, e.g. 250000 free blocks of 4096 bytes gives 1,024,000,000 bytes.
     */
    public long GetFreeSDCardMemory()
    {
        String sdcard = getActivity().getFilesDir().getAbsolutePath();
        StatFs stat = new StatFs(sdcard);
        long size;
        long free;
        // The long getters exist only from API 18; older releases use the int versions, and the
        // product is taken in long either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            size = stat.getBlockSizeLong();
            free = stat.getAvailableBlocksLong();
        }
        else
        {
            size = stat.getBlockSize();
            free = stat.getAvailableBlocks();
        }
        return size * free;
    }

    public void PutSystemIntData(String key, int value)
    {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SHARED_SERVICE_NAME, Context.MODE_PRIVATE);
        DebugLog.v("SystemSave", "Put:" + key + ":" + value);
        // commit writes synchronously and returns false on failure, which is only logged; the
        // caller gets no signal.
        if (!sharedPreferences.edit().putInt(key, value).commit())
        {
            DebugLog.v("PutSystemIntData", "PutError");
        }
    }

    public void PutSystemStringData(String key, String value)
    {
        DebugLog.v("SystemSave", "CallChack");
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SHARED_SERVICE_NAME, Context.MODE_PRIVATE);
        DebugLog.v("SystemSave", "Put:" + key + ":" + value);
        if (!sharedPreferences.edit().putString(key, value).commit())
        {
            DebugLog.v("PutSystemStringData", "PutError" + ":" + key + ";" + value);
        }
    }

    public int PullSystemIntData(String key)
    {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SHARED_SERVICE_NAME, Context.MODE_PRIVATE);
        // A missing key yields 0, the same as a stored 0.
        int data = sharedPreferences.getInt(key, 0);
        DebugLog.v("SystemLoad", "Pull:" + key + ":" + data);
        return data;
    }

    public String PullSystemStringData(String key)
    {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SHARED_SERVICE_NAME, Context.MODE_PRIVATE);
        // A missing key yields null.
        String data = sharedPreferences.getString(key, null);
        DebugLog.v("SystemLoad", "Pull:" + key + ":" + data);
        return data;
    }

    public String CreateUUID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Turns an engine path into an asset name: the "host0:app/" prefix is removed, or as many
     * leading characters as LocalDocuments_Path has are cut, then one leading underscore is
     * dropped. E.g. "host0:app/_Data/a.bin" becomes "Data/a.bin".
     */
    public int[] AssetOpen(String fileName, int flag)
    {
        int[] result = new int[1];
        String FileName = "";
        {
            if (fileName.indexOf("host0:app/") == 0)
            {
                FileName = fileName.substring("host0:app/".length());
            }
            else if (fileName.indexOf(LocalDocuments_Path) >= 0)
            {
                FileName = fileName.substring(LocalDocuments_Path.length());
            }
            else
            {
                FileName = fileName;
            }
        }
        if (FileName.indexOf('_') == 0)
        {
            FileName = FileName.substring(1);
        }
        // The handle from AssetLoader goes back in a one-element array, as with AssetSeek and
        // AssetTell.
        result[0] = mAssetLoader.AssetOpen(FileName, flag);
        return result;
    }

    /**
     * Same prefix and underscore stripping as AssetOpen, minus the documents case, then names
     * outside Data/ and ExtraData/ are placed under Data/: "host0:app/_ExtraData/x" becomes
     * "ExtraData/x", "img.png" becomes "Data/img.png".
     */
    public int[] IsAssetFile(String fileName)
    {
        // アセットからファイルが開くかどうか
        String FileName = "";
        {
            if (fileName.indexOf("host0:app/") == 0)
            {
                FileName = fileName.substring("host0:app/".length());
            }
            else
            {
                FileName = fileName;
            }
        }
        if (FileName.indexOf('_') == 0)
        {
            FileName = FileName.substring(1);
        }
        if (FileName.indexOf("ExtraData/") != 0 && FileName.indexOf("Data/") != 0)
        {
            FileName = "Data/" + FileName;
        }
        int[] ret = new int[1];
        ret[0] = mAssetLoader.IsAssetFile(FileName);
        return ret;
    }

    /**
     * fd is a handle returned by AssetOpen; the bytes come straight from AssetLoader.
     */
    public byte[] AssetRead(int fd, int length)
    {
        return mAssetLoader.AssetRead(fd, length);
    }

    public int[] AssetSeek(int fd, int offset, int whence)
    {
        int ret[] = new int[1];
        // whence is passed through unchanged to AssetLoader.
        ret[0] = mAssetLoader.AssetSeek(fd, offset, whence);
        return ret;
    }

    public int[] AssetTell(int fd)
    {
        int ret[] = new int[1];
        ret[0] = mAssetLoader.AssetTell(fd);
        return ret;
    }

    public void AssetClose(int fd)
    {
        mAssetLoader.AssetClose(fd);
    }

    public void DisplyaSleepEnable(boolean e)
    {
        AssetLoader.AssetFlush();
    }

    /**
     * Avoids doubling the maker's name: maker "Acme" with model "AcmeX1" returns "AcmeX1", maker
     * "acme" with model "X1" returns "Acme X1". startsWith is case-sensitive.
     */
    public String GetDeviceModel()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer))
        {
            return capitalize(model);
        }
        else
        {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character; null or empty gives "", and a string already starting
     * upper-case comes back unchanged.
     */
    private String capitalize(String s)
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        }
        else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // GetDevickVer
    public String GetOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /*
        呼び出し元スレッドをブロッキングして、指定されたURLにデータをPOSTします。
     */
    public static void post(String url, Map<String, String> params) throws IOException
    {
        // A malformed URL surfaces as IllegalArgumentException, leaving IOException for network
        // and status failures.
        URL _url;
        try
        {
            _url = new URL(url);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException("invalid url: " + url);
        }

        // バイナリ生成処理。application/x-www-form-urlencoded で送信したい場合の例。
        StringBuilder bodyBuilder = new StringBuilder();
        // Joins entries as key=value separated by '&' in the map's iteration order, appending them
        // as given, so callers pass values already encoded: {a=1, b=2} gives "a=1&b=2".
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext())
            {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        byte[] bytes = body.getBytes();

        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) _url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The declared length must match the bytes written below; the body goes out without
            // chunking.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");

            // HTTPヘッダの設定
            // application/x-www-form-urlencoded の場合 (今回はこっち)
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // OutputStreamで送信
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            // Waits for the reply; any status but 200, including other 2xx codes, is thrown as
            // IOException.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                // 通信エラー
                throw new IOException("Post failed with error code " + status);
            }
        }
        finally
        {
            // Runs on success and on failure, so the connection is always released.
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }


    /**
     * Sets an alarm second seconds from now, kept in the first free slot under identifier, that
     * shows text as a notification. With every slot in use, nothing is set.
     */
    public void setLocalNotification(String identifier, String typeMime, String text, long second)
    {
        for (int i = 0; i < m_pendingIntentID.length; i++)
        {
            if (m_pendingIntentID[i] == null)
            {
                Intent intent = new Intent(getActivity(), LocalNotificationReceiver.class);
                intent.setType(typeMime);
                intent.putExtra("identifier", identifier);
                intent.putExtra("text", text);
                // Request code i keeps each slot's PendingIntent distinct; FLAG_UPDATE_CURRENT
                // replaces the extras of an existing one with the same code.
                m_pendingIntent[i] = PendingIntent.getBroadcast(getActivity(), i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                m_pendingIntentID[i] = identifier;
                AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // Wall-clock alarm that wakes the device; second is in seconds, so 90 fires 90000
                // ms from now.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + second * 1000, m_pendingIntent[i]);
                return;
            }
        }
    }

    /**
     * Finds the slot holding identifier; with duplicates the highest index wins, as the loop never
     * stops early. An unknown identifier does nothing.
     */
    public void cancelLocalNotification(String identifier)
    {
        int findId = -1;
        boolean find = false;
        for (int i = 0; i < m_pendingIntentID.length; i++)
        {
            if (m_pendingIntentID[i] != null)
            {
                if (m_pendingIntentID[i].equals(identifier))
                {
                    find = true;
                    findId = i;
                }
            }
        }
        if (!find) return;
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        am.cancel(m_pendingIntent[findId]);
        // Clearing the identifier frees the slot; its PendingIntent is overwritten when the slot
        // is reused.
        m_pendingIntentID[findId] = null;
    }

    /**
     * Cancels every occupied slot and clears both arrays, leaving all eight free.
     */
    public void cancelLocalNotificationAll()
    {
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < m_pendingIntentID.length; i++)
        {
            if (m_pendingIntentID[i] != null)
            {
                am.cancel(m_pendingIntent[i]);
                m_pendingIntent[i] = null;
                m_pendingIntentID[i] = null;
            }
        }
    }

    public void sendEvent(int id)
    {
    }

    private native void SetDeviceData(String deviceName, String OsVer, String deviceBrand, String deviceScreenSize, String dpi, String orientation);

    private native void SetFileDir(String Data, String ExtraData, String Tmp, String Caches, String db);

    private native void mainTerm();

    private native void setTouch(int action, int id, int x, int y);

    private native void SetActivityJavaObject();

    /**
     * Receives the advertising ID with 1 when ad tracking is allowed, and 0 when it is limited or
     * the lookup failed.
     */
    private native void SetAdIdData(String adId, int isOptOut);


    //Locale
    public String getLocale()
    {
        // E.g. "ja_JP"; GetCountryCode then gives "JP".
        return Locale.getDefault().toString();
    }

    //CountryCode
    public String GetCountryCode()
    {
        return Locale.getDefault().getCountry();
    }

    //MoneyCode
    public String GetMoneyCode()
    {
        // Currency.getInstance throws IllegalArgumentException when the default locale's country
        // has no supported currency, such as a locale with no country.
        return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }

    //GetAndroidId
    public String GetAndroidID()
    {
        // Uses the content resolver of ActivityGroupActivity.m_Instance rather than this
        // fragment's activity, so that static must be set.
        return Settings.Secure.getString(ActivityGroupActivity.m_Instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * time is in milliseconds.
     */
    public void SetVibration(int time)
    {
        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
    }

    public void StopVibration()
    {
        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    /**
     * The advertising-ID lookup blocks and may not run on the main thread, so a plain background
     * thread does it and reports through SetAdIdData.
     */
    public void getAdId()
    {
        new Thread(new Runnable()
        {
            // 処理したい内容をrunの中に足して行く
            public void run()
            {
                DebugLog.v("adid", "getAdId Call");
                // 例外処理
                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ActivityGroupActivity.m_Instance.getApplicationContext());
                    // Advertising ID
                    String adid = adInfo.getId();
                    // 広告トラッキングを制限するユーザーの設定の変更を反映する
                    boolean isOptOut = adInfo.isLimitAdTrackingEnabled();

                    DebugLog.d("DEBUG", "AndroidAdID : " + adid);
                    DebugLog.d("DEBUG", "OptoutFlag : " + String.valueOf(isOptOut));
                    // The flag is inverted: native code gets 1 when limit-ad-tracking is off.
                    SetAdIdData(adid, isOptOut ? 0 : 1);
                }
                catch (Exception e)
                {
                    DebugLog.v("adid", "Error:" + e.getMessage());
                    // Any exception reports an empty ID with 0, so the native side always receives
                    // one call.
                    SetAdIdData("", 0);
                }
            }
        }).start();
    }

    // SmartBeat
    public void SmartBeatLog(String message)
    {
        SmartBeat.log(message);
    }

    public void SmartBeatLeaveBreadcrumbs(String tag)
    {
        SmartBeat.leaveBreadcrumbs(tag);
    }

    // AdjustSDK
    public void AdjustSDKLog(String token, String userID)
    {
        AdjustEvent ade = new AdjustEvent(token); // イベントのアラートトークンを渡し、AdjustEventインスタンスを構成します。
        // Added at session level, so the user ID rides along beyond this single event.
        Adjust.addSessionCallbackParameter("app_user_id", userID);
        Adjust.trackEvent(ade);
    }

    public void AdjustSDKLogPurchase(String token, double cost, String currency, String userID)
    {
        // AdJustSDK
        AdjustEvent ade = new AdjustEvent(token); // イベントのアラートトークンを渡し、AdjustEventインスタンスを構成します。
        // Revenue must be set before trackEvent to travel with the event.
        ade.setRevenue(cost, currency);                // イベント完了時に、必要に応じて総収益を設定できます。
        Adjust.addSessionCallbackParameter("app_user_id", userID);
        Adjust.trackEvent(ade);                       // AdjustのSDKにTrackイベントを送信してください。
    }

    public void AdjustSDKGDPR(String eventToken, String isAdsTrackingFlag, String isAnalyticsFlag)
    {
        AdjustEvent ade = new AdjustEvent(eventToken);
        // Both flags are sent as the strings passed in, unconverted.
        ade.addCallbackParameter("ad_targeting_flg", isAdsTrackingFlag);
        ade.addCallbackParameter("analytics_flg", isAnalyticsFlag);
        Adjust.trackEvent(ade);
    }

    public void GrowthPushTag(String key, String value)
    {
        GrowthPush.getInstance().setTag(key, value);
    }

    public String getAccountName()
    {
        return "";
    }

    public String getGCMKey()
    {
        return "";
    }
}
