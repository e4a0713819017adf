/*
 * Makes a ViewPager page vertically. Touch coordinates are swapped and rescaled before ViewPager
 * sees them, so vertical drags read as horizontal ones. A page transformer undoes the horizontal
 * slide and moves each page by its height instead.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalViewPager extends ViewPager
{

    public VerticalViewPager(Context context)
    {
        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        // The first argument asks ViewPager to draw pages in reverse order.
        setPageTransformer(true, new VerticalPageTransformer());
        this.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private class VerticalPageTransformer implements ViewPager.PageTransformer
    {

        @Override
        public void transformPage(View view, float position)
        {

            // Pages more than one page away from the current one are made fully transparent.
            if (position < -1)
            {
                view.setAlpha(0);

            }
            else if (position <= 1)
            {
                view.setAlpha(1);

                // Cancels ViewPager's own horizontal offset; then a position of 0.5 places the
                // page half its height below.
                view.setTranslationX(view.getWidth() * -position);

                float yPosition = position * view.getHeight();
                view.setTranslationY(yPosition);
            }
            else
            {
                view.setAlpha(0);
            }
        }
    }

    private MotionEvent swapXY(MotionEvent ev)
    {
        float width = getWidth();
        float height = getHeight();

        // Each axis is rescaled to the other's length: on a 1080 × 1920 view the point (540, 480)
        // becomes (270, 960), and a second call gives (540, 480) back.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;

        ev.setLocation(newX, newY);

        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The event is changed in place, so this second swap restores its original coordinates
        // before it is dispatched further.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return super.onTouchEvent(swapXY(ev));
    }
}
