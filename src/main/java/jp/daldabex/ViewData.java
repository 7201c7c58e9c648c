/*
 * Holds one child view and its pixel rectangle inside a FrameLayout. SetLayout records the
 * rectangle and applies it at once when a view is present; AddView attaches the view, sized from
 * width and height only for text views; RemoveView detaches it and drops the reference, so later
 * AddView calls do nothing until mView is set again.
 */
package jp.daldabex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ViewData
{
    public View mView;
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * When true, AddView sizes the view to width and height; otherwise it wraps its content.
     */
    public boolean text_view;

    public void SetLayout(int tx, int ty, int tw, int th)
    {
        x = tx;
        y = ty;
        width = tw;
        height = th;
        if (mView != null)
        {
            // layout takes right and bottom edges: x=5, y=8, width=40, height=20 gives
            // (5,8,45,28).
            mView.layout(x, y, x + width, y + height);
        }
    }

    public void AddView(Activity mainActivity, FrameLayout mainview)
    {
        if (mView == null)
        {
            return;
        }
        if (mainview == null)
        {
            return;
        }
        if (text_view)
        {
            mainview.addView(mView, new ViewGroup.LayoutParams(width, height));
        }
        else
        {
            mainview.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void RemoveView(Activity mainActivity, FrameLayout mainview)
    {
        if (mView == null)
        {
            return;
        }
        if (mainview == null)
        {
            return;
        }
        mainview.removeView(mView);
        mView = null;
    }
}
