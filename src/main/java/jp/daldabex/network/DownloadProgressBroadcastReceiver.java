package jp.daldabex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Relays DownloadService progress broadcasts to native code; the extras keys must match the ones
 * set in sendProgressBroadcast.
 */
public class DownloadProgressBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {


		Bundle bundle = intent.getExtras();
		int completePercent = bundle.getInt("completePercent");
		int totalByte = bundle.getInt("totalByte");
		int fileSize = bundle.getInt("fileSize");
		int sendID = bundle.getInt("sendID");
		int read = bundle.getInt("read");

		// Progress is always forwarded first, so native code gets the final progress call before
		// the completion call.
		FileReciveProgress(completePercent,totalByte,fileSize,sendID,read);

		if(completePercent == 100 || (fileSize >= 0 && totalByte >= fileSize)){
			FileReciveComplete(sendID,fileSize);
		}

	}

	/**
	 * ダウンロード進捗通知
	 * @param percent 通信進行パーセント
	 * @param readByte 受信済みデータ量
	 * @param totalByte 受信依頼容量
	 * @param sendID C++側から指示された送信ID
	 * @param read 今回読み込んだバイト数
	 */
	private native void FileReciveProgress(int percent,int readByte,int totalByte,int sendID,int read);
	/**
	 * ダウンロード完了通知
	 * @param sendID C++側から指示された送信ID
	 * @param totalByte 受信依頼容量
	 */
	private native void FileReciveComplete(int sendID, int totalByte);
}
