/*
 * A dialog in the app's dialog style whose content gets a width that is a fraction of the screen
 * width and a height that wraps the content. It also carries an integer tag that callers can store
 * and read back.
 */
package com.zaltemex.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zaltemex.R;
import com.zaltemex.util.AppUtils;

public class ScaledWidthDialog extends Dialog
{
    private int tag;

    protected ScaledWidthDialog(Context context)
    {
        super(context, R.style.ZalteMexDialog);
    }

    public void showWithWidthRatio(View contentView, float widthRatio)
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Uses the first element of AppUtils.getScreenSize times the ratio, truncated to int; 1080
        // at 0.8 gives 864.
        params.width = (int) (AppUtils.getScreenSize(getContext())[0] * widthRatio);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setContentView(contentView, params);
    }

    public void show(View contentView)
    {
        // The ratio defaults to 0.8.
        showWithWidthRatio(contentView, 0.8f);
    }

    public void setTag(int tag)
    {
        this.tag = tag;
    }

    public int getTag()
    {
        return tag;
    }
}
