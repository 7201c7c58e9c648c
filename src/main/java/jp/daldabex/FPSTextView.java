/*
 * Shows frames per second as text, worked out from how often FrameCnt is called, and keeps the
 * view pinned to a fixed rectangle.
 */
package jp.daldabex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FPSTextView extends TextView{
	public static final int INTERVAL = 1000;
	
	private long mTime = 0;
	private int mCount = 0;
	private float mFPS = 0;	
	
	public int pos_x = 0, pos_y = 0;
	public int width = 70, height = 40;
	
	public FPSTextView(Context context){
		this(context, null);
	}
	
	public FPSTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void FrameCnt() {
		long nowTime = System.currentTimeMillis();
		if(nowTime - mTime >= INTERVAL){
			// Averages over the interval: 30 calls counted over 1000 ms gives 1000 / (1000 / 30) =
			// 30.0.
			mFPS =(float)(INTERVAL) / ((float)(nowTime - mTime) / (float)mCount);
			mTime = nowTime;
			mCount = 0;
	
			//メインスレッドに処理を依頼
			post(new Runnable() {
				@Override
				public void run() {
					setText(String.format("%2.1f",  mFPS));
				}
			});
		} else{
			mCount++;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Forces the view back to pos_x, pos_y with the fixed width and height whenever its size
		// changes.
		layout(pos_x, pos_y, pos_x + width, pos_y + height);
	}
}
