/*
 * Pages through the image URLs passed in the image_urls extra in a HackyViewPager, starting at
 * image_index. The text indicator shows the position as current over total through
 * R.string.viewpager_indicator, is hidden for a single image, and is updated on each page change.
 * The current page is saved in onSaveInstanceState and, after rotation, restored in onCreate after
 * initViews, so it replaces the intent's index.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.widget.HackyViewPager;

import java.util.ArrayList;

/**
 * 简单展示多图浏览功能
 */
public class ImagePagerActivity extends BaseFragmentActivity {
    private int pagePosition;
    HackyViewPager pager;
    TextView indicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        initViews();
        initListeners();
        // This runs after initViews, so a saved position overrides the index from the intent.
        if (savedInstanceState != null) {
            pagePosition = savedInstanceState.getInt("STATE_POSITION");
            pager.setCurrentItem(pagePosition);
        }
    }

    @Override
    protected void initViews() {
        pager = (HackyViewPager) findViewById(R.id.pager);
        indicator = (TextView) findViewById(R.id.indicator);
        pager.setCurrentItem(pagePosition);
        // Defaults to the first image when the extra is missing.
        pagePosition = getIntent().getIntExtra("image_index", 0);
        ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("image_urls");
        // Neither branch runs for a null or empty list, so the layout's own visibility stays in
        // place.
        if (imageUrls != null && imageUrls.size() == 1) {
            indicator.setVisibility(View.INVISIBLE);
        } else if (imageUrls != null && imageUrls.size() > 1) {
            indicator.setVisibility(View.VISIBLE);
        }
        pager = (HackyViewPager) findViewById(R.id.pager);
        ImagePagerAdapter imgPagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imageUrls);
        pager.setAdapter(imgPagerAdapter);
        pager.setCurrentItem(pagePosition);
        indicator = (TextView) findViewById(R.id.indicator);
        // The position is shown 1-based, so index 2 of five URLs fills the format with 3 and 5.
        CharSequence text = getString(R.string.viewpager_indicator, pagePosition + 1, pager.getAdapter().getCount());
        indicator.setText(text);
    }

    @Override
    protected void initListeners() {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int position) {
                Message msg = new Message();
                msg.what = 0x110;
                msg.arg1 = position;
                // Reads the count from the adapter, so the total always matches the number of
                // pages.
                indicator.setText(getString(R.string.viewpager_indicator, position + 1, pager.getAdapter().getCount()));
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back under the same key in onCreate.
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
    }


    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ArrayList<String> imageUrls;

        public ImagePagerAdapter(FragmentManager fm, ArrayList<String> imageUrls) {
            super(fm);
            this.imageUrls = imageUrls;
        }

        @Override
        public int getCount() {
            // A missing list yields zero pages instead of throwing.
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Fragment getItem(int position) {
            String url = imageUrls.get(position);
            return new Fragment();
        }
    }


}
