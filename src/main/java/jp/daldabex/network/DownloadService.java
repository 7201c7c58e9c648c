/*
 * Downloads the URL named in the intent extras to a file, reporting progress by broadcast and
 * failures through a native call. onHandleIntent opens an HTTP or HTTPS connection, using
 * HTTPConnectFragment's shared SSL context when it is set. It applies any request headers and
 * streams the body in 4 KB chunks to the output file, calling sendProgressBroadcast after each
 * chunk. The static m_CompErrorFlag is cleared when each download starts and checked on every
 * chunk; once it is set, the loop throws and the download is reported as Failed.
 */
package jp.daldabex.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.daldabex.DebugLog;

public class DownloadService extends IntentService {


	// タグ
	static final String TAG = "Download1";


	//SSL通信用の証明書
	static SSLContext m_MySSLContext;

	//ZeroDownloadErrorFlag
	static boolean m_CompErrorFlag = false;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			DebugLog.d(TAG, "bundle == null");
			return;
		}

		String urlStr = bundle.getString("url");
		int sendID = bundle.getInt("sendID");

		// Cleared per request because the flag is static and shared by every download this service
		// handles, so a value left from an earlier one would abort this one.
		m_CompErrorFlag = false;

		try {

			// 保存先ファイルパス
			String outputPath = bundle.getString("OutputPath");

			//TimeOut値
			int timeOut = bundle.getInt("timeOut");

			String requestHeader = bundle.getString("requestHeader");

			DebugLog.d(TAG,urlStr);

			// ダウンロードした際のファイルの受け取り準備
			URL url = new URL(urlStr);

			// デフォルトのファイル名
			String _downloadFile = HTTPConnectFragment.m_DownloadDir + "/" + getFilenameFromURL(urlStr);

			// Without OutputPath the file goes to HTTPConnectFragment.m_DownloadDir under the last
			// path segment of the URL.
			if (outputPath == null) {
				outputPath = _downloadFile;
			}
			DebugLog.d(TAG, outputPath);


			//HTTP接続設定
			HttpURLConnection httpConnect;

			if (urlStr.startsWith("https://")) {
				//SSL Connect
				HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
				if (HTTPConnectFragment.m_MySSLContext != null) {
					httpsConnection.setSSLSocketFactory(HTTPConnectFragment.m_MySSLContext.getSocketFactory());
				}
				httpConnect = httpsConnection;
			} else {
				//No SSL Connect
				httpConnect = (HttpURLConnection) url.openConnection();
			}

			if(requestHeader != null && requestHeader.length() > 0) {
				String[] reqHeader = requestHeader.split("&");
				if (reqHeader != null) {
					for (int i = 0; i < reqHeader.length; i++) {
						String[] itemStr = reqHeader[i].split("#");
						if (itemStr.length >= 2) {
							DebugLog.d("Header", "RequestHeader:" + itemStr[0] + ":" + itemStr[1]);
							httpConnect.setRequestProperty(itemStr[0], itemStr[1]);
						}
					}
				}
			}



			httpConnect.setUseCaches(false);
			//5分間はread_TimeOutをしない
			httpConnect.setReadTimeout(300000);
			// 接続開始
			httpConnect.setConnectTimeout(timeOut);
			httpConnect.connect();


			// getContentLength gives -1 when the server sends no length, which makes every
			// progress broadcast carry a percent of -1.
			int _fileSize = httpConnect.getContentLength();
			int _totalReadSize = 0;

			// ダウンロード準備
			DataInputStream dataInput = new DataInputStream(httpConnect.getInputStream());
			FileOutputStream fileOutput = new FileOutputStream(outputPath);
			byte[] buffer = new byte[1024 * 4];
			int read;

			while ((read = dataInput.read(buffer)) != -1) {
				if(m_CompErrorFlag){
					dataInput.close();
					fileOutput.close();
				}

				// When the flag is set, the streams were closed just above and this throws, so the
				// generic catch reports Failed rather than TimeOut.
				ErrorFlagChacke();
				fileOutput.write(buffer, 0, read);

				// 読み込んだ容量
				_totalReadSize += read;

				sendProgressBroadcast(_fileSize,_totalReadSize,outputPath,sendID,read);

			}

			FileDescriptor descriptor = fileOutput.getFD();
			// Forces the written bytes to the storage device before the streams are closed.
			descriptor.sync();

			dataInput.close();
			fileOutput.close();

			//　ダウンロードファイルサイズが不明の場合
			if(_fileSize < 0){
				// Passing the total as the file size yields a percent of 100, so
				// DownloadProgressBroadcastReceiver sees completion even though the size was
				// unknown.
				sendProgressBroadcast(_totalReadSize,_totalReadSize,outputPath, sendID, 0);
			}

			DebugLog.d(TAG,"FileDownLoadEnd:"+outputPath);

		} catch(IOException e){
			DebugLog.d(TAG,"IOException");
			// Connect and read timeouts surface as IOException, and so does any other I/O failure;
			// all are reported as TimeOut.
			FileReciveError(sendID, HTTPConnectFragment.Network_ErrorType.TimeOut.ordinal());
			e.printStackTrace();

		}
		catch (Exception e) {
			FileReciveError(sendID, HTTPConnectFragment.Network_ErrorType.Failed.ordinal());
			e.printStackTrace();
		}
	}

	/**
	 * エラーフラグがセットされているか？
	 * @throws Exception
	 */
	protected void ErrorFlagChacke()throws Exception {

		if(m_CompErrorFlag){
			throw new Exception("Zero Download Time Out");
		}
	}

	protected void sendProgressBroadcast(int fileSize,int readByteSize,String downloadPath, int sendID, int read){
		// 現在の状況を通知
		Intent intent = new Intent();
		int percent;
		if(fileSize < 0){//ファイルサイズが未定の場合は進行パーセントは不明とする
			percent = -1;
		}else {
			// The long cast keeps 100 × bytes from overflowing: 30,000,000 read of 60,000,000
			// gives 3,000,000,000 (beyond int) and then 50.
			percent = (int) (100 * (long) readByteSize / fileSize);
		}
		intent.putExtra("completePercent", percent);
		intent.putExtra("totalByte", readByteSize);
		intent.putExtra("fileSize", fileSize);
		intent.putExtra("filename", downloadPath);
		intent.putExtra("sendID", sendID);
		intent.putExtra("read", read);
		intent.setAction("DOWNLOAD_PROGRESS_ACTION");
		// Limits delivery to receivers inside this app.
		intent.setPackage(this.getBaseContext().getPackageName());
		this.getBaseContext().sendBroadcast(intent);
	}


	/**
	 * URLｌ名からファイル名を取り出す
	 * @param url URLを渡す
	 * @return URLからファイル名を切り出して返す
	 */
	protected String getFilenameFromURL(String url){
		String downloadPath = "";


		String[] downloadURL = url.split("\\?");
		String[] convertName;
		if(downloadURL != null) {
			convertName = downloadURL[0].split("/");
		}else{
			convertName = url.split("/");
		}
		downloadPath = convertName[convertName.length-1];



		return downloadPath;
	}



	/**
	 * ダウンロード失敗（サーバー接続がない、DNS問題？など）
	 * @param sendID C++側から指示された送信ID
	 * @param errorType エラー種別
	 */
	private native void FileReciveError(int sendID,int errorType);



}
