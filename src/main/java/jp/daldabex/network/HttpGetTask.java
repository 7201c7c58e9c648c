/*
 * Sends an HTTP GET to send_url on an AsyncTask worker thread and stores the status code and
 * response body in the fields of HttpTaskBase. The steps run in a fixed order: open the connection
 * with the optional SSL context, set the method, redirect and cache options and headers, connect,
 * read the status and body, then disconnect. All request properties must be set before connect(),
 * since HttpURLConnection rejects changes once connected. The base class's onPostExecute turns
 * these fields into the Message for ui_handler.
 */
package jp.daldabex.network;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.daldabex.DebugLog;

public class HttpGetTask extends HttpTaskBase {

    /**
     * コンストラクタ.
     * @param parent_fragment 親フラグメント
     * @param send_url 相手url
     * @param ui_handler ui側ハンドラー
     * @param timeout_msec 通信タイムアウト
     * @param sendID 送信ID
     * @param requestHeader リクエストヘッダ
     */
    public HttpGetTask(HTTPConnectFragment parent_fragment, String send_url, Handler ui_handler, int timeout_msec, int sendID, String requestHeader) {
        super(parent_fragment, send_url, null, ui_handler, timeout_msec, sendID, requestHeader);
        LogType = "gettest";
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
                HttpsURLConnection urlCon = (HttpsURLConnection) url.openConnection();
                if (HTTPConnectFragment.m_MySSLContext != null) {
                    // Sets the factory on this connection, and the next line also makes it the
                    // process-wide default for HttpsURLConnection.
                    urlCon.setSSLSocketFactory(HTTPConnectFragment.m_MySSLContext.getSocketFactory());
                    HttpsURLConnection.setDefaultSSLSocketFactory(HTTPConnectFragment.m_MySSLContext.getSocketFactory());
                }

                this.urlCon = urlCon;

            } else {
                this.urlCon = (HttpURLConnection) url.openConnection();
            }

            //キャッシュを使用しない
            this.urlCon.setUseCaches(false);
            //リクエストメソッド
            this.urlCon.setRequestMethod("GET");
            //リダイレクトを自動的に許可しない
            this.urlCon.setInstanceFollowRedirects(false);
            //返送パラメータ不要
            this.urlCon.setDoOutput(false);

            if (requestHeader != null && requestHeader.length() > 0) {
                // Each '&'-separated entry is split on '#' into name and value; entries with fewer
                // than two parts add nothing, so "Accept#text/html&bad" sets only Accept.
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
            this.urlCon.setReadTimeout(timeout_msec);       //応答タイムアウト

            // URL接続を開始
            this.urlCon.connect();

            DebugLog.d(LogType, "レスポンスコード：" + this.urlCon.getResponseCode());
            // status_coad stays 0 if no status line is read, which onPostExecute takes as no
            // response.
            status_coad = this.urlCon.getResponseCode();
            // When the body comes back null, http_ret_size is set to 0 and the result still
            // depends on status_coad.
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

            this.urlCon.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            http_err_msg = "IOエラー";
            // Malformed URLs and failed connects or reads all land here as TimeOut with message
            // IOエラー. If a status was read first, onPostExecute may still change err_type: 404
            // gives NotFound, and any code other than 200 and 204 gives Failed.
            err_type = HTTPConnectFragment.Network_ErrorType.TimeOut;
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }

        return null;
    }

}
