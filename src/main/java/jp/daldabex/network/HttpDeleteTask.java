/*
 * Sends an HTTP DELETE to send_url on an AsyncTask worker thread and leaves the outcome in the
 * fields inherited from HttpTaskBase. doInBackground opens the connection, applying
 * HTTPConnectFragment's SSL context to https URLs when one is set. It then adds the request
 * headers, sets timeouts, connects, and reads the status code and body. No request body is
 * written. onPostExecute in the base class then reads status_coad, err_type, http_err_msg and
 * http_ret_data to build the Message sent to ui_handler.
 */
package jp.daldabex.network;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.daldabex.DebugLog;

public class HttpDeleteTask extends HttpTaskBase {
    

    /**
     * コンストラクタ.
     * @param parent_fragment 親フラグメント
     * @param send_url 相手url
     * @param ui_handler ui側ハンドラー
     * @param timeout_msec 通信タイムアウト
     * @param sendID 送信ID
     * @param requestHeader リクエストヘッダ
     */
    public HttpDeleteTask(HTTPConnectFragment parent_fragment, String send_url, Handler ui_handler, int timeout_msec, int sendID, String requestHeader) {
        super(parent_fragment, send_url, null, ui_handler, timeout_msec, sendID, requestHeader);
        // Tag for this task's DebugLog lines, also used by onPostExecute in the base class.
        LogType = "deletetest";
        this.parent_fragment = parent_fragment;
        this.send_url = send_url;
        this.ui_handler = ui_handler;
        this.timeout_msec = timeout_msec;
        err_type = HTTPConnectFragment.Network_ErrorType.Succeed;
        this.sendID = sendID;
        this.requestHeader = requestHeader;
    }

    /**
     * バグラウンド処理.
     */
    @Override
    protected Void doInBackground(Void... voids) {

        try {
            // 接続先
            URL url = new URL(send_url);

            // HttpURLコネクション作成(https用)
            if (send_url.startsWith("https://")) {
                // The cast holds because an https URL opens an HttpsURLConnection; with no SSL
                // context set, the platform's default socket factory stays in use.
                HttpsURLConnection urlCon = (HttpsURLConnection) url.openConnection();
                if (HTTPConnectFragment.m_MySSLContext != null) {
                    urlCon.setSSLSocketFactory(HTTPConnectFragment.m_MySSLContext.getSocketFactory());
                    // Also replaces the process-wide default, so HttpsURLConnection instances
                    // opened later anywhere in the app get the same factory.
                    HttpsURLConnection.setDefaultSSLSocketFactory(HTTPConnectFragment.m_MySSLContext.getSocketFactory());
                }

                this.urlCon = urlCon;

            } else {
                this.urlCon = (HttpURLConnection) url.openConnection();
            }

            //キャッシュを使用しない
            this.urlCon.setUseCaches(false);
            //リクエストメソッド
            this.urlCon.setRequestMethod("DELETE");
            //リダイレクトを自動的に許可しない
            this.urlCon.setInstanceFollowRedirects(false);
            //返送パラメータ不要
            this.urlCon.setDoOutput(false);

            if (requestHeader != null && requestHeader.length() > 0) {
                // Headers come as name#value pairs joined by '&': "Accept#application/json&X-Id#7"
                // sets two properties. A pair with no '#' yields one part and is skipped, and
                // "A#b#c" sets A to b.
                String reqHeader_list[] = requestHeader.split("&");
                if (reqHeader_list != null) {

                    for (int i = 0; i < reqHeader_list.length; i++) {
                        String reqHeader[] = reqHeader_list[i].split("#");
                        if (reqHeader != null) {
                            if (reqHeader.length >= 2) {
                                DebugLog.d("Header","RequestHeader:" + reqHeader[0] + ":" + reqHeader[1]);
                                this.urlCon.setRequestProperty(reqHeader[0], reqHeader[1]);
                            }
                        }
                    }
                }
            }

            // タイムアウト設定
            this.urlCon.setConnectTimeout(timeout_msec);    //接続タイムアウト
            // One value bounds both the connect and each read; 0 means no limit.
            this.urlCon.setReadTimeout(timeout_msec);       //応答タイムアウト

            DebugLog.d(LogType, "Delete開始");

            // URL接続を開始
            this.urlCon.connect();

            // The first getResponseCode call sends the request and reads the status line, and the
            // second returns the stored code; a failure here leaves status_coad at 0.
            DebugLog.d(LogType, "レスポンスコード：" + this.urlCon.getResponseCode());
            status_coad = this.urlCon.getResponseCode();
            http_ret_data = HTTPConnectFragment.m_Instance.UnZipChack(urlCon);
            if (http_ret_data != null) {
                http_ret_size = http_ret_data.length;

                String res = new String(http_ret_data, "UTF-8");
                DebugLog.d(LogType, "body:" + res);
                DebugLog.d(LogType, "size:" + http_ret_size);
            } else {
                // データ取得に失敗
                http_ret_size = 0;
            }

            urlCon.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            http_err_msg = "IOエラー";
            // Every I/O failure, including a malformed URL or a refused connection, is recorded as
            // TimeOut. If no response arrived, status_coad stays 0 and onPostExecute keeps the
            // TimeOut.
            err_type = HTTPConnectFragment.Network_ErrorType.TimeOut;
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }

        return null;
    }

}
