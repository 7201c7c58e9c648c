/*
 * Headless fragment that sends share text by mail or to Twitter, LINE or Facebook. Each social
 * call checks through PackageManager whether the service's app is installed and targets it,
 * otherwise opens a web share URL carrying the message URL-encoded by get64Str; every intent
 * starts in a new task. The constructor registers the instance with native code.
 */
package jp.daldabex;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PostFragment extends Fragment
{
    public PostFragment()
    {
        // Registration happens at construction, before the fragment is attached; methods that use
        // getActivity still need it attached.
        SetPostJavaObject();
    }

    // フラグメント生成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // No view is created; the fragment is used only for its methods.
        return null;
    }

    /**
     * The argument is a package name; NameNotFoundException means it is not installed.
     */
    boolean isAppInstalled(String uri)
    {
        PackageManager pm = getActivity().getPackageManager();
        boolean installed = false;
        try
        {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }
        return installed;
    }

    public void callMailer(String address, String subject, String body)
    {
        DebugLog.d("Bridge", address);
        DebugLog.d("Bridge", subject);
        DebugLog.d("Bridge", body);
        Uri uri = Uri.parse("mailto:" + address);
        Intent email = new Intent(Intent.ACTION_SENDTO, uri);
        // subject and body of email
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        // NEW_TASK lets the mail app start in its own task.
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(email);
    }

    public void callTwitter(String message)
    {
        // The app gets the raw text through ACTION_SEND, the web fallback gets it encoded in the
        // text parameter.
        callService("com.twitter.android", sendText(message), "https://twitter.com/intent/tweet?text=" + get64Str(message));
    }

    public void callLine(String message)
    {
        // Both the app URI and the web URL carry the encoded text.
        callService("jp.naver.line.android", new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + get64Str(message))),
                "https://line.me/R/msg/text/?" + get64Str(message));
    }

    public void callFacebook(String message)
    {
        callService("com.facebook.katana", sendText(message), "https://www.facebook.com/sharer/sharer.php?u=" + get64Str(message));
    }

    private Intent sendText(String message)
    {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, message);
        return send;
    }

    /**
     * Hands the message to the service's app when it is installed, else to its web page.
     */
    private void callService(String appPackage, Intent appIntent, String webUrl)
    {
        Intent intent;
        if (isAppInstalled(appPackage))
        {
            // setPackage limits the send intent to that app and returns the same intent.
            intent = appIntent.setPackage(appPackage);
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // エンコード
    public static String get64Str(String message)
    {
        // Null gives null, which the callers then append to their URLs as text.
        if (message == null)
        {
            return null;
        }
        try
        {
            // Form-style URL encoding in UTF-8: "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(message, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private native void SetPostJavaObject();
}
