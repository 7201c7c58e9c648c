/*
 * Hosts a native-backed screen: it loads the native libraries, shows a splash layout, then after a
 * delay adds a set of fragments, hands itself to native code and starts the push and attribution
 * libraries. Lifecycle, touch and back-key events are forwarded to native methods. The main
 * fragment stays hidden until GLRenderer reports it is initialised. One instance is tracked in a
 * static field, and destroying or finishing it kills the whole process. On KitKat and later it
 * keeps re-hiding the system bars after resume, pause and volume presses.
 */
package jp.daldabex;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.galnetra.blackcloverinfiniteknightsww.R;
import com.growthpush.GrowthPush;
import com.growthpush.handler.DefaultReceiveHandler;
import com.growthpush.model.Environment;
import com.growthpush.view.DialogType;

import java.util.Random;

import jp.daldabex.network.HTTPConnectFragment;
import jp.daldabex.purchase.PurchaseFragment;
import jp.daldabex.sound.SoundFragment;

public class ActivityGroupActivity extends Activity {
	public boolean m_BackKeySkip = false;		//trueの間はバックキーをネイティブ側へ渡さない
	public static ActivityGroupActivity	m_Instance = null;			//このアクティビティのポインタを取得するためにstaticに置く
	/**
	 * Built in Setup and layered over the splash layout with addContentView.
	 */
	public static FrameLayout m_Layout;
	protected static View m_SubView = null;

	/**
	 * Only reset here, to 0 each time NavigationInvisible runs.
	 */
	protected int m_THCreateCnt = 0;
	/**
	 * Set by onPause and cleared by the next onResume, which reapplies the hide-navigation layout
	 * flag.
	 */
	protected boolean m_NavigationHide = false;
	/**
	 * Created in onCreate so MainVisibleWait can refer to it before Setup has added it; it is
	 * added hidden and shown only once the renderer is ready.
	 */
	protected MainFragment m_TempMainFragment = null;

	public static boolean isForground = false;

	//GooglePlayServicesのコネクション
	private static boolean isGooglePlayServicesConnected = false;

	//◆パーミッション確認
	private static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3333;

	//◆アクティビティイベント系
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().setFormat(PixelFormat.TRANSPARENT);
		//アクティビティの生死チェック

		if(m_Instance != null) 
		{
			return;
		}

		// Sets DebugLog.isDebug from the manifest's debuggable flag, which AssetLoader checks
		// before printing stack traces.
		DebugLog.LogInit(this);

		m_Instance = this;
		NavigationInvisible();
		
		// ビューを設定
		setContentView(R.layout.splash);

		m_TempMainFragment = new MainFragment();

		// 2000ms後にハンドラを実行します
		this.SetupWait(2000);

		// 100ms後にハンドラを実行します
		this.MainVisibleWait(100);
	}

	// wait_timeミリ秒後に実行するハンドラ
	public void SetupWait(int wait_time){
		// The Handler binds to the calling thread's looper; called from onCreate, Setup runs on
		// the main thread 2000 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Setup();
				DebugLog.v("Setup End");

			}
		}, wait_time);
	}
	
	// wait_timeミリ秒後に実行するハンドラ
	public void MainVisibleWait( int wait_time){
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Polls every 100 ms until the renderer is initialised, then shows the main
				// fragment.
				if(GLRenderer.mIsInit) {
					DebugLog.v("Visible Wait 2");
					FragmentManager fm = ActivityGroupActivity.this.getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.show(m_TempMainFragment);
					// commitAllowingStateLoss lets the transaction run even after the activity
					// state was saved, at the cost of it being lost on restore.
					transaction.commitAllowingStateLoss();
				} else {
					MainVisibleWait(100);
				}
			}
		}, wait_time);
	}

	public void Setup()
	{
		m_Layout = new FrameLayout(this);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		addContentView(m_Layout, params2);
		FragmentManager fm = getFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		PurchaseFragment mPurchase = new PurchaseFragment();
		// Fragments are added by tag with no container view; they are found again through these
		// tags.
		transaction.add(mPurchase, "LT_PurchaseFragment");
		transaction.add(m_TempMainFragment, "LT_MainFragment");
		transaction.add(new SubViewFragment(), "LT_SubViewFragment");
		transaction.add(new HTTPConnectFragment(), "LT_HTTPConnectFragment");
		transaction.add(new SoundFragment(), "LT_SoundFragment");
		transaction.add(new PostFragment(), "LT_PostFragment");
		//メインは描画準備ができるまで非表示
		transaction.hide(m_TempMainFragment);
		transaction.commitAllowingStateLoss();

		//ネイティブ側へアクティビティを設定
		SetActivityJavaObject();

		//ナビゲーションバー非表示設定
		NavigationInvisible();

		GrowthPush.getInstance().initialize(getApplicationContext(), "YOUR_APPLICATION_ID", "YOUR_CREDENTIAL_ID", Environment.production);
		GrowthPush.getInstance().requestRegistrationId();
		GrowthPush.getInstance().setTag("android", "true");
		GrowthPush.getInstance().trackEvent("Launch");

		Adjust.onCreate(new AdjustConfig(getApplicationContext(), "YOURAPPTOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION));

		GrowthPush.getInstance().setReceiveHandler(new DefaultReceiveHandler() {

			@Override
			public NotificationCompat.Builder defaultNotificationBuilder(Context context, Bundle bundle, PendingIntent openPendingIntent) {
				// SINGLE_TOP reuses this activity if it is already on top instead of starting
				// another instance.
				Intent default_intent = new Intent(context, ActivityGroupActivity.class);
				default_intent.putExtras(bundle);
				default_intent.putExtra("dialogType", DialogType.none.toString());
				default_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				final String tmpint = String.valueOf(System.currentTimeMillis());
				// Takes the last nine digits of the clock as the bound, e.g. 1700000123456 gives
				// 000123456, so 123456; the request code is random in 0 to 123455.
				int randint = Integer.valueOf(tmpint.substring(tmpint.length() - 9, tmpint.length()));
				// A request code that differs per notification plus FLAG_CANCEL_CURRENT keeps each
				// notification's extras from being merged into an older pending intent.
				PendingIntent default_pintent = PendingIntent.getActivity(context, new Random().nextInt(randint), default_intent, PendingIntent.FLAG_CANCEL_CURRENT);

				NotificationCompat.Builder builder = getBuilder(context);

				return defaultNotificationBuilder(builder, context, bundle, default_pintent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_Instance = null;
		// Killing the process also drops the native library's state, so a new launch starts from a
		// fresh load.
		android.os.Process.killProcess(android.os.Process.myPid());	
	}

	/**
	 * 画面タップへの応答
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int finger = 0;
		int action = event.getAction();
		int maskedAction = action & MotionEvent.ACTION_MASK;

		int fingers = event.getPointerCount();
		int touch_stats = 0;
		// Native states are 3 for up, 2 for down and 1 for move or anything else.
		if( maskedAction == MotionEvent.ACTION_UP || maskedAction == MotionEvent.ACTION_POINTER_UP ) {
			touch_stats = 3;
		} else if( maskedAction == MotionEvent.ACTION_DOWN || maskedAction == MotionEvent.ACTION_POINTER_DOWN ) {
			touch_stats = 2;
		} else {
			touch_stats = 1;
		}

		// Only the pointer at the action index gets the up or down state; e.g. a second finger
		// going down sends 2 for index 1 and 1 for index 0.
		for (finger = 0; finger < fingers; finger++) {
			if (event.getActionIndex() == finger) {
				setTouch(event.getPointerId(finger), touch_stats, ((int)event.getX(finger)), ((int)event.getY(finger)));
			} else {
				setTouch(event.getPointerId(finger), 1, ((int)event.getX(finger)), ((int)event.getY(finger)));
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		DebugLog.v("Resume", "onResume");
		super.onResume();
		if( MainFragment.m_Instance != null ) {
			// One device model skips resuming the GL surface here.
			if( Build.MODEL.equalsIgnoreCase("LGL21") == false )
			MainFragment.m_Instance.mGLSurfaceView.onResume();
		}
		
		SoundFragment.resume();
		OnResume();
		Adjust.onResume();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Handler handler = new Handler();
					// Uses the flag left by onPause to reapply the layout flag after 2 s; the full
					// hide follows 3 s after resume either way.
					if( m_NavigationHide == true ) {
						handler.postDelayed( new Runnable() {
							@Override
							public void run() {
								View decor = m_Instance.getWindow().getDecorView();
								decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
							}
						}, 2000);
						m_NavigationHide = false;
					}
					new Handler().postDelayed( new Runnable() {
						@Override
						public void run() {
							NavigationInvisible();
						}
					}, 3000);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		DebugLog.v("Pause", "onPause");
		super.onPause();
		
		SoundFragment.pause();
		OnSuspend();
		Adjust.onPause();
		
		// Sets the flag consumed by the next onResume.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decor = this.getWindow().getDecorView();
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			m_NavigationHide = true;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The GL surface is paused 40 ms later rather than at once, after the native
				// suspend call.
				new Handler().postDelayed( new Runnable() {
					@Override
					public void run() {
						if( MainFragment.m_Instance != null ) {
							if( Build.MODEL.equalsIgnoreCase("LGL21") == false )
							MainFragment.m_Instance.mGLSurfaceView.onPause();
						}
					}
				}, 40);
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		//ボリュームキー操作後はナビゲーションバーを再度非表示にする
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Volume key releases can show the system bars, so they are hidden again after 3 s.
			if(event.getAction() == KeyEvent.ACTION_UP &&(
					((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) ||
					((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) )) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed( new Runnable() {
							@Override
							public void run() {
								NavigationInvisible();
							}
						}, 3000);
					}
				});
			}
		}

		DebugLog.v("KeyEvent +=", "event");
		// Down sends 0 and up sends 1 to native code; with m_BackKeySkip set both are dropped, and
		// the up clears the flag so only one press is skipped.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			String msg = "";
			switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					msg = "Key Down";
					if(m_BackKeySkip == false){
						PushBackKey(0);
					}
					break;
				case KeyEvent.ACTION_UP:
					msg = "Key Up";
					if(m_BackKeySkip == false){
						SetMainTouchOn();
						PushBackKey(1);
					} else {
						m_BackKeySkip = false;
					}
					break;
			}
			DebugLog.v("KeyEvent", msg + ": KeyCode=" + event.getKeyCode());
			// The back key is always consumed, so the default back handling never finishes the
			// activity.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public void appFinish() {
		m_Instance = null;
		finish();
		// finish alone would leave the process running; it is killed right after.
		android.os.Process.killProcess(android.os.Process.myPid());	
	}

	/**
	 * ナビゲーションバーとステータスバーを消す。
	 */
	public void NavigationInvisible() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decor = getWindow().getDecorView();
			// Sticky immersive mode hides both bars and lets a swipe show them only briefly.
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
			m_THCreateCnt = 0;
		}
	}
	
	public void SetNavigationInvisible() {		
		// Goes through runOnUiThread so callers off the main thread can request the hide.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed( new Runnable() {
					@Override
					public void run() {
						NavigationInvisible();
					}
				}, 10);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchase results are forwarded only while a PurchaseFragment instance exists.
		if(PurchaseFragment.m_Instance != null) {
			PurchaseFragment.m_Instance.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DebugLog.v("onRestoreInstanceState:" + savedInstanceState);
		DebugLog.v("onRestoreInstanceState2:" +  savedInstanceState.toString());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DebugLog.v("onSaveInstanceState:" + outState);
		DebugLog.v("onSaveInstanceState2:" + outState.toString());
	}
	

	/**
	 * Implemented in the native library loaded by the static block below.
	 */
	private native void OnResume();
	private native void OnSuspend();

	private native void setTouch(int finger, int action, int x, int y);
	private native void SetMainTouchOn();
	private native void PushBackKey(int button);
	private native void SetActivityJavaObject();

	static {	
		// The shared C++ runtime is loaded before the library that links against it.
		System.loadLibrary("c++_shared");		
		System.loadLibrary("LibTest");

	}
}
