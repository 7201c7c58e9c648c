/*
 * Runs HTTP requests, file downloads, hashing and AES/RSA encryption for native code, and returns
 * results through native callbacks. onActivityCreated calls Initialize once per process, guarded
 * by the static m_Instance. Initialize registers a download-progress receiver, calls
 * SetNetworkJavaObject and builds a pool of request slots; onDestroy calls Term to release them.
 * The synchronous methods block the caller and report directly. The _Async methods move to the UI
 * thread, claim a free slot and start a task whose handler reports through GetRequestEnd and then
 * frees the slot. A pending static Authoriz value is used up by the next async request or download
 * as an Authorization header.
 */
package jp.daldabex.network;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jp.daldabex.DebugLog;
import jp.daldabex.MainFragment;

/**
 * C++との橋渡しクラス
 */
public class HTTPConnectFragment extends Fragment {

	/**
	 * Static, so every instance shares it; Initialize sets it to LocalData_Path plus "/tmp", and
	 * SetDownloadDir overrides it.
	 */
	static String m_DownloadDir;
	int m_SendID;
	String m_Url;
	String m_Post;

	/**
	 * Milliseconds, applied to both connect and read, and also handed to the async tasks and the
	 * download service.
	 */
	int m_TimeOutMSec;
	/**
	 * Set only after the first Initialize succeeds. onActivityCreated uses it to skip setup, and
	 * the async methods pass it to each task.
	 */
	public static HTTPConnectFragment m_Instance;

	/**
	 * One-shot value: the next async GET, DELETE, POST, PUT, PATCH or FileDownload_Async prepends
	 * "Authorization#<value>&" to its header string and then clears it.
	 */
	public static String Authoriz;

	/**
	 * When null, HTTPS connections keep the platform's default socket factory; LoadSSL fills it.
	 */
	public static SSLContext m_MySSLContext = null;
	/**
	 * Only ordinal() crosses to native code as errorType, so reordering the constants changes what
	 * native code receives (Succeed is 0, DataError 1, Failed 2).
	 */
	public static enum Network_ErrorType{Succeed,DataError,Failed,TimeOut,NotFound,StringCoadError};

	/**
	 * One pool slot that pairs a busy flag with the handler that async tasks report to.
	 * runOnUiThread runs the block at once when called on the UI thread, as from
	 * onActivityCreated, so handle is set before the constructor returns.
	 */
	public class RequestHandleData{
		public boolean use;
		public HttpPostHandler handle;

		public RequestHandleData(){
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// mErrorType, mSendID, mStatusCoad, http_ret_data and http_ret_size are not
					// declared in this class, so they come from HttpPostHandler itself.
					handle = new HttpPostHandler(){

						@Override
						public void onPostCompleted(String mess) {
							GetRequestEnd(mErrorType,mess,mSendID,mStatusCoad,http_ret_data,http_ret_size);
							// The flag is cleared only after native code has been told, which
							// returns the slot to SerchFreeHandle's pool.
							use = false;
						}

						@Override
						public void onPostFailed(String mess) {
							// A failed task may carry no body, so a zeroed 4-byte array is passed
							// to keep the native argument non-null.
							if(http_ret_data == null)
							{
								http_ret_data = new byte[4];
							}
							GetRequestEnd(mErrorType,mess,mSendID,mStatusCoad,http_ret_data,http_ret_size);
							use = false;
						}
					};
				}
			});
			use = false;
		}
	}

	RequestHandleData[] m_HandleList = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The fragment has no UI and only hosts the networking code.
		return null;
	}
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
    	super.onActivityCreated(savedInstanceState);
    	// Only the first instance to reach this point initializes. Initialize(30000,4) means a
    	// 30-second timeout and four slots, so a fifth concurrent async request is reported as
    	// Failed.
    	if(m_Instance != null)
    		return;
		Initialize(30000,4);
		m_Instance = this;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Term();
    }

    IntentFilter m_IntentFilter;
    DownloadProgressBroadcastReceiver m_ProgressReceiver;
	/**
	 * Order matters: the receiver is registered and the native side receives this object before
	 * the slot pool exists.
	 */
	public void Initialize(int timeOutMSec,int handleNum)
	{
		m_TimeOutMSec = timeOutMSec;

		m_ProgressReceiver = new DownloadProgressBroadcastReceiver();
        m_IntentFilter = new IntentFilter();
        // Progress broadcasts with this action reach m_ProgressReceiver until Term unregisters it.
        m_IntentFilter.addAction("DOWNLOAD_PROGRESS_ACTION");
        getActivity().registerReceiver(m_ProgressReceiver, m_IntentFilter);

        SetNetworkJavaObject();

        m_HandleList = new RequestHandleData[handleNum];
        for(int i=0;i<m_HandleList.length;i++)
        {
        	m_HandleList[i] = new RequestHandleData();
        }
        m_DownloadDir = MainFragment.LocalData_Path+"/tmp";
	}
	/**
	 * Drops every slot and the pool itself, then unregisters the receiver that Initialize
	 * registered.
	 */
	public void Term()
	{
		for(int i=0;i<m_HandleList.length;i++)
        {
        	m_HandleList[i] = null;
        }
        m_HandleList = null;
        getActivity().unregisterReceiver(m_ProgressReceiver);
	}

	String m_EncodeKey;
	/**
	 * The key's UTF-8 bytes become the raw AES key, so they must be 16, 24 or 32 bytes long; any
	 * other length makes Encode and Decode return "".
	 */
	public void SetEncodeKey(String key)
	{
		m_EncodeKey = key;
	}

	/**
	 * UTF-8 text is encrypted with AES/ECB/PKCS5Padding and then URL-safe Base64 encoded. A 5-byte
	 * input pads to one 16-byte block, which gives 24 Base64 characters. NO_WRAP is not passed, so
	 * the output ends with a line break.
	 */
	public String Encode(String data)
	{
		String encoded = encrypt_AES128ECB(data.getBytes(StandardCharsets.UTF_8), m_EncodeKey);
		return encoded == null ? "" : encoded;
	}
	/**
	 * The reverse of Encode; bad Base64, a wrong key or bad padding all give "".
	 */
	public String Decode(String data)
	{
		byte[] decoded = decrypt_AES128ECB(data, m_EncodeKey);
		return decoded == null ? "" : new String(decoded, StandardCharsets.UTF_8);
	}
	public void SetDownloadDir(String dir)
	{
		m_DownloadDir = dir;
	}
	/**
	 * Returns false when there is no active network, because getActiveNetworkInfo returns null in
	 * that case.
	 */
	public boolean isConnectNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Reads the whole response into memory in 4096-byte chunks. The body is inflated only when
	 * Content-Encoding equals "gzip" exactly (case-sensitive). Returns null only if getInputStream
	 * gives null.
	 */
	public byte[] UnZipChack(HttpURLConnection con) throws IOException {
		// gzip圧縮されているかどうかのチェック
		boolean isGzipUsed = false;
		String encoding = con.getHeaderField("Content-Encoding");
		if (encoding != null && encoding.equals("gzip")) {
			isGzipUsed = true;
		}
 
		// GETレスポンスの取得（解凍済み）
		byte[] body = null;
		InputStream apiInput = con.getInputStream();
		if (apiInput != null) {
			ByteArrayOutputStream apiBaos = new ByteArrayOutputStream();
 
			byte buf[] = new byte[4096];
			int len;
			while((len = apiInput.read(buf)) > -1){
				apiBaos.write(buf,0,len);
			}
			apiInput.close();
 
			// 圧縮されていたら解凍する
			if (isGzipUsed) {
				// 展開する
				ByteArrayInputStream bais = new ByteArrayInputStream(apiBaos.toByteArray());
				GZIPInputStream gzis = new GZIPInputStream(bais);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Reuses buf and len from the raw read above; baos collects the inflated bytes.
				while((len = gzis.read(buf)) > -1){
					baos.write(buf,0,len);
				}
				body = baos.toByteArray();
			}else{
				// そのまま使う
				body = apiBaos.toByteArray();
			}
		}
		return body;
 
	}
    /**
     * JAVA側でHTTPGet接続を開始
     * @param url
     * @param sendID
     * @param Header
     */
    public void GetRequest(String url,int sendID,String Header)
    {
    	// Blocks until the response is read, so Android requires it to run off the main thread.
    	// Every outcome ends in exactly one GetRequestEnd call.
    	HttpURLConnection con = null;
    	try{
    		URL url2 = new URL(url);
    		if(url.startsWith("https://")){
    			con = (HttpsURLConnection) url2.openConnection();
    			if(m_MySSLContext != null)
    		    	((HttpsURLConnection) con).setSSLSocketFactory(m_MySSLContext.getSocketFactory());
    		}else{
    			con = (HttpURLConnection)url2.openConnection();
    		}
    		con.setUseCaches(false);
    		con.setRequestMethod("GET");
    		// Redirects are not followed, so a 3xx reply falls into the non-2xx branch below.
    		con.setInstanceFollowRedirects(false);
    		con.setDoOutput(false);

    		if(Header != null && Header.length() > 0){
    			// Header format: "&" separates entries and "#" separates name from value.
    			// "Accept#text/plain&X-Id#7" sets two headers, an entry without "#" is skipped,
    			// and "A#b#c" sets A to "b" only. Authorization values are masked in the log.
    			String[] dat = Header.split("&");
    			if(dat != null){
    				for(int i=0;i<dat.length;i++){
    					String[] str = dat[i].split("#");
    					if(str == null || str.length < 2)
    						continue;
    					DebugLog.d("Header", "RequestHeader:"+str[0]+":"+("Authorization".equalsIgnoreCase(str[0]) ? "***" : str[1]));
    					con.setRequestProperty(str[0], str[1]);
    				}
    			}
    		}
    		
    		con.setConnectTimeout(m_TimeOutMSec);
    		con.setReadTimeout(m_TimeOutMSec);
    		con.connect();
    		int responseCode = con.getResponseCode(); 
    		// Any non-2xx code jumps to the catch, which always reports DataError with status 400
    		// and an empty body. A 404 therefore reaches native code as 400.
    		if(responseCode < 200 || responseCode >= 300){
    			throw new Exception("Status " + responseCode);
    		}

    		byte[] body = UnZipChack(con);
    		int len = 0;
    		if (body != null) len = body.length;
    		con.disconnect();
    		// Success always reports status 200, even for a 204 or 201 reply.
    		GetRequestEnd(Network_ErrorType.Succeed.ordinal(),"",sendID,HttpURLConnection.HTTP_OK,body,len);

    	}catch(Exception e){
    		if(con != null){
    			con.disconnect();
    		}
    		GetRequestEnd(Network_ErrorType.DataError.ordinal(),"",sendID,HttpURLConnection.HTTP_BAD_REQUEST,new byte[4],0);
    		return;
    	} 
    }


    /**
     * JAVA側で非同期HTTPGet接続を開始
     * @param url
     * @param sendID
     * @param Header
     */
	public void GetRequest_Async(String url,int sendID,String Header)
    {
    	// The arguments are copied into the MyRunable fields, so run can rewrite its own Header
    	// without touching the caller's value.
    	final String Url = url;
    	final int SendID = sendID;
    	final String m_Header = Header;
    	this.getActivity().runOnUiThread(new MyRunable(Url,SendID,m_Header){
			public void run(){
				// When every slot is busy, native code hears Failed with status 0 right away and
				// no task starts.
				RequestHandleData use_handle = SerchFreeHandle();
	    		if(use_handle == null){
	    			GetRequestEnd(Network_ErrorType.Failed.ordinal(),"",SendID,0,new byte[4],0);
	    			return;
	    		}
	    		use_handle.use = true;
	    		
	    		// With a null Header the result is "Authorization#x&null"; the "null" entry has no
	    		// "#", so the header parser skips it.
	    		if(Authoriz != null){
	    			String str = "Authorization" + "#" + Authoriz;
	    			str = str + "&" + Header;
	    			Header = str;
	    			Authoriz = null;
	    		}
	    			
	    		// The slot's handler becomes the task's callback, so completion or failure reports
	    		// through GetRequestEnd and frees the slot.
	    		new HttpGetTask(m_Instance,Url,use_handle.handle,m_TimeOutMSec,SendID,Header).execute();
	    	}
		});
    }

	/**
     * JAVA側で非同期HTTPDelete接続を開始
     * @param url
     * @param sendID
     * @param Header
     */
	public void DeleteRequest_Async(String url,int sendID,String Header)
    {
    	// Same flow as GetRequest_Async, but it starts an HttpDeleteTask.
    	final String Url = url;
    	final int SendID = sendID;
    	final String m_Header = Header;
    	this.getActivity().runOnUiThread(new MyRunable(Url,SendID,m_Header){
			public void run(){
				RequestHandleData use_handle = SerchFreeHandle();
	    		if(use_handle == null){
	    			GetRequestEnd(Network_ErrorType.Failed.ordinal(),"",SendID,0,new byte[4],0);
	    			return;
	    		}
	    		use_handle.use = true;
	    		
	    		if(Authoriz != null){
	    			String str = "Authorization" + "#" + Authoriz;
	    			str = str + "&" + Header;
	    			Header = str;
	    			Authoriz = null;
	    		}
	    			
	    		new HttpDeleteTask(m_Instance,Url,use_handle.handle,m_TimeOutMSec,SendID,Header).execute();
	    	}
		});
    }

    /**
     * JAVA側でHTTPPost接続を開始
     * @param url
     * @param param
     * @param sendID
     * @param Header
     */
    public void PostRequest(String url,byte[] param,int sendID,String Header)
    {
    	// Same flow and reporting as GetRequest, plus a request body written before the status is
    	// read.
    	HttpURLConnection con = null;
    	try{

    		URL url2 = new URL(url);
    		if(url.startsWith("https://")){
    			con = (HttpsURLConnection)url2.openConnection();
    			if(m_MySSLContext != null)
    		    	((HttpsURLConnection) con).setSSLSocketFactory(m_MySSLContext.getSocketFactory());
    		}else{
    			con = (HttpURLConnection)url2.openConnection();
    		}
    		con.setUseCaches(false);
    		con.setRequestMethod("POST");
    		con.setInstanceFollowRedirects(false);
    		con.setDoOutput(true);
    		
    		if(Header != null && Header.length() > 0){
    			String[] dat = Header.split("&");
    			if(dat != null){
    				for(int i=0;i<dat.length;i++){
    					String[] str = dat[i].split("#");
    					if(str == null || str.length < 2)
    						continue;
    					DebugLog.d("Header", "RequestHeader:"+str[0]+":"+("Authorization".equalsIgnoreCase(str[0]) ? "***" : str[1]));
    					con.setRequestProperty(str[0], str[1]);
    				}
    			}
    		}

			con.setConnectTimeout(m_TimeOutMSec);
			con.setReadTimeout(m_TimeOutMSec);
    		// If the body, read as UTF-8, contains "=", it goes through a PrintWriter in the
    		// platform default charset, as for "a=1&b=2". Otherwise the raw bytes go out
    		// unchanged, as for '{"a":1}'. A null or empty param sends no body.
    		if (param != null && param.length > 0){
    			try {
					String postText = new String(param, "UTF-8");
					if(postText.indexOf("=") > -1){
						PrintWriter printWriter = new PrintWriter(con.getOutputStream()); // データ書き込み
						printWriter.print(postText); // コンテントを書き込む
						printWriter.close(); // ストリームを閉じる
					}else{
						OutputStream os = con.getOutputStream();
						os.write(param);
						os.flush();
						os.close();
					}
				} catch (UnsupportedEncodingException e) {
				}
    		}
			// getOutputStream has already opened the connection whenever a body was written, and
			// connect() does nothing on a connection that is already open.
			con.connect();
			int responseCode = con.getResponseCode(); // レスポンスコード。
    		if(responseCode < 200 || responseCode >= 300){
    			throw new Exception("Status " + responseCode);
    		}
    		byte[] body = UnZipChack(con);
    		int len = 0;
    		if (body != null) len = body.length;

    		con.disconnect();
    		GetRequestEnd(Network_ErrorType.Succeed.ordinal(),"",sendID,HttpURLConnection.HTTP_OK,body,len);

    	}catch(Exception e){
    		if(con != null){
    			con.disconnect();
    		}
    		GetRequestEnd(Network_ErrorType.DataError.ordinal(),"",sendID,HttpURLConnection.HTTP_BAD_REQUEST,new byte[4],0);
    		return;
    	} 
    }
    /**
     * JAVA側で非同期HTTPPost接続を開始
     * @param url
     * @param param
     * @param sendID
     * @param Header
     */
    public void PostRequest_Async(String url,byte[] param,int sendID,String Header)
    {
    	// Same flow as GetRequest_Async with a body; the body is first logged as UTF-8 text.
    	final String Url = url;
    	final byte[] Param = param;
    	final int SendID = sendID;
    	final String m_Header = Header;

    	if (Param != null) try {
			String postText = new String(Param, "UTF-8");
			DebugLog.v("Post:"+postText);
		} catch (UnsupportedEncodingException e) {}
    	
    	this.getActivity().runOnUiThread(new MyRunable(Url,SendID,m_Header,Param){
			public void run(){
				RequestHandleData use_handle = SerchFreeHandle();
	    		if(use_handle == null){
	    			GetRequestEnd(Network_ErrorType.Failed.ordinal(),"",SendID,0,new byte[4],0);
	    			return;
	    		}
	    		use_handle.use = true;
	    		
	    		if(Authoriz != null){
	    			String str = "Authorization" + "#" + Authoriz;
	    			str = str + "&" + Header;
	    			Header = str;
	    			Authoriz = null;
	    		}
	    		
	    		new HttpPostTask(m_Instance,Url,Param,use_handle.handle,m_TimeOutMSec,SendID,Header).execute();
	    	}
		});
    }
    
    public void PutRequest_Async(String url,byte[] param,int sendID,String Header)
    {
    	// Same flow as PostRequest_Async without the body log; starts an HttpPutTask.
    	final String Url = url;
    	final byte[] Param = param;
    	final int SendID = sendID;
    	final String m_Header = Header;

    	this.getActivity().runOnUiThread(new MyRunable(Url,SendID,m_Header,Param){
			public void run(){
				RequestHandleData use_handle = SerchFreeHandle();
	    		if(use_handle == null){
	    			GetRequestEnd(Network_ErrorType.Failed.ordinal(),"",SendID,0,new byte[4],0);
	    			return;
	    		}
	    		use_handle.use = true;
	    		
	    		if(Authoriz != null){
	    			String str = "Authorization" + "#" + Authoriz;
	    			str = str + "&" + Header;
	    			Header = str;
	    			Authoriz = null;
	    		}
	    		new HttpPutTask(m_Instance,Url,Param,use_handle.handle,m_TimeOutMSec,SendID,Header).execute();
	    	}
		});
    }

    public void PatchRequest_Async(String url,byte[] param,int sendID,String Header)
    {
    	// Same flow as PutRequest_Async; starts an HttpPatchTask.
    	final String Url = url;
    	final byte[] Param = param;
    	final int SendID = sendID;
    	final String m_Header = Header;

    	this.getActivity().runOnUiThread(new MyRunable(Url,SendID,m_Header,Param){
			public void run(){
				RequestHandleData use_handle = SerchFreeHandle();
	    		if(use_handle == null){
	    			GetRequestEnd(Network_ErrorType.Failed.ordinal(),"",SendID,0,new byte[4],0);
	    			return;
	    		}
	    		use_handle.use = true;
	    		if(Authoriz != null){
	    			String str = "Authorization" + "#" + Authoriz;
	    			str = str + "&" + Header;
	    			Header = str;
	    			Authoriz = null;
	    		}
	    		new HttpPatchTask(m_Instance,Url,Param,use_handle.handle,m_TimeOutMSec,SendID,Header).execute();
	    	}
		});
    }

	public void FileDownload(String URLPath,String savePath,int sendID,String Header)
	{
		// Synchronous. The output file is created or truncated before connecting, so a failed
		// download still leaves a file at savePath.
		try {
			//保存先ファイルに接続
			FileOutputStream out = new FileOutputStream(savePath);

			HttpURLConnection con;
			URL url = new URL(URLPath);
			if(URLPath.startsWith("https://")){
    			con = (HttpsURLConnection) url.openConnection();
    			if(m_MySSLContext != null)
    				((HttpsURLConnection) con).setSSLSocketFactory(m_MySSLContext.getSocketFactory());
			}else{
				con = (HttpURLConnection)url.openConnection();
			}
			
			// Same "&" and "#" header format as GetRequest.
			if(Header != null && Header.length() > 0){
    			String[] dat = Header.split("&");
    			if(dat != null){
    				for(int i=0;i<dat.length;i++){
    					String[] str = dat[i].split("#");
    					if(str.length < 2)
    						continue;
    					DebugLog.d("Header", "RequestHeader:"+str[0]+":"+("Authorization".equalsIgnoreCase(str[0]) ? "***" : str[1]));
    					con.setRequestProperty(str[0], str[1]);
    				}
    			}
    		}

			// Redirects are not disabled here, unlike GetRequest, so the connection's default
			// redirect behaviour applies.
			con.setUseCaches(false);
			con.setReadTimeout(m_TimeOutMSec);
			con.setConnectTimeout(m_TimeOutMSec);
			
			con.connect();
			// HttpURLConnection.getInputStream throws on 4xx and 5xx replies, so those reach the
			// catch below.
			DataInputStream stream = new DataInputStream(con.getInputStream());

			byte buf[] = new byte[4096];
			int size = 0;
			int written = 0;
			//読み込み
			while(true)
			{
				size = stream.read(buf);
				if(size == -1)
					break;
				out.write(buf, 0, size);
				written += size;
			}
			stream.close();
			out.close();
			// Reports progress 100 with the byte count as both sizes, then completion. A 1500-byte
			// file sends (100,1500,1500,id,1500) and then (id,1500).
			FileReciveProgress(100,written,written,sendID,written);
			FileReciveComplete(sendID,written);
		} catch (Exception e) {
			// Any failure reports progress 100 with zero sizes, then error code 400.
			FileReciveProgress(100,0,0,sendID,0);
			FileReciveError(sendID,400);
		}
	}

	public void FileDownload_Async(String URLPath,String save_path,int sendID,String Header)
	{
		// Runs no network code itself; it hands the work to DownloadService through Intent extras,
		// after using up any pending Authoriz.
		DebugLog.v("FileDownload","URLPath:"+URLPath+":save_path:"+save_path);
		if(Authoriz != null){
			String str = "Authorization" + "#" + Authoriz;
			str = str + "&" + Header;
			Header = str;
			Authoriz = null;
		}
		Intent service = new Intent(getActivity(), DownloadService.class);	
		service.putExtra("url", URLPath);
		// A null save_path leaves out the OutputPath extra rather than sending null.
		if(save_path != null)
			service.putExtra("OutputPath", save_path);
		service.putExtra("sendID", sendID);
		service.putExtra("timeOut", m_TimeOutMSec);
		service.putExtra("requestHeader", Header);
        getActivity().startService(service);
	}
	public void OnDownloadError()
	{
		// Sets a static flag on DownloadService, which every service instance in the process
		// shares.
		DownloadService.m_CompErrorFlag = true;
	}

	public void OpenUrl(String Url){

		Uri uri = Uri.parse(Url);

		// startActivity throws ActivityNotFoundException when no app handles the URI.
		Intent i = new Intent(Intent.ACTION_VIEW, uri);

		startActivity(i);     
    }
   
	
	/**
	 * 空きハンドルの取得
	 * @return
	 */
	protected RequestHandleData SerchFreeHandle()
	{
		// Scans every slot and keeps overwriting the match, so it returns the last free slot: with
		// slots 0 and 2 free it returns slot 2. Returns null when all slots are busy.
		RequestHandleData free_handle = null;
		for(int i=0;i<m_HandleList.length;i++)
		{
			if(m_HandleList[i].use == false)
			{
				free_handle = m_HandleList[i];
			}
		}
		return free_handle;
	}
	/**
	 * Holds request arguments as mutable fields so the anonymous run methods can rewrite Header.
	 * The three-argument constructor leaves Param null.
	 */
	protected abstract class MyRunable implements Runnable
	{
		protected String Url;
		protected byte[] Param;
		protected int SendID;
		protected String Header;

		public MyRunable(String url,int sendID,String Header,byte[] param)
		{
			Url = url;
			Param = param;
			SendID = sendID;
			this.Header = Header;
		}
		public MyRunable(String url,int sendID,String Header)
		{
			Url = url;
			SendID = sendID;
			this.Header = Header;
		}
		@Override
		public abstract void run();
	}

	public String CreateHash_SHA256(String base)
	{
		  try{
		    // The text is hashed as base.getBytes(), which uses the platform default charset.
		    // Returns "" if SHA-256 is unavailable.
		    MessageDigest digest = MessageDigest.getInstance("SHA-256");
		    digest.reset();
		    byte[] hash =  digest.digest(base.getBytes());
		    StringBuffer strBuf = new StringBuffer();
		    for(int i=0; i < hash.length; i++) {
		    	// Adding 0x100 forces three hex digits and substring(1) drops the leading "1", so
		    	// each byte gives two digits: 0x0a becomes 266, then "10a", then "0a". The result
		    	// is 64 characters.
		    	strBuf.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
		    }
		    String data = strBuf.toString();
		    DebugLog.v("Hash", "CreateHash_SHA256:"+data);
		    return data;
		  } catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		    return "";
		  }
	}
	
	/**
	 * Returns 32 lowercase hex characters, or "" if MD5 is unavailable.
	 */
	public String CreateHash_Md5(byte[] base)
	{
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		md.reset();
		byte[] digest = md.digest(base);
 
		StringBuffer sb = new StringBuffer(digest.length * 2);
		for (int i = 0; i < digest.length; i++) {
			String hex = Integer.toHexString(digest[i] & 0xff);
			// Pads single-digit bytes: 0x05 gives "5", which becomes "05".
			if(hex.length() == 1){
				sb.append("0");
			}
			sb.append(hex);
		}
		String ret  = sb.toString();
		DebugLog.v("Hash", "CreateHash_Md5:["+ret+"]");			
		return ret;
	}

	/**
	 * Same hex method as CreateHash_SHA256, 128 characters; returns null rather than "" when the
	 * algorithm is missing.
	 */
	public String CreateHash_SHA512(byte[] base)
	{
		try{
		     MessageDigest digest = MessageDigest.getInstance("SHA-512");
		     digest.reset();
		     byte[] hash =  digest.digest(base);
		     StringBuffer strBuf = new StringBuffer();
		     for(int i=0; i < hash.length; i++) {
		    	strBuf.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
		     }
		     return strBuf.toString();
		    } catch (NoSuchAlgorithmException e) {
		     e.printStackTrace();
		     return null;
		    }
	}
	/**
	 * The key's UTF-8 length picks the AES variant through transform: 16 bytes gives AES-128 and
	 * 32 gives AES-256. Returns null on any failure.
	 */
	public String encrypt_AES128ECB(byte[] bytes,String password)
	{
		try {
			byte[] data = transform(Cipher.ENCRYPT_MODE,bytes,password.getBytes("UTF8"));
			if(data == null)
				return null;
		    return Base64.encodeToString(data,Base64.URL_SAFE);
		} catch (Exception e) { }
		return null;
	}
	/**
	 * One routine for both directions. Returns null after printing the stack trace if the cipher
	 * cannot be built or initialised, or if doFinal fails.
	 */
	public byte[] transform(int mode, byte[] data, byte[] key)
	{
		 byte[] result = null;
		 SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		 try {
		    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		    cipher.init(mode, keySpec);
		    result = cipher.doFinal(data);
		 } catch (Exception e) {
		    e.printStackTrace();
		 }
		 return result;
	}
	/**
	 * Bad Base64 makes Base64.decode throw IllegalArgumentException, which is caught here and
	 * turned into null.
	 */
	public byte[] decrypt_AES128ECB(String data,String password)
	{
		byte[] bytes;
		try {
			bytes = transform(Cipher.DECRYPT_MODE,Base64.decode(data,Base64.URL_SAFE),password.getBytes("UTF8"));
		} catch (Exception e) {
			return null;
		}
		if(bytes == null)
			return null;
	    return bytes;
	}

	/**
	 * The key is the Base64 of an X.509 SubjectPublicKeyInfo, the PEM body without its header
	 * lines. With PKCS#1 v1.5 padding the input can be at most the modulus size minus 11 bytes,
	 * e.g. 245 bytes for a 2048-bit key.
	 */
	public String encrypt_RSA(String val,String key)
	{
		byte[] byteData;
		try {
          byteData = val.getBytes("UTF8");
          //PEM形式のKeyをロード
          KeyFactory factory = KeyFactory.getInstance("RSA");
          PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(key,Base64.DEFAULT)));
          //暗号化
          Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          cipher.init(Cipher.ENCRYPT_MODE, publicKey);
          byte[] secretData = cipher.doFinal(byteData);
          return Base64.encodeToString(secretData,Base64.URL_SAFE);
      } catch (Exception e) {
          e.printStackTrace();
      }
		return null;
	}
	public String decrypt_RSA(String val,String key)
	{
		// val is decoded outside the try, so bad Base64 throws to the caller instead of giving
		// null.
		byte[] byteData = Base64.decode(val,Base64.URL_SAFE);
		PrivateKey privateKey;
		try {
			// Expects a Base64 PKCS#8 private key and asks for the "BC" provider by name.
			privateKey = KeyFactory.getInstance("RSA","BC").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key,Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");


			cipher.init(Cipher.DECRYPT_MODE, privateKey);

          byte[] original = cipher.doFinal(byteData);
          // Decodes with the platform default charset, while encrypt_RSA encoded its input as
          // UTF-8.
          return new String(original);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] Base64Decode(String data)
	{
		byte[] b = null;
		try {
			 // Uses the standard alphabet (DEFAULT), not URL_SAFE as the cipher helpers do. Only
			 // UnsupportedEncodingException is caught, so bad input throws to the caller.
			 b = Base64.decode(data.getBytes(),Base64.DEFAULT);
			 if(b == null || b.length <= 1){
				DebugLog.e("Base64", "DecodeError:"+data);
			 }else{
				DebugLog.v("Base64", "Decode:"+new String(b,"UTF-8"));
			 }
		} catch (UnsupportedEncodingException e) {
			DebugLog.v("Base64", "exception");
		}
		// Results of 0 or 1 byte count as failure: "QQ==" decodes to a single byte and returns
		// null.
		if(b == null || b.length <= 1){
			return null;
		}
		return b;
	}
	
	/**
	 * Makes one X.509 certificate from the assets the only trust anchor. The synchronous HTTPS
	 * requests and FileDownload then accept only chains rooted in it. It must run before those
	 * requests to affect them, and any failure resets m_MySSLContext to null and the default
	 * trust.
	 */
	protected void LoadSSL(String name) { 
		try{
		// Load CAs from an InputStream
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = new BufferedInputStream(getActivity().getAssets().open(name));
			Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
		} finally {
				caInput.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			m_MySSLContext = SSLContext.getInstance("TLS"); 

			m_MySSLContext.init(null, tmf.getTrustManagers(), null); 
		}catch(Exception e){
			m_MySSLContext = null;
		}
	}
	private native void PostRequestEnd(int errorType,String mess,int sendID,int statusCoad,byte[] http_ret_data,int http_ret_size);
	/**
	 * errorType is a Network_ErrorType ordinal. Sync results, slot-exhaustion failures and the
	 * slot handlers all report here.
	 */
	private native void GetRequestEnd(int errorType,String mess,int sendID,int statusCoad,byte[] http_ret_data,int http_ret_size);
	private native void FileReciveError(int sendID,int errorCoad);
	/**
	 * In the calls shown, progress is always 100.
	 */
	private native void FileReciveProgress(int progress,int fileSize,int ret_size,int sendID,int errorCoad);
	private native void FileReciveComplete(int sendID,int ret_size);
	private native void SetNetworkJavaObject();
	private native void setTouch(int x,int y,int type);
}
