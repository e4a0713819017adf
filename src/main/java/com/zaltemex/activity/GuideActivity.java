/*
 * Shows three onboarding pages in a ViewPager and moves to MainActivity, clearing the first-launch
 * flag, when the user taps the last page or swipes left far enough on it. onPageSelected keeps
 * currentPage updated so the touch listener can tell when the last page is showing. The adapter
 * fills each page's first child with the matching guide image when the page is created.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltemex.R;
import com.zaltemex.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    private List<View> pages;
    private int currentPage;
    /**
     * One tenth of the screen height (index 1), compared with the horizontal drag; for example, a
     * 1920 px height gives 192 px.
     */
    private int swipeThreshold;
    private int downX;
    View lastPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initViews();
        initListeners();
    }

    @Override
    protected void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        pages = new ArrayList<View>();
        // Inflated first and kept in a field so initListeners can attach the click handler, but it
        // is added as the third page.
        lastPage = inflater.inflate(R.layout.layout_guide_third, null);
        pages.add(inflater.inflate(R.layout.layout_guide_first, null));
        pages.add(inflater.inflate(R.layout.layout_guide_second, null));
        pages.add(lastPage);
        viewPager = (ViewPager) findViewById(R.id.viewpager_guide);
        pagerAdapter = new GuidePagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        swipeThreshold = AppUtils.getScreenSize(this)[1] / 10;
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getX();
                        break;

                    case MotionEvent.ACTION_UP:
                        // 在最后一页向左滑动超过阈值时进入主页
                        if (downX - event.getX() > swipeThreshold && currentPage == pages.size() - 1) {
                            session.setFirstLaunch(false);
                            enterMain();
                            finish();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the ViewPager still receive the event and scroll normally.
                return false;
            }
        });
    }

    @Override
    protected void initListeners() {
        lastPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.setFirstLaunch(false);
                enterMain();
                finish();
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
    }

    private void enterMain() {
        openActivity(MainActivity.class);
    }

    public class GuidePagerAdapter extends PagerAdapter {

        private List<View> pages;
        /**
         * Indexed by page position, so the adapter serves at most three pages.
         */
        private int[] guideImages = new int[3];

        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
            guideImages[0] = R.mipmap.guide_1;
            guideImages[1] = R.mipmap.guide_2;
            guideImages[2] = R.mipmap.guide_3;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            return pages != null ? pages.size() : 0;
        }

        /**
         * Each page root must be a ViewGroup whose first child is an ImageView, or the casts
         * throw; the page view itself is returned as its key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ImageView) ((ViewGroup) (pages.get(position))).getChildAt(0))
                    .setImageResource(guideImages[position]);
            ((ViewPager) container).addView(pages.get(position), 0);
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Page views serve as their own keys, which matches what instantiateItem returns.
            return arg0 == arg1;
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so the pager saves no state for this adapter.
            return null;
        }

    }
}
