/*
 * Overlays a scrollable block of text on the engine's current view, using a padded FrameLayout
 * that holds a ScrollView around an Android TextView, with at most one overlay at a time. A
 * non-null lay marks it as showing, and both building and removing the views go through
 * SGE.runOnUiThreadWait.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class TextView
{
    /**
     * Alignment codes are 0 for centre, 1 for left and 2 for right, and any other value makes
     * show_ throw when it indexes this array.
     */
    private static final int GRAVITY[]={Gravity.CENTER, Gravity.LEFT, Gravity.RIGHT};
    private SGE sge;
    private FrameLayout lay;
    public TextView(SGE sge_)
    {
        sge=sge_;
    }
    private void hide_()
    {
        sge.getCurrentView().removeView(lay);
        lay=null;
    }
    private void show_(String s,int l,int t, int r, int b,int a,int color,int bkcolor)
    {
        Context context = sge.getContext();
        android.widget.TextView o = new android.widget.TextView(context);
        o.setText(s);
        o.setGravity(GRAVITY[a]);
        o.setTextColor(color);
        o.setBackgroundColor(bkcolor);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(o);
        lay = new FrameLayout(context);
        // The four padding values inset the scrolling text from the edges of the overlay that
        // fills the current view.
        lay.setPadding(l, t, r, b);
        lay.addView(scroll);
        sge.getCurrentView().addView(lay);
    }
    public boolean hide()
    {
        if(!isShow()){return false;}

        sge.runOnUiThreadWait(new Runnable(){public void run(){hide_();}});
        return true;
    }
    public boolean isShow()
    {
        return lay!=null;
    }
    public boolean show(String text,int l,int t, int r, int b,int alignment,int textColor,int bgColor)
    {
        if(isShow()){return false;}
        sge.runOnUiThreadWait(new Runnable(){public void run(){show_(text,l,t,r,b,alignment,textColor,bgColor);}});
        return true;
    }
}
