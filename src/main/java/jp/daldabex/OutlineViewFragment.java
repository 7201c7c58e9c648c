/*
 * Fragment whose protected CreateOutLineView hook, empty here, runs once the host activity exists,
 * letting subclasses build outline images. The MyImageView fields are image views that force their
 * bounds to the rectangle in their ViewData.
 */
package jp.daldabex;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnetra.blackcloverinfiniteknightsww.R;

public class OutlineViewFragment extends Fragment
{
    /**
     * Overwritten by every onActivityCreated, so it holds the latest instance.
     */
    static protected OutlineViewFragment m_Instance;
    protected MyImageView outline;
    protected MyImageView outtitle;

    // フラグメント生成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.flagment, container, false);
    }

    //フラグメント生成後に呼び出される
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        m_Instance = this;
        // アウトラインビューの生成
        CreateOutLineView();
    }

    protected void CreateOutLineView()
    {
    }

    protected class MyImageView extends ImageView
    {
        public MyImageView(Context context)
        {
            super(context);
        }

        public ViewData myData;

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            // Re-applies the ViewData rectangle after each size change; myData must be set before
            // the view is sized, or this throws NullPointerException. x=10, y=20, width=100,
            // height=50 lays out at (10,20)-(110,70).
            this.layout(myData.x, myData.y, myData.x + myData.width, myData.y + myData.height);
        }
    }
}
