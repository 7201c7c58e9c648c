/*
 * Sends an HTTP POST carrying send_param to send_url on an AsyncTask worker thread and stores the
 * status code and response body in the fields of HttpTaskBase. Configuration comes first: the
 * connection with the optional SSL context, then the method, redirect and cache flags, headers and
 * timeouts. The body is written after that, since writing opens the connection. The body's UTF-8
 * text decides its form: with an '=' it goes as text, otherwise as raw bytes, and a null or empty
 * send_param sends nothing. The base class's onPostExecute then reports the result to ui_handler.
 */
package jp.daldabex.network;

import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.daldabex.DebugLog;

public class HttpPostTask extends HttpTaskBase {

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
    public HttpPostTask(HTTPConnectFragment parent_fragment, String send_url, byte[] send_param, Handler ui_handler, int timeout_msec, int sendID, String requestHeader) {
        super(parent_fragment, send_url, send_param, ui_handler, timeout_msec, sendID, requestHeader);
        LogType = "posttest";
        this.parent_fragment = parent_fragment;
        this.send_url = send_url;
        this.ui_handler = ui_handler;
        this.send_param = send_param;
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
                // The cast holds for an https URL; without m_MySSLContext the default socket
                // factory applies.
                HttpsURLConnection urlCon = (HttpsURLConnection) url.openConnection();
                if (HTTPConnectFragment.m_MySSLContext != null) {
                    urlCon.setSSLSocketFactory(HTTPConnectFragment.m_MySSLContext.getSocketFactory());
                    // This also sets the process-wide default, so later HttpsURLConnection
                    // instances in the app use the same factory.
                    HttpsURLConnection.setDefaultSSLSocketFactory(HTTPConnectFragment.m_MySSLContext.getSocketFactory());
                }

                this.urlCon = urlCon;


            } else {
                this.urlCon = (HttpURLConnection) url.openConnection();
            }

            //キャッシュを使用しない
            this.urlCon.setUseCaches(false);
            //リクエストメソッド
            this.urlCon.setRequestMethod("POST");
            //リダイレクトを自動的に許可しない
            this.urlCon.setInstanceFollowRedirects(false);
            //送信パラメータを付加
            this.urlCon.setDoOutput(true);

            if (requestHeader != null && requestHeader.length() > 0) {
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

            if (send_param != null) {
                // A null or empty send_param skips writing, so connect() below sends the request
                // without a body.
                if (send_param.length > 0) {

                    try {
                        // Decoded only to look for '='; UTF-8 must exist on every Java platform,
                        // so the catch below is not reached.
                        String str = new String(send_param, "UTF-8");
                        // Example: "user=a&pass=b" is printed as text through PrintWriter, which
                        // encodes with the platform default charset, while a JSON body without '='
                        // is written as its original bytes.
                        if (str.indexOf("=") > -1) {
                            // 文字列で送信
                            PrintWriter writer = new PrintWriter(urlCon.getOutputStream());
                            writer.print(str);
                            writer.close();
                        } else {
                            // バイナリ形式
                            OutputStream out = this.urlCon.getOutputStream();
                            out.write(send_param);
                            out.flush();
                            out.close();
                        }


                    } catch (UnsupportedEncodingException e) {

                    }
                }
            }

            // If a body was written, the connection is already open, and the connect() below adds
            // nothing.
            // URL接続を開始
            this.urlCon.connect();

            DebugLog.d(LogType, "レスポンスコード：" + this.urlCon.getResponseCode());
            status_coad = this.urlCon.getResponseCode();
            // A null body leaves http_ret_size at 0 and the result rests on status_coad.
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
            // After a failure with no status read, status_coad stays 0 and onPostExecute keeps
            // TimeOut; if a status was read, 404 becomes NotFound and codes other than 200 and 204
            // become Failed.
            err_type = HTTPConnectFragment.Network_ErrorType.TimeOut;
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }

        return null;
    }

}
