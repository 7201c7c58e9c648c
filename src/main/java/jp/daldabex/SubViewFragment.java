/*
 * Hosts web and text views, addressed by integer ids, on top of one FrameLayout, and keeps their
 * list, their rectangles and the shared editing state. Each public method looks up or adds a
 * ViewData in mViewList, stores its rectangle, and posts the view work to the UI thread through
 * small Runnable subclasses that carry the arguments as fields. Web pages load behind a spinner
 * dialog and fade in, steered by the m_PageRead and m_WebViewAlpha flags. Focusing an edit field
 * opens a full-width overlay field whose text is mirrored back through linkID, and InputStateChack
 * polls the keyboard to rebuild the original field once it closes. Text edits, link taps and
 * dialog cancels are passed to native methods.
 */
package jp.daldabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnetra.blackcloverinfiniteknightsww.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SubViewFragment extends Fragment {
	/**
	 * Parent of every view this class creates; text fields hand focus back to it, which is how
	 * editing focus is taken away from them.
	 */
	private FrameLayout mMyLayout;//メイン表示
	/**
	 * At most one dialog exists at a time; null means none is showing, and CreateLoadingDialog
	 * relies on that to avoid stacking dialogs.
	 */
	private ProgressDialog m_ProgressDlg = null;//ロード中表示
	/**
	 * Last text that passed the '@' check; it is restored when '@' is typed and is returned by
	 * GetTextViewString when an id has no view.
	 */
	private String m_EditString = "";
	private Activity mMyActivity;
	
	/**
	 * Only runs when DebugLog.isDebug is set; the view is built here but added and styled on the
	 * UI thread, because views may only be touched there.
	 */
	public void	CreateFPSTextView()
	{
		if (DebugLog.isDebug)
		{
			fps_view = new FPSTextView(mMyActivity);
			//ディスプレイの大きさを取得
			Display display = ActivityGroupActivity.m_Instance.getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// Places the counter 70 pixels from the right edge, for example at x = 1010 on a
			// 1080-pixel-wide display.
			fps_view.pos_x = dm.widthPixels - 70;
			mMyActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					mMyLayout.addView(fps_view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					//FPSTextViewの見た目を設定
					fps_view.setBackgroundResource(R.layout.text_noborder);
					fps_view.setBackgroundColor(Color.WHITE);
					//中央揃え
					fps_view.setGravity(Gravity.CENTER);
					// Text height is 60% of the view's height field, so a height of 50 gives
					// 30-pixel text.
					fps_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fps_view.height * 0.6f);
					fps_view.setTextColor(Color.BLACK);
				}
			});
		}
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.flagment, container, false);
	}
	public static SubViewFragment getInstance()
	{
		return m_Instance;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mMyActivity = this.getActivity();		
		
		// Later instances keep their activity reference but skip registration and layout setup, so
		// static calls keep going to the first instance.
		if (m_Instance != null)
		{
			return;
		}
		// m_Instance is set before the native registration, so anything that reaches back through
		// getInstance during that call already finds this object.
		m_Instance = this;
		
		DebugLog.v("SubViewActivity", "Create");
		//jniにアクセス用クラスを登録
		SetViewActivityJavaObject();
		//メイン表示生成
		mMyLayout = (FrameLayout)mMyActivity.findViewById(R.id.layout);
		if (mMyLayout == null)
		{
			mMyLayout = new FrameLayout(mMyActivity);
			mMyLayout.setId(R.id.layout);
			mMyActivity.addContentView(mMyLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		// requestFocus only succeeds on a focusable view, and in touch mode it also needs
		// focusable-in-touch-mode; every "focus the main screen" call here depends on these two
		// lines.
		mMyLayout.setFocusable(true);
		mMyLayout.setFocusableInTouchMode(true);
	}
	
	//FPS表示用テキストビュー
	public static FPSTextView fps_view = null;
	
	/*
	 * 入力状況チェック
	 */
	public void FocusDisableCheck()
	{
		// The Handler binds to the looper of the calling thread, so the polling runs on whichever
		// thread first called this method.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run() 
			{
				if (mViewList.size() > 0)
				{
					if (IsVisibleKeyboard() == 0)
					{
						//メイン画面にフォーカス
						mMyLayout.requestFocus();
					}
				}
				// Reposts itself every 100 ms with no stop condition; each pass focuses the main
				// layout when views exist and the keyboard is closed.
				FocusDisableCheck();
			}
		}, 100);
	}
	/**
	 * Single shared instance used by getInstance, resume and OutAreaTouch; it stays null until
	 * onActivityCreated runs.
	 */
	static private SubViewFragment m_Instance = null;
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		HideLoadingDialog();
		// Clears only the list; the views themselves are not removed from the layout here.
		mViewList.clear();
		HideLoadingDialog();
		
	}

	/**
	 * All live entries, web and text alike; an entry whose id was set to -1 is awaiting removal on
	 * the UI thread and can no longer be found by SerchViewItem.
	 */
	private ArrayList<ViewData> mViewList = new ArrayList<ViewData>();		//フラグメントで使う画面リスト
	/**
	 * Linear search returning the first entry whose id matches, or null; find_flag is needed
	 * because view_data still holds the last element when the loop ends without a match.
	 */
	protected ViewData SerchViewItem(int view_id)
	{
		int find_flag = 0;
		ViewData view_data = null;
		for(int i = 0; i < mViewList.size(); i++)
		{
			view_data = mViewList.get(i);
			if (view_data.id == view_id)
			{
				find_flag = 1;
				break;
			}
		}
		if (find_flag == 0)
		{
			return null;
		}
		return view_data;
	}
	/**
	 * Reapplies every stored rectangle through m_Instance, so it needs onActivityCreated to have
	 * run first.
	 */
	static public void resume()
	{
		m_Instance.ViewLayoutReset();
	}
	
	/**
	 * Re-sends each entry's own x, y, width and height to SetLayout, restoring positions the
	 * layout may have changed.
	 */
	public void ViewLayoutReset()
	{
		for(int i = 0; i < mViewList.size(); i++)
		{
			ViewData view_data = mViewList.get(i);
			view_data.SetLayout(view_data.x, view_data.y, view_data.width, view_data.height);
		}
	}

	/*
	 *============WEB関係===============
	 */
	/*
	 * WEBの初期化
	 */
	protected void InitWebView(ViewData view_data)
	{
		//----------------------------------//
		//WEBビューを生成//
		MyWebView kWebView = new MyWebView(mMyActivity);
		// Builds the WebView, wires it to its ViewData in both directions, installs the client and
		// key handling, and adds it to mMyLayout; callers must be on the UI thread.
		view_data.mView = kWebView;
		view_data.text_view = false;
		kWebView.myData = view_data;	
		
		//オーバースクロールなし
		kWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		//金惹き子防止
		kWebView.setLongClickable(false);
		// Records the id of the newest web view; it is only written in the code shown.
		m_ActiveWebView = view_data.id;
		// The client drives the loading dialog and the fade-in: link taps may raise the dialog,
		// page end or error lowers it and makes the page visible.
		kWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url)
			{
				
				// The native side sees each link first; when it returns true the WebView does not
				// navigate at all.
				if (WebViewSelectLink(url, true) == true)
				{
					return true;
				}
				
				if (url.startsWith("https://") || url.startsWith("http://"))
				{
					// m_PageRead is set to request the fade-in only when no dialog is already up,
					// so a second link tapped during a load does not alter the flag.
					if (m_ProgressDlg == null)
					{
						m_PageRead = true;
					}
					
					CreateLoadingDialog();
				}
				// Returning the base result lets the WebView load the URL itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
			{
				// Same handling as the String overload, for the request-based callback.
				String url = request.getUrl().toString();
				
				if (WebViewSelectLink(url, true) == true)
				{
					return true;
				}
				
				if (url.startsWith("https://") || url.startsWith("http://"))
				{
					if (m_ProgressDlg == null)
					{
						m_PageRead = true;
					}
					
					CreateLoadingDialog();
				}
				return super.shouldOverrideUrlLoading(view, request);
			}

		    //読み込み開始
			@Override
			public void onPageStarted(WebView webview, String url, Bitmap favicon) 
			{
				super.onPageStarted(webview, url, favicon);
			}

			//読み込み終了
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				
				// The page was loaded at alpha 0; m_PageRead decides whether it appears at once
				// (data loads) or through SetWebViewAlphaAnimation (URL loads).
				HideLoadingDialog();
				//初期表示の場合は初期状態は透明。アニメーションで表示にする
				if (m_PageRead == false)
				{
					view.setAlpha(1.0f);
				}
				else
				{
					SetWebViewAlphaAnimation(view);
				}
			}
			//読み込みエラー
			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// On a load error the dialog is closed and the page shown at full alpha with no
				// animation, so a failed page is never left invisible.
				HideLoadingDialog();
				view.setAlpha(1.0f);
			}
			@Override
			public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error)
			{
				super.onReceivedError(view, request, error);
				
				HideLoadingDialog();
				view.setAlpha(1.0f);
			}
		});
		
		// Back goes through the page history while there is one; returning false otherwise lets
		// the key reach other handlers.
		kWebView.setOnKeyListener(new View.OnKeyListener() {  
			  public boolean onKey(View view, int keyCode, KeyEvent event) 
			  {  
				  WebView webview = (WebView) view;      
				  if (event.getAction() == KeyEvent.ACTION_DOWN) {   
					  //戻るボタンを押された時に、WebViewの履歴に戻るか判定   
					  if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {  
						  //戻れるなら、WebViewの履歴を戻る   
						  webview.goBack();       
						  return true;       
					  }   
				  }    
				  return false;   
			  }  
		});
		
		// The view is attached before the remaining settings are applied.
		view_data.AddView(mMyActivity, mMyLayout);
        //ズームイン・アウトさせない
		kWebView.getSettings().setBuiltInZoomControls(false);
		//音の停止
		kWebView.setSoundEffectsEnabled(false);
		//背景をクリア
		kWebView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/*
	 * WEB生成
	 */
	protected abstract class MyWebViewRunable implements Runnable
	{
		/**
		 * Carries the arguments of a web load into code run on the UI thread; the anonymous
		 * subclasses read these fields, which hide same-named local variables of the enclosing
		 * method.
		 */
		protected ViewData	data;
		protected int init_flag;
		protected String url;
		protected String header;
		protected String base_url;
		
		public MyWebViewRunable(ViewData data, int init_flag, String url, String header)
		{
			this.data = data;
			this.init_flag = init_flag;
			this.url = url;
			this.header = header;
		}
		public MyWebViewRunable(ViewData data, int init_flag, String url, String header, String base_url)
		{
			this.data = data;
			this.init_flag = init_flag;
			this.url = url;
			this.header = header;
			this.base_url = base_url;
		}
		public abstract void run();
	};
	//Webダイアログをキャンセルするかどうか
	boolean m_WebViewCancel = false;
	
	/*
	 * Web作成 ファイル版
	 */
	public void CreateWebView(final int id, final String _url, final int x, final int y, final int width, final int height, final String header, final boolean bCancel)
	{
		// Loads a file or URL into slot id with the given rectangle; bCancel decides whether the
		// loading dialog gets a cancel button.
		DebugLog.v("SubViewActivity", "CreateWebView:" + _url +";" + x + "," + y + "," + width + "," + height);
		
		// RemoveWebView sets the old entry's id to -1 at once, so the lookup below normally finds
		// nothing and a fresh entry with init_flag 1 is made.
		RemoveWebView(id);
		
		ViewData view_data = SerchViewItem(id);
		
		int init_flag = 0;
		
		// Read later by CreateLoadingDialog when it builds the dialog.
		m_WebViewCancel = bCancel;
		//1重チェック
		if (view_data != null && view_data.mView != null)
		{
		}
		else
		{
			//ない場合は新規
			view_data = new ViewData();
			
			view_data.id = id;
			
			//作成表示画面データに追加
			mViewList.add(view_data);
			
			init_flag = 1;
		}
		// The rectangle must be stored before the four-argument CreateWebView, which copies it
		// from the entry it finds by id.
		view_data.SetLayout(x, y, width, height);
		
		CreateWebView(id, _url, header, init_flag);
	}
	/*
	 * Web作成 データ直指定版
	 */
	public void CreateWebView_Data(final int id, final String _data, final int x, final int y, final int width, final int height, final String base_url)
	{
		// Loads an HTML string rather than a URL; the old view is dropped first, as in
		// CreateWebView.
		RemoveWebView(id);
		
		ViewData view_data = SerchViewItem(id);
		
		int init_flag = 0;
		
		DebugLog.v("WebView", "HitView:" + view_data);
		//1重チェック
		if (view_data != null && view_data.mView != null)
		{
		}
		else
		{
			//ない場合は新規
			view_data = new ViewData();
			
			view_data.id = id;
			
			//作成表示画面データに追加
			mViewList.add(view_data);
			
			init_flag = 1;
		}
		// Fields are set directly here instead of through SetLayout; the view is positioned when
		// its own onLayout reads them.
		view_data.x = x;
		view_data.y = y;
		view_data.width = width;
		view_data.height = height;
		// A data load never fades in through the animation, so the text-alpha block and the cancel
		// button are both turned off.
		m_WebViewAlphaBlock = false;
		m_WebViewCancel = false;
		
		mMyActivity.runOnUiThread(new MyWebViewRunable(
				view_data,
				init_flag,
				_data,
				null,
				base_url)
		{
		   // init_flag, url and base_url here are the runnable's fields; url holds the HTML text,
		   // not an address.
		   public void run()
		   {
			   //WEBを作成
				if (init_flag == 1 || data.mView == null)
				{
					InitWebView(data);
				}
				//アニメーションが終わるまでは許可しない
				data.mView.setAlpha(0.0f);
				
				// m_PageRead false makes onPageFinished show the page at alpha 1 without
				// animating.
				m_AnimaItemId = data.id;
				m_WebViewAnimation = false;
				m_PageRead = false;
				WebView kWebView = (WebView)data.mView;
				
				if(base_url == null)
				{
					base_url = "file://" + MainFragment.LocalDocuments_Path;
				}
				else
				{
					if(base_url.indexOf("file:/") != 0)
					{
						base_url = "file:/" + base_url;
					}
				}
				
				// The HTML is loaded as UTF-8 text/html; relative links inside it resolve against
				// base_url.
				kWebView.loadDataWithBaseURL(base_url, url, "text/html", "UTF-8", null);
			}
		});
		
	}
	//ロード中フラグ(アニメーション用)
	boolean m_PageRead = false;
	
	//透過アニメーション中
	boolean m_WebViewAnimation = false;
	/**
	 * True while a URL load is in progress or its fade-in is running; while it is set,
	 * SetViewAlpha ignores text entries.
	 */
	boolean m_WebViewAlphaBlock = false;
	/**
	 * Id of the entry whose load or fade-in was started last.
	 */
	int m_AnimaItemId;

	/**
	 * Id of the last CreateTextView call, used to skip repeat creation of the same edit field; -1
	 * means none.
	 */
	int m_OldCreateTextView = -1;
	int m_ActiveWebView = 0;
	/*
	 * Web作成 URL指定版
	 */
	public void CreateWebView(final int id, final String _url, final String header,final int init_flag)
	{
		//ファイル検索し、なければInternalStorageを見に行く
		String url = _url;
		//HTTP(S)プロトコルでなければ
		if ((url.startsWith("https://") || url.startsWith("http://")) == false)
		{
			//ファイルかチェック
			boolean makefile_flag = true;
			
			try {
				InputStream in1 = mMyActivity.getAssets().open("Data/" + url);
				in1.close();
			} catch (IOException e) {
				makefile_flag = false;
			}
			
			if (makefile_flag == false)
			{
				url = MainFragment.LocalData_Path + "/_Data/" + url;
			}
			else
			{
				//assetsのURLに組み替え
				url = "file:///android_asset/Data/" + url;
			}
		}
		
		final String _url_ = url;
		//ViewDataの生成と画面追加
		ViewData view_data = SerchViewItem(id);
		
		// The stored rectangle is saved before any removal, so a rebuilt entry keeps the position
		// of the one it replaces.
		int size_set = 0;
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		if (view_data != null )
		{
			x = view_data.x;
			y = view_data.y;
			width = view_data.width;
			height = view_data.height;
			size_set = 1;
		}
		
		// With init_flag 0 the existing entry is removed and a new one made, so the view is always
		// rebuilt; make_flag then carries 1 to the UI runnable.
		int make_flag = init_flag;
		//初期化でない場合は元ViewDataは削除
		if (init_flag == 0)
		{
			//既存削除
			RemoveWebView(id);
			
			view_data = null;
			make_flag = 1;
		}
		
		if (view_data == null)
		{
			//ない場合は新規
			view_data = new ViewData();
			
			view_data.id = id;
			
			//作成表示画面データに追加
			mViewList.add(view_data);
			
			make_flag = 1;
		}
		if (size_set == 1)
		{
			view_data.SetLayout(x, y, width, height);
		}
		
		mMyActivity.runOnUiThread(new MyWebViewRunable(
				view_data,
				make_flag,
				_url_,
				header)
		{
		   // Runs on the UI thread; init_flag here is the runnable's field holding make_flag, so a
		   // new entry always gets InitWebView.
		   public void run()
		   {
			   //WEBを作成
				if (init_flag == 1 || data.mView == null)
				{
					InitWebView(data);
				}
				WebView kWebView = (WebView)data.mView;
				
			    Map<String, String> http = new HashMap<String, String>();
			    if (header != null && header.length() > 0)
			    {
				    // Headers arrive as one string of alternating names and values split on "#,#";
				    // "A#,#1#,#B#,#2" gives A=1 and B=2, and an odd last item such as in
				    // "A#,#1#,#B" is dropped by the i+1 bound.
				    String[] header_list = header.split("#,#");
				    if (header_list != null)
				    {
					    for(int i = 0; i+1 < header_list.length; i+=2)
					    {
						    http.put(header_list[i], header_list[i+1]);
						    DebugLog.i("WebHeader", header_list[i] + ":" + header_list[i+1]);
					    }
				    }
			    }
			    
			    // The view starts fully transparent and the block is raised; the fade-in chosen by
			    // m_PageRead in onPageFinished later clears it.
			    m_AnimaItemId = data.id;
			    m_WebViewAnimation = false;
			    m_PageRead = true;
			    m_WebViewAlphaBlock = true;
			    kWebView.setAlpha(0.0f);
			    //URLをWEBに読み込み
			    kWebView.loadUrl(_url_, http);
			    // The dialog is shown after loadUrl is issued; onPageFinished or onReceivedError
			    // closes it.
			    CreateLoadingDialog();
			}
		});
	}
	
	/*
	 * Web移動
	 */
	public void MoveWebView(int id, int x, int y, int width, int height)
	{
		// Unknown ids are ignored; otherwise only the stored rectangle is updated through
		// SetLayout.
		ViewData view_data = SerchViewItem(id);
		if (view_data == null )
		{
			return;
		}
		view_data.SetLayout(x, y, width, height);
	}
	
	/*
	 * Web削除
	 */	
	public void RemoveWebView(int id)
	{
		//IDからViewDataを取得
		ViewData view_data = SerchViewItem(id);
		if (view_data == null )
		{
			return;
		}
		// Setting the id to -1 here, before the UI thread runs, hides the entry from SerchViewItem
		// at once, so a create call right after this makes a new entry.
		view_data.id = -1;
		//UIスレッドで削除
		this.mMyActivity.runOnUiThread(new MyRunable(view_data)
			{
				public void run()
				{
					data.id = -1;
					if (mViewList == null)
					{
						return;
					}
					
					// The view leaves the layout and the list together, on the UI thread.
					data.RemoveView(mMyActivity, mMyLayout);
				    mViewList.remove(data);
				    
				    HideLoadingDialog();
				    
					if (ActivityGroupActivity.m_Instance != null)
					{
						ActivityGroupActivity.m_Instance.SetNavigationInvisible();
					}
				}
			});
		// Clearing both flags ends any running fade-in state, so SetViewAlpha on text views works
		// again.
		m_WebViewAnimation = false;
		m_WebViewAlphaBlock = false;
	}
	/**
	 * Carries one ViewData into a UI-thread runnable for removal work.
	 */
	protected abstract class MyRunable implements Runnable
	{
		protected ViewData data;
		
		public MyRunable(ViewData data)
		{
			this.data = data;
		}
		public abstract void run();
	};

	/**
	 * Keeps the animated view so the listener can set its real alpha when the animation starts and
	 * ends.
	 */
	protected abstract class MyAnimationListener implements Animation.AnimationListener
	{
		protected View mView;
		public MyAnimationListener(View view)
		{
			mView = view;
		}
	}
	//WEB透過表示アニメーション
	protected void SetWebViewAlphaAnimation(WebView webview)
	{
		// With CycleInterpolator(1) the 1-to-0 range is driven by one sine cycle over 1000 ms, so
		// at the end the animated alpha is back at 1.
		AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
		animation.setDuration(1000);
		animation.setInterpolator(new CycleInterpolator(1.0F));
		animation.setFillEnabled(true);
		// Fill before and after keep the animation's alpha applied outside its running time.
		animation.setFillBefore(true);
		animation.setFillAfter(true);
		
		animation.setAnimationListener(new MyAnimationListener(webview)
		{
			public void onAnimationEnd(Animation ani)
			{
				//透過表示アニメーション終了
				m_WebViewAnimation = false;
				m_WebViewAlphaBlock = false;
				//透過を1にする
				mView.setAlpha(1.0f);

			}
			public void onAnimationStart(Animation ani)
			{
				// The view itself was loaded at alpha 0; raising it here makes the animation's
				// alpha the only thing shown.
				mView.setAlpha(1.0f);
			}
			public void onAnimationRepeat(Animation ani)
			{
			}
		});
		
		//アニメーション開始
		webview.startAnimation(animation);
		// m_PageRead is cleared once the fade-in starts, so a later finish without a new link tap
		// shows the page directly.
		m_WebViewAnimation = true;
		m_PageRead = false;

	}
	/*
	 *============WEB関係ここまで===============
	 */
	
	
	/*
	 *============テキスト関係===============
	 */
	
	//インプットテキスト用作成したID
	private int	mInputTextViewId = 8001;
	//インプットテキストキルフラグ
	private boolean mInputKill = false;
	//編集用フォーカス
	private MyEditText mFocusText = null;
	/**
	 * Snapshot of every argument an edit field was created with, so InputStateChack can rebuild
	 * the same field after the overlay closes.
	 */
	protected class EditTextCreatData
	{
		public int id;
		public int type;
		public int borderStyle;
		public int align;
		public int x;
		public int y;
		public int width;
		public int height;
		public String text;
		public String placeHolder;
		public String backImage;
		public int inputLimit;
		public int fontColor;
		public int fontSize;
		public int placeTextColor;
		public boolean bEditText;
		public void SetData(int id, int type, int borderStyle,
								int align, int x, int y, int width, int height,
								String text, String placeHolder, String backImage, int inputLimit,
								int fontColor, int fontSize, int placeTextColor, boolean bEditText)
		{
			this.id = id;
			this.type = type;
			this.borderStyle = borderStyle;
			this.align = align;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.text = text;
			this.placeHolder = placeHolder;
			this.backImage = backImage;
			this.inputLimit = inputLimit;
			this.fontColor = fontColor;
			this.fontSize = fontSize;
			this.placeTextColor = placeTextColor;
			this.bEditText = bEditText;
		}
		/**
		 * Copies field by field; the strings are shared references, which is fine as Java strings
		 * do not change.
		 */
		public void Copy(EditTextCreatData data)
		{
			this.id = data.id;
			this.type = data.type;
			this.borderStyle = data.borderStyle;
			this.align = data.align;
			this.x = data.x;
			this.y = data.y;
			this.width = data.width;
			this.height = data.height;
			this.text = data.text;
			this.placeHolder = data.placeHolder;
			this.backImage = data.backImage;
			this.inputLimit = data.inputLimit;
			this.fontColor = data.fontColor;
			this.fontSize = data.fontSize;
			this.placeTextColor = data.placeTextColor;
			this.bEditText = data.bEditText;
		}
	};
	//編集テキスト用
	protected class MyEditText extends EditText
	{
		/**
		 * myData must be set before the first layout pass, since the size and layout overrides
		 * read it.
		 */
		public ViewData myData;
		public int placeTextColor;
		public EditTextCreatData create;
		/**
		 * Id of the entry this field mirrors its text into; -1 means no link, and only the overlay
		 * gets a link.
		 */
		public int linkID;//関連するテキストビューID
		public MyEditText(Context context) 
		{
			super(context);
		}
		public MyEditText(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		public MyEditText(Context context, AttributeSet attrs,int defStyle)
		{
			super(context, attrs, defStyle);
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// Forces the field back to its stored rectangle; with x 100, y 40, width 300 and
			// height 60 it is laid out at (100, 40, 400, 100).
			this.layout(myData.x, myData.y, myData.x + myData.width, myData.y + myData.height);
		}
		@Override
		protected void onLayout(boolean changed, int left, int top,
                int right, int bottom) 
		{
			super.onLayout(changed, left, top, right, bottom);
			// Only a moved origin triggers the relayout; a changed size alone is handled by
			// onSizeChanged.
			if (left != myData.x || top != myData.y)
			{
				this.layout(myData.x, myData.y, myData.x + myData.width, myData.y + myData.height);
			}
		}
	};
	//テキスト用
	protected class MyTextView extends TextView
	{
		/**
		 * Same fixed-rectangle layout as MyEditText, for plain text.
		 */
		public ViewData myData;
		public int placeTextColor;
		public MyTextView(Context context) 
		{
			super(context);
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
			super.onSizeChanged(w, h, oldw, oldh);
			this.layout(myData.x, myData.y, myData.x + myData.width, myData.y + myData.height);
		}
		@Override
		protected void onLayout(boolean changed, int left, int top,
                int right, int bottom) 
		{
			super.onLayout(changed, left, top, right, bottom);
			if (left != myData.x || top != myData.y)
			{
				this.layout(myData.x, myData.y, myData.x + myData.width, myData.y + myData.height);
			}
		}
	}
	
	//WEB用
	protected class MyWebView extends WebView
	{
		/**
		 * Same fixed-rectangle layout for the web view; myData is set in InitWebView right after
		 * construction.
		 */
		public ViewData myData;
		public MyWebView(Context context)
		{
			super(context);
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			this.layout(myData.x, myData.y, myData.x + myData.width, myData.y + myData.height);
		}
		@Override
		protected void onLayout(boolean changed, int left, int top,
                int right, int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
			if (left != myData.x || top != myData.y)
			{
				this.layout(myData.x, myData.y, myData.x + myData.width, myData.y + myData.height);
			}
		}
	}
	
	protected abstract class MyTextViewRunable implements Runnable
	{
		/**
		 * Carries all CreateTextView arguments into the UI-thread runnable, where they are read as
		 * fields.
		 */
		protected ViewData		view_data;
		protected boolean	init_flag;
		protected int type;
		protected int borderStyle;
		protected int align;
		protected String text;
		protected String placeHolder;
		protected String backImage;
		protected int inputLimit;
		protected int fontColor;
		protected int fontSize;
		protected int placeTextColor;
		protected boolean _bEditText;
		
		public MyTextViewRunable(ViewData view_data,boolean init_flag,
				int type,
				int borderStyle,
				int align,
				String text,
				String placeHolder,
				String backImage,
				int inputLimit,
				int fontColor,
				int fontSize,
				int placeTextColor,
				boolean bEditText)
		{
			this.view_data = view_data;
			this.init_flag = init_flag;
			this.type = type;
			this.borderStyle = borderStyle;
			this.align = align;
			this.text = text;
			this.placeHolder = placeHolder;
			this.backImage = backImage;
			this.inputLimit = inputLimit;
			_bEditText = bEditText;
			this.fontColor = fontColor;
			this.fontSize = fontSize;
			this.placeTextColor = placeTextColor;
		}
		public abstract void run();
	};
	
	/*
	 * テキストビュー作成
	 */
	public void CreateTextView(final int id,
			int type,
			int borderStyle,
			int align,
			int x,
			int y,
			int width,
			int height,
			String text,
			String placeHolder,
			String backImage,
			int inputLimit,
			int fontColor,
			int fontSize,
			int placeTextColor,
			boolean bEditText)
	{
		// A second create call for the edit field made last is ignored; the focus listener resets
		// m_OldCreateTextView to -1 so that field can be rebuilt later.
		if (m_OldCreateTextView == id && bEditText)
		{
			//一つ前と同じのを設定しようとしてる
			return;
		}
		// An entry counts as existing only if it also has a view; otherwise a new entry is added,
		// and the old one, if any, stays in the list.
		ViewData view_data = SerchViewItem(id);
		
		boolean init_flag;
		//既にあるかどうかでViewDataの生成方法が変わる
		if (view_data == null || view_data.mView == null)
		{
			//ない場合は新規
			view_data = new ViewData();
			
			view_data.id = id;
			DebugLog.v("SubViewActivity", "NewTextObject");
			view_data.text_view = true;
			
			// The rectangle is stored before the UI work so the view's layout overrides see it on
			// their first pass.
			view_data.SetLayout(x, y, width, height);
			
			//作成表示画面データに追加
			mViewList.add(view_data);
			
			init_flag = true;
		}
		else
		{
			view_data.text_view = true;
			view_data.SetLayout(x, y, width, height);
			init_flag = false;
		}
		m_OldCreateTextView = id;
		
		mMyActivity.runOnUiThread(new MyTextViewRunable(view_data, init_flag
				, type, borderStyle, align
				, text
				, placeHolder, backImage, inputLimit, fontColor, fontSize, placeTextColor, bEditText)
		{
			public void run()
			{
				//テキスト表示を作成
			    TextView text_view;
				// A view is reused only when the entry existed with a view; it must then be the
				// same kind (edit or plain) as requested, or the cast fails.
				final boolean reuse = init_flag == false && view_data.mView != null;
				if (reuse)
				{
					//Viewを再利用
					if (_bEditText == true)
					{
						text_view = (MyEditText)view_data.mView;
						((MyEditText)text_view).placeTextColor = placeTextColor;
					}
					else
					{
						text_view = (MyTextView)view_data.mView;
						((MyTextView)text_view).placeTextColor = placeTextColor;
					}
					text_view.setId(view_data.id);
				}
				else
				{
					if (_bEditText == true)
					{
						text_view = new MyEditText(mMyActivity);
						((MyEditText)text_view).myData = view_data;
						((MyEditText)text_view).placeTextColor = placeTextColor;
						//Doneでキーボード消えるように。
						((MyEditText)text_view).setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
						//作成データ
						((MyEditText)text_view).create = new EditTextCreatData();
						((MyEditText)text_view).create.SetData(view_data.id, type, borderStyle,
								align, view_data.x, view_data.y, view_data.width, view_data.height,
								text, placeHolder, backImage, inputLimit,
								fontColor, fontSize, placeTextColor, _bEditText);
						((MyEditText)text_view).linkID = -1;
					}
					else
					{
						text_view = new MyTextView(mMyActivity);
						((MyTextView)text_view).myData = view_data;
						((MyTextView)text_view).placeTextColor = placeTextColor;
					}
					text_view.setId(view_data.id);
					view_data.mView = text_view;
					//表示に追加
					view_data.AddView(mMyActivity, mMyLayout);
				}
				//金惹き子防止
				text_view.setLongClickable(false);
				
				// Input type, background, gravity and filters are applied on every call, whether
				// the view is new or reused.
				SetTextViewOpetion(text_view, type, borderStyle, align, inputLimit);
				
				//サイズはviewサイズに合わせてみる。
				if (fontSize > 0)
				{
					// A positive fontSize is used in pixels; otherwise text is 60% of the field
					// height, for example 0.6 × 192 = 115.2 pixels for an overlay on a
					// 1920-pixel-high display.
					text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				}
				else
				{
					text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view_data.height * 0.6f);
				}
				text_view.setText(text);
				text_view.setTextColor(fontColor);
				text_view.setHint(placeHolder);
				text_view.setHintTextColor(placeTextColor);
				// The create text becomes the shared fallback string right away.
				m_EditString = text;
				
				text_view.setOnEditorActionListener(new TextView.OnEditorActionListener() 
				{
					
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) 
					{
						// Enter is consumed on both press and release, but only the release closes
						// the keyboard, checks for '@' and copies the text into the linked field.
						if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						{
							if (event.getAction() == KeyEvent.ACTION_UP)
							{
								//キーボードを閉じる
								InputMethodManager imm = (InputMethodManager)mMyActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								
								//メイン画面にフォーカス
								mMyLayout.requestFocus();
								
								if (ActivityGroupActivity.m_Instance != null)
								{
									ActivityGroupActivity.m_Instance.SetNavigationInvisible();
								}
								SpannableStringBuilder ssb = (SpannableStringBuilder)v.getText();	
								String str = ssb.toString();		
								DebugLog.v("Text", str);
								//@が入力されていればエラー
								if( 0 <= str.indexOf("@")){
									AlertDialog.Builder dlg = new AlertDialog.Builder(mMyActivity);
									dlg.setMessage("@は入力できません");
						            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						                public void onClick(DialogInterface dialog, int which) {
						            		dialog.dismiss();
						                }
						            });
						            dlg.setCancelable(true);
						            dlg.create().show();
						            //空白にする
						            v.setText("");
								}
								else
								{
									m_EditString = str;
									MyEditText my_v = (MyEditText)v;
									
									if (my_v.linkID >= 0)
									{
										MyEditText edit_view = (MyEditText)SerchViewItem(my_v.linkID).mView;
										
										//関連するテキストをリセット
										edit_view.setText(m_EditString);
									}
								}
							}
							// Returning true stops Enter from reaching the field as a new line or
							// default action.
							return true;
						}
						else if (event == null 
								&& (actionId == EditorInfo.IME_ACTION_GO
								|| actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_NEXT))
						{
							if (ActivityGroupActivity.m_Instance != null)
							{
								ActivityGroupActivity.m_Instance.SetNavigationInvisible();
							}
						}
						// Returning false after an IME action lets the default action, such as
						// closing the keyboard on Done, still happen.
						return false;
					}
				});

				// A reused view keeps the watcher it was given when it was made.
				if (!reuse)
				{
					text_view.addTextChangedListener(new MyTextWatcher(text_view, _bEditText));
				}
		        //フォーカスを取得したら
			    text_view.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					public void onFocusChange(View v, boolean hasFocus)
					{
						// When the overlay loses focus the keyboard is hidden and focus goes to
						// the main layout; this cast assumes every field with this listener is a
						// MyEditText.
						if (hasFocus == false)
						{
							//編集中のテキストのとき
							if (((MyEditText)v).myData.id == mInputTextViewId)
							{
								//非表示に
								InputMethodManager imm = (InputMethodManager)mMyActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								//メイン画面にフォーカス
								mMyLayout.requestFocus();
								if (ActivityGroupActivity.m_Instance != null)
								{
									ActivityGroupActivity.m_Instance.SetNavigationInvisible();
								}
							}
						}
						else
						{
							MyEditText myText = (MyEditText)v;
							DebugLog.v("onFocusChange:" + myText.myData.id);
							//編集テキストではない場合はキーボード表示
							if (myText.myData.id != mInputTextViewId)
							{
								// Remembered so InputStateChack can rebuild the overlay for this
								// field if the keyboard is open without one.
								mFocusText = myText;
								
								// mInputKill is true for 500 ms after an overlay closes, so the
								// rebuilt original taking focus then does not open a new overlay.
								if (mInputKill == false)
								{
									//実際に編集しているものは編集テキストにする
									//編集テキスト（真っ白くしたもの）生成
									Display display = ActivityGroupActivity.m_Instance.getWindowManager().getDefaultDisplay();
									DisplayMetrics dm = new DisplayMetrics();
									display.getMetrics(dm);
									ViewData view_data = SerchViewItem(mInputTextViewId);
									// The overlay spans the display width at 10% of its height,
									// for example 1080 × 192 on a 1080 × 1920 display, at (0, 0),
									// with the tapped field's type, placeholder, limit and current
									// text.
									CreateTextView(mInputTextViewId, myText.create.type, 0, 0, 0, 0, dm.widthPixels, (int)(dm.heightPixels * 0.1), myText.getText().toString(), myText.create.placeHolder, "", myText.create.inputLimit, Color.BLACK, 0, Integer.MIN_VALUE, true);
									
									
									// This listener runs on the UI thread, where runOnUiThread
									// inside CreateTextView runs at once, so the overlay's view
									// exists by this line.
									MyEditText edit_view = (MyEditText)SerchViewItem(mInputTextViewId).mView;
									// The keyboard check loop starts only when the overlay was
									// just created, not when it already existed.
									if (view_data == null)
									{
										//状況チェック開始
										InputStateChack(1);
									}
									// Linking makes each overlay edit copy into the tapped field,
									// through MyTextWatcher and the Enter handler.
									edit_view.linkID = myText.myData.id;
									edit_view.requestFocus();
									InputMethodManager imm = (InputMethodManager)mMyActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
									//とりあえずリセット
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
									imm.showSoftInput(edit_view, 0);
								}
							}
							else
							{
								mFocusText = null;
							}
						}
						// Any focus change clears the repeat guard, so the same edit field can be
						// created again by the next call.
						m_OldCreateTextView = -1;
					}
				});
				
			}
		});
	}
	/**
	 * Added once per new view; it restores the hint colour when the text empties, rejects '@',
	 * mirrors text to a linked field and reports each change to native code.
	 */
	protected class MyTextWatcher implements TextWatcher {
		public TextView my_view;
		public boolean bEditText;
		MyTextWatcher()
		{
			bEditText = false;
		}
		MyTextWatcher(TextView text_view, boolean _bEditText)
		{
			my_view = text_view;
			bEditText = _bEditText;
		}
		/**
		 * When the text becomes empty the hint colour is set again from the view's placeTextColor.
		 */
		public void afterTextChanged(Editable s) {
			//空の場合に色変わるようにするパターン
			if (s.toString().length() <= 0)
			{
				if (bEditText)
				{
					my_view.setHintTextColor(((MyEditText)my_view).placeTextColor);
				}
				else
				{
					my_view.setHintTextColor(((MyTextView)my_view).placeTextColor);
				}
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any '@' in the new text shows an alert and puts back the last accepted text; setText
			// fires this watcher again with that text.
			if( 0 <= s.toString().indexOf("@"))
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(mMyActivity);
	            dlg.setMessage("@は入力できません");
	            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	            		dialog.dismiss();
	                }
	            });
	            dlg.setCancelable(true);
	            dlg.create().show();
	            my_view.setText(m_EditString);
			}
			else
			{
				// The accepted text becomes the shared fallback before it is copied to the linked
				// field.
				m_EditString = s.toString();
				if (bEditText)
				{
					MyEditText my_v = (MyEditText)my_view;
					DebugLog.v("onTextChanged:LinkID:" + my_v.linkID);
					if (my_v.linkID >= 0)
					{
						//編集すると関連づいたものも変更
						MyEditText edit_view = (MyEditText)SerchViewItem(my_v.linkID).mView;
						if (edit_view != null)
						{
							edit_view.setText(m_EditString);
						}
					}
				}
				// The id passed is the view id, which CreateTextView set to the entry id.
				TextViewEdit(my_view.getId(), m_EditString, true);
			}
		}
	}
	/**
	 * Applies input type, background, gravity and input filters to a text view; called for new and
	 * reused views.
	 */
	public void SetTextViewOpetion(TextView text_view,
			int type,
			int borderStyle,
			int align,
			int inputLimit)
	{
		//金惹き子防止
		text_view.setLongClickable(false);
		
		//フィルター
		int filterCount = 0;
		InputFilter filter_str = null;
	    InputFilter filter_len = null;
		// Only types 0 to 6 change the input type; any other value leaves the current one
		// unchanged.
		switch(type){
	    case 0://全角文字
			text_view.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
	    case 1://パスワード(表示あり)
			text_view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			break;
	    case 2://符号
			text_view.setInputType(InputType.TYPE_CLASS_NUMBER);
			filter_str = new MySignFilter();
			break;
	    case 3://半角URL
			text_view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			filter_str = new MyURLFilter();
			break;
		case 4://半角メール
			text_view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			filter_str = new MyMaileFilter();
			break;
	    case 5://電話番号
			text_view.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case 6://パスワード
			text_view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		}
		    
		//背景透過
		if (borderStyle != 0)
		{
			// Nonzero borderStyle gives a transparent background, 0 a white one; the resource is
			// set first and then covered by the colour.
			text_view.setBackgroundResource(R.layout.text_noborder);
			text_view.setBackgroundColor(Color.TRANSPARENT);
		} 
		else
		{
			text_view.setBackgroundResource(R.layout.text_noborder);
			text_view.setBackgroundColor(Color.WHITE);
		}
		//配置
		switch(align)
		{
		case 0:
			text_view.setGravity(Gravity.CENTER);
			break;
		case 1:
			text_view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			break;
		case 2:
			text_view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			break;
		// Align values other than 1 and 2 centre the text, as 0 does.
		default:
			text_view.setGravity(Gravity.CENTER);
			break;
		}
		
		//文字数制限
		if (inputLimit > 0)
		{
			// A limit of 0 or less adds no length filter.
			filter_len = new InputFilter.LengthFilter(inputLimit);
		}
		if (filter_str != null)
		{
			filterCount++;
		}
		if (filter_len != null)
		{
			filterCount++;
		}
		// For type 3 with limit 20 the array is [URL filter, length filter]; with neither filter
		// setFilters is not called, so the view's current filters stay.
		if (filterCount != 0)
		{
			InputFilter[] filters = new InputFilter[filterCount];
			filterCount = 0;
			if (filter_str != null)
			{
				filters[filterCount] = filter_str;
				filterCount++;
			}
			if (filter_len != null)
			{
				filters[filterCount] = filter_len;
			}
			text_view.setFilters(filters);
		}
	}	
	protected class MyNumberFilter implements InputFilter
	{

	    public CharSequence filter(
	            CharSequence source,
	            int start,
	            int end,
	            Spanned dest,
	            int dstart,
	            int dend){
	    	
		    // Returns the inserted chunk unchanged only when every character is in the class;
		    // otherwise "" drops the whole chunk, and an empty chunk from a deletion also returns
		    // "", leaving the deletion as it was.
		    if (source.toString().matches("^[0-9%+-=*/]+$")) {
		        return source;
		    } else {
		        return "";
		    }

	    }

	};
	protected class MyAlphabetFilter implements InputFilter
	{

	    public CharSequence filter(
	            CharSequence source,
	            int start,
	            int end,
	            Spanned dest,
	            int dstart,
	            int dend){
	    	
		    // Accepts an inserted chunk only if it is all ASCII letters; anything else drops the
		    // whole chunk.
		    if (source.toString().matches("^[a-zA-Z]+$")) {
		        return source;
		    } else {
		        return "";
		    }

	    }

	};
	protected class MyMaileFilter implements InputFilter
	{

	    public CharSequence filter(
	            CharSequence source,
	            int start,
	            int end,
	            Spanned dest,
	            int dstart,
	            int dend){
	    	
		    // Accepts digits, ASCII letters, '@', '.', '_' and '-'; one bad character drops the
		    // whole inserted chunk.
		    if (source.toString().matches("^[0-9a-zA-Z@\\.\\_\\-]+$")) {
		        return source;
		    } else {
		        return "";
		    }

	    }

	};
	protected class MyURLFilter implements InputFilter
	{

	    public CharSequence filter(
	            CharSequence source,
	            int start,
	            int end,
	            Spanned dest,
	            int dstart,
	            int dend){
	    	
		    // Same as the mail filter with ':' and '/' added.
		    if (source.toString().matches("^[0-9a-zA-Z@\\.\\_:/\\-]+$")) {
		        return source;
		    } else {
		        return "";
		    }

	    }

	};
	
	protected class MySignFilter implements InputFilter
	{
	    public CharSequence filter(
	            CharSequence source,
	            int start,
	            int end,
	            Spanned dest,
	            int dstart,
	            int dend){
	    	
		    // Accepts a chunk only when each character lies in one of the three ASCII ranges in
		    // the class; otherwise the whole chunk is dropped.
		    if (source.toString().matches("^[!-@^-`{-~]+$")) {
		        return source;
		    } else {
		        return "";
		    }

	    }

	};
	/**
	 * Routes a touch outside the fields to m_Instance, which must already be set.
	 */
	public static void OutAreaTouch()
	{
		m_Instance.InvisibleKeyboard();
	}
	/**
	 * Hides the keyboard for each text entry, focuses the main layout, then removes the overlay
	 * field if one exists.
	 */
	public void InvisibleKeyboard()
	{
		//テキストビューのキーボードを閉じる
		for(int i = 0; i < mViewList.size(); i++)
		{
			ViewData view_data = mViewList.get(i);
			if (view_data.text_view)
			{
				InputMethodManager imm = (InputMethodManager)mMyActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hiding uses each view's window token; a text entry must have a view here.
				imm.hideSoftInputFromWindow(view_data.mView.getWindowToken(), 0);
				if (ActivityGroupActivity.m_Instance != null)
				{
					ActivityGroupActivity.m_Instance.SetNavigationInvisible();
				}
			}
		}
		//メイン画面にフォーカス
		mMyLayout.requestFocus();
		
		//編集中のテキストがあれば削除する
		RemoveTextView(mInputTextViewId);
	}
	
	/*
	 * キーボードが表示されていることが見えるかどうか
	 */
	public int IsVisibleKeyboard()
	{
		//ディスプレイの大きさを取得
		Display display = ActivityGroupActivity.m_Instance.getWindowManager().getDefaultDisplay();
		// Reports 1 when the display height exceeds the visible window frame height, for example
		// 1920 against 1100, and 0 when they match.
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		Rect rect = new Rect();
		//実際の表示領域を取得
		mMyActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		//実際の表示領域と実際のディスプレイの大きさを比較
		if (dm.heightPixels - rect.height() > 0)
		{
			//キーボード展開中
			return 1;
		}
		return 0;
	}
	/*
	 * 入力状況チェックループ
	 * 入力が終わっているかどうかを定期的にチェック
	 * flag:0以外は500ミリ秒後、0は33ミリ秒後にチェック
	 */
	public void InputStateChack(int flag)
	{
		// Polls the keyboard: the first check comes after 500 ms when flag is nonzero and after 33
		// ms when it is 0, and every later check uses 33 ms.
		final Handler handler = new Handler();

		final int wait_time;
		if (flag != 0)
		{
			wait_time = 500;
		}
		else
		{
			wait_time = 33;
		}
		// The loop ends only by returning: when the overlay has been closed and the field rebuilt,
		// or when the keyboard is closed with no overlay and an empty list.
		handler.postDelayed(new Runnable()
		{
			public void run() 
			{
				// The overlay entry is looked up fresh each pass, since other calls may have
				// removed it.
				ViewData view_data = SerchViewItem(mInputTextViewId);
				if (IsVisibleKeyboard() == 0)
				{
					//キーボードが閉じられたら編集テキストを消して元のテキストを作り直す
					if (view_data != null)
					{
						// mInputKill holds off the focus listener while the original field is
						// rebuilt and gets focus.
						mInputKill = true;
						MyEditText edit_view = (MyEditText)SerchViewItem(mInputTextViewId).mView;
						
						ViewData push_view_data = SerchViewItem(edit_view.linkID);
						
						MyEditText push_view = null;
						if (push_view_data != null)
						{
							push_view = (MyEditText)push_view_data.mView;
						}
						
						//押されてたものに変更
						EditTextCreatData pushed_data = new EditTextCreatData();
						if (push_view != null)
						{
							// The saved creation data comes from the linked field, with its
							// current text, so the rebuilt field shows what was typed.
							pushed_data.Copy(push_view.create);
							pushed_data.text = push_view.getText().toString();
						}
						// The overlay is removed first, then the original; both removals hide
						// their entries from lookups at once, so CreateTextView below makes a new
						// entry.
						RemoveTextView(mInputTextViewId);
						RemoveTextView(edit_view.linkID);
						
						ActivityGroupActivity.m_Instance.NavigationInvisible();
						
						//編集中のテキスト消して、新しくテキスト作る
						CreateTextView(pushed_data.id, pushed_data.type, pushed_data.borderStyle,
								pushed_data.align, pushed_data.x, pushed_data.y, pushed_data.width, pushed_data.height,
								pushed_data.text, pushed_data.placeHolder, pushed_data.backImage, pushed_data.inputLimit,
								pushed_data.fontColor, pushed_data.fontSize, pushed_data.placeTextColor, pushed_data.bEditText);
						
						// 500 ms after the rebuild, tapping a field may again open an overlay.
						final Handler handler2 = new Handler();
						handler2.postDelayed(new Runnable()
						{
							public void run() 
							{
								mInputKill = false;
							}
						}, 500);
						// Returning here stops the polling loop.
						return;
					}
					else if (mViewList.size() == 0)
					{
						//テキストがない場合。戻るで画面消えてたりする場合。
						return;
					}
	            }
				else
				{
					// The keyboard is open but no overlay exists, so the overlay is rebuilt for
					// the field recorded in mFocusText. The overlay's own focus clears that field,
					// and then nothing is rebuilt.
					if (view_data == null && mFocusText != null)
					{
						//編集中のテキスト（真っ白くしたもの）生成
						Display display = ActivityGroupActivity.m_Instance.getWindowManager().getDefaultDisplay();
						DisplayMetrics dm = new DisplayMetrics();
						display.getMetrics(dm);
						CreateTextView(mInputTextViewId, mFocusText.create.type, 0, 0, 0, 0, dm.widthPixels, (int)(dm.heightPixels * 0.1), mFocusText.getText().toString(), mFocusText.create.placeHolder, "", mFocusText.create.inputLimit, Color.BLACK, 0, Integer.MIN_VALUE, true);
						
						MyEditText edit_view = (MyEditText)SerchViewItem(mInputTextViewId).mView;
						edit_view.linkID = mFocusText.myData.id;
						edit_view.requestFocus();
					}
				}
				//定期的に呼び出しとく
				InputStateChack(0);
			}
		}, wait_time);
	}


	/**
	 * Reports a text change for the given view id to native code.
	 */
	private native void TextViewEdit(int id, String strComment, boolean changed);
	
	/*
	 * テキスト変更
	 */
	public void SetTextViewString(int id, String strComment)
	{
		// With a known id only that view is changed; otherwise the fallback string is set and
		// every text entry with a view gets the new text.
		ViewData view_data = SerchViewItem(id);
		
		//なければ編集フォームだけ変更
		if (view_data == null || view_data.mView == null)
		{
			// Set on the calling thread, so GetTextViewString returns the new value even before
			// the UI work runs.
			m_EditString = strComment;
			//UIスレッドで行う
			mMyActivity.runOnUiThread(new MySetTextRunable(null, strComment)
			{
				public void run()
				{
					//全テキストビューを検索して
					for (int i = 0; i < mViewList.size(); i++)
					{	
						ViewData view_data = mViewList.get(i);
				
						if (view_data != null && view_data.text_view && view_data.mView != null)
						{
							//テキストを変更する
							((TextView)view_data.mView).setText(str);
						}
					}
				}
			});
		}
		else
		{
			//UIスレッドで行う
			mMyActivity.runOnUiThread(new MySetTextRunable(view_data, strComment)
			{
				public void run()
				{
					//テキストを変更する
					((TextView)data.mView).setText(str);
				}
			});
		}
	}
	/**
	 * Carries a target entry, null when every text view is meant, and the new text into the UI
	 * thread.
	 */
	protected abstract class MySetTextRunable implements Runnable
	{
		protected ViewData			data;
		protected String str;

		public MySetTextRunable(ViewData data, String str)
		{
			this.data = data;
			this.str = str;
		}
		public abstract void run();
	};
	
	public void RemoveTextView(final int id)
	{
		// Unknown ids are ignored; removing a field also removes the overlay when the overlay is
		// linked to it.
		final ViewData view_data = SerchViewItem(id);
		if (view_data == null)
		{
			return;
		}
		// The check is skipped for the overlay itself, which stops the recursion after one level.
		if (id != mInputTextViewId)
		{
			ViewData view_data2 = SerchViewItem(mInputTextViewId);
			if (view_data2 != null)
			{
				MyEditText edit_view = (MyEditText)view_data2.mView;
				if (edit_view.linkID == id)
				{
					//関連つけてる場合は削除
					RemoveTextView(mInputTextViewId);
				}
			}
		}
		
		// Clearing the guard lets the same id be created again at once.
		m_OldCreateTextView = -1;
		//UIスレッドで削除
		this.mMyActivity.runOnUiThread(new MyRunable(view_data)
			{
				public void run()
				{
					// The view is hidden and its id cleared before removal, so SetVisible can no
					// longer find it.
					view_data.id = -1;
					if (view_data.mView == null)
					{
						return;
					}
					view_data.mView.setVisibility(View.INVISIBLE);
					view_data.mView.setId(-1);
					//一時的にキーボード消す
					InputMethodManager imm = (InputMethodManager)mMyActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view_data.mView.getWindowToken(), 0);
					//メイン画面にフォーカス
					mMyLayout.requestFocus();
					// Detaching, dropping mView and removing from the list together leave no
					// reference to the view here.
					view_data.RemoveView(mMyActivity, mMyLayout);
					view_data.mView = null;
					mViewList.remove(view_data);
					if (ActivityGroupActivity.m_Instance != null)
					{
						ActivityGroupActivity.m_Instance.SetNavigationInvisible();
					}
				}
			});
	}
	/*
	 * テキスト全削除
	 */
	public void RemoveTextView()
	{
		//非表示予約
		for(int i = 0; i < mViewList.size(); i++)
		{
			// Marking with id -1 first hides every text entry from lookups right away, before the
			// UI thread does the removal.
			ViewData view_data = mViewList.get(i);
			if (view_data.text_view)
			{
				view_data.id = -1;
			}
		}
		
		m_OldCreateTextView = -1;
		
		//テキストのみ配列から破棄
		mMyActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					//予約済み削除
					for(int i = 0; i < mViewList.size(); i++)
					{
						ViewData view_data = mViewList.get(i);
						if ((view_data.text_view) && view_data.id == -1 && view_data.mView != null)
						{
							view_data.mView.setVisibility(View.INVISIBLE);
							view_data.mView.setId(-1);
							//一時的にキーボード消す
							InputMethodManager imm = (InputMethodManager)mMyActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view_data.mView.getWindowToken(), 0);
							view_data.RemoveView(mMyActivity, mMyLayout);
							
							view_data.mView = null;
							mViewList.remove(view_data);
							// Stepping back one index after a removal keeps the loop from skipping
							// the next entry.
							i--;
							if (ActivityGroupActivity.m_Instance != null)
							{
								ActivityGroupActivity.m_Instance.SetNavigationInvisible();
							}
						}
					}
					//メイン画面にフォーカス
					mMyLayout.requestFocus();
					
				}
			});
	}
	
	/*
	 * 入力されたテキストの受け渡し
	 */
	public String GetTextViewString(int id)
	{
		// Falls back to m_EditString when the id has no view; a found entry's view is cast to
		// EditText.
		ViewData view_data = SerchViewItem(id);
		//なければ編集フォームを渡す
		if (view_data == null || view_data.mView == null)
		{
			return m_EditString;
		}
		EditText et = (EditText)view_data.mView;
		return et.getText().toString();
	}
	/*
	 * テキストの受け渡し
	 */
	public String GetTextViewString()
	{
		// Returns the text last accepted or last set, from any field.
		return m_EditString;
	}
	
	/**
	 * Native entry points; SetViewActivityJavaObject is called from onActivityCreated, the others
	 * from the web client and the cancel button.
	 */
	private native void SetViewActivityJavaObject();
	private native void setTouch(int kind,int action,int power);
	private native void OnWebViewCancel();
	private native void LobiReturn();
	/**
	 * The result decides whether the WebView still follows the link: true stops it.
	 */
	private native boolean WebViewSelectLink(String call_num, boolean _call);
	
	/*
	 * 透過設定
	 */
	public void SetViewAlpha(int id, float p)
	{
		// Unknown ids are ignored; alpha is applied to any non-text entry, and to text entries
		// only while m_WebViewAlphaBlock is false.
		ViewData view_data = SerchViewItem(id);
		if (view_data == null )
		{
			return;
		}
		this.mMyActivity.runOnUiThread(new MyAlphaRunable(view_data, p)
			{
				public void run()
				{
					//アニメーション中は許可しない
					if (data.text_view == false || m_WebViewAlphaBlock == false)
					{
						data.mView.setAlpha(alpha);
					}
				}
			});
	}
	/**
	 * Carries the target entry and the alpha value into the UI thread.
	 */
	protected abstract class MyAlphaRunable implements Runnable
	{
		protected ViewData			data;
		public MyAlphaRunable(ViewData data, float p)
		{
			this.data = data;
			this.alpha = p;
		}
		protected float alpha;
		public abstract void run();
	};
	

	/*
	 * 非表示設定
	 */
	public void SetVisible(int id, boolean visible)
	{
		//メイン画面以外の取得
		FrameLayout layout = (FrameLayout)mMyActivity.findViewById(R.id.layout);
		// Does nothing until the R.id.layout view exists in the activity.
		if (layout == null)
		{
			//まだ生成されてない
			return;
		}
		
		// A negative id shows or hides the whole layout; any other id is looked up as a child view
		// id and ignored when not found.
		if (id < 0)
		{
			//メインに対して
			if (visible)
			{
				layout.setVisibility(View.VISIBLE);
			}
			else
			{
				layout.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			//取得
			View view = layout.findViewById(id);
			if (view != null)
			{
				if (visible)
				{
					view.setVisibility(View.VISIBLE);
				}
				else
				{
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/*
	 *============ロード中表示===============
	 */
	public void CreateLoadingDialog()
	{
		// Only one dialog is kept; a second call while one is shown does nothing.
		if (m_ProgressDlg != null)
		{
			return;
		}
		m_ProgressDlg = new ProgressDialog(mMyActivity);
		
		//丸いくるくるのみ
		m_ProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		//キャンセル不可
		m_ProgressDlg.setCancelable(false); 
		// The message and cancel button are added only when the last CreateWebView call asked for
		// them.
		if (m_WebViewCancel == true)
		{
			m_ProgressDlg.setMessage("通信中...");
	        
			m_ProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {                    
		                    //キャンセル時処理                            
		                	OnWebViewCancel();
		                    // Native code is told of the cancel before the dialog closes;
		                    // m_ProgressDlg stays set until HideLoadingDialog runs.
		                    dialog.cancel();                      
		                }                        
		        });        
		}
		m_ProgressDlg.show();
		
	}
	public void HideLoadingDialog()
	{
		// With no dialog this only resets the field to null.
		if (m_ProgressDlg != null)
		{
			m_ProgressDlg.dismiss();
		}
		m_ProgressDlg = null;
	}


}
