/*
 * Holds the request settings and result fields shared by the per-method HTTP tasks and delivers
 * each result to the caller's Handler. A subclass's doInBackground runs the request on a worker
 * thread and fills status_coad, err_type, http_err_msg, http_ret_data and http_ret_size.
 * onPostExecute then runs on the UI thread, maps the status code to an outcome and packs
 * everything into a Bundle on a Message. err_type starts as Succeed and http_err_msg as null, so a
 * request with no I/O failure and a 200 or 204 status reports success.
 */
package jp.daldabex.network;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;

import jp.daldabex.DebugLog;

/**
 * Http通信用ベースクラス
 * ・通信処理はsub classで行う
 */
public abstract class HttpTaskBase extends AsyncTask<Void, Void, Void> {
    protected String request_encoding = "UTF-8";                           // 文字コード
    protected String response_encoding = "UTF-8";


    protected HTTPConnectFragment parent_fragment = null;
    protected String send_url = null;
    protected Handler ui_handler = null;
    protected byte[] send_param = null;
    /**
     * Response body from the subclass; it is put in the Bundle only when non-null.
     */
    protected byte[] http_ret_data = null;
    /**
     * Body length to report; receivers should use this rather than the array length, since a 204
     * reply sets a 4-byte array with size 0.
     */
    protected int http_ret_size = 0;
    protected HttpURLConnection urlCon = null;
    protected String http_err_msg = null;
    /**
     * Set to "" on 200 or 204 and sent as http_response when no error message exists; otherwise it
     * stays null.
     */
    protected String http_ret_msg = null;
    protected HTTPConnectFragment.Network_ErrorType err_type = HTTPConnectFragment.Network_ErrorType.Succeed;
    protected int timeout_msec;
    /**
     * Stays 0 until a subclass reads a response code; onPostExecute treats 0 as no response.
     */
    protected int status_coad;
    protected int sendID;
    protected String requestHeader = null;
    protected String LogType = "base";

    /**
     * コンストラクタ.
     * @param parent_fragment 親フラグメント
     * @param send_url 相手url
     * @param send_param 送信パラメータ
     * @param ui_handler ui側ハンドラー
     * @param timeout_msec 通信タイムアウト
     * @param sendID 送信ID
     * @param requestHeader リクエストヘッダ
     */
    public HttpTaskBase(HTTPConnectFragment parent_fragment, String send_url, byte[] send_param, Handler ui_handler, int timeout_msec, int sendID,String requestHeader) {
        this.parent_fragment = parent_fragment;
        this.send_url = send_url;
        this.ui_handler = ui_handler;
        this.send_param = send_param;
        this.timeout_msec = timeout_msec;
        err_type = HTTPConnectFragment.Network_ErrorType.Succeed;
        this.sendID = sendID;
        this.requestHeader = requestHeader;
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * バグラウンド処理.
     */
    @Override
    protected abstract Void doInBackground(Void... voids);

    /**
     * バグラウンド処理終了.
     */
    @Override
    protected void onPostExecute(Void v) {

        // Only 200 and 204 count as success. Redirects are not followed, so 3xx, 201 and every
        // other code fall into the default branch, which sets err_type and http_err_msg. 0 means
        // no response was read, and the I/O failure that doInBackground recorded stands.
        switch (status_coad) {
            case 0:
                break;

            case HttpURLConnection.HTTP_OK:
                // 成功
                DebugLog.d(LogType, "レスポンス取得に成功");
                http_ret_msg = "";
                break;

            case HttpURLConnection.HTTP_NO_CONTENT:
                // 成功
                DebugLog.d(LogType, "成功");
                // A 204 has no body, so a 4-byte placeholder is sent with size 0.
                http_ret_data = new byte[4];
                http_ret_size = 0;
                http_ret_msg = "";
                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                // 存在しないエンドポイント
                DebugLog.d(LogType, "存在しない");
                http_err_msg = "404 Not Found";
                err_type = HTTPConnectFragment.Network_ErrorType.NotFound;
                break;

            default:
                // コネクション（通信）エラー時
                DebugLog.d(LogType, "通信エラー");
                http_err_msg = "通信エラーが発生";
                err_type = HTTPConnectFragment.Network_ErrorType.Failed;
                break;

        }

        /*
            呼び出し元へ送信結果を返す
         */
        Message msg = new Message();
        Bundle bundle = new Bundle();
        // Success depends on http_err_msg, not the status: an I/O failure after a 200 was read
        // still reports false with IOエラー.
        if (http_err_msg != null) {
            bundle.putBoolean("http_post_success", false);
            bundle.putString("http_response", http_err_msg);

        } else {
            bundle.putBoolean("http_post_success", true);
            bundle.putString("http_response", http_ret_msg);
        }
        bundle.putInt("status_coad", status_coad);
        // The enum's position is sent, so reordering Network_ErrorType constants changes what
        // receivers decode.
        bundle.putInt("http_error_type", err_type.ordinal());
        bundle.putInt("sendID", sendID);
        bundle.putInt("http_ret_size", http_ret_size);
        if (http_ret_data != null) {
            bundle.putByteArray("http_ret_data", http_ret_data);
        }
        msg.setData(bundle);
        // Runs on the UI thread; a null ui_handler throws NullPointerException here.
        ui_handler.sendMessage(msg);
    }

}
