/*
 * Provides a reusable header bar that inflates a fixed layout into itself, holding a title, two
 * text buttons on each side, and left and right images. Clicks on those views are turned into
 * HeaderButton values and passed to a single OnHeaderClickListener. The left-first button instead
 * hides the keyboard and finishes the host activity until bindHeaderClickListener with
 * forTabActivity true routes it through onClick. That default needs setActivity to have been
 * called before a tap. An optional headerTitle XML attribute sets the first title, and the setters
 * change text, colours, backgrounds and which items are visible.
 */
package com.zaltemex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityHeaderView extends LinearLayout implements View.OnClickListener {

    public static enum HeaderButton {
        LEFT_IMAGE, RIGHT_IMAGE, LEFT_FIRST, LEFT_SECOND, RIGHT_FIRST, RIGHT_SECOND, TITLE, TAB_LEFT, TAB_RIGHT;
    }

    public interface OnHeaderClickListener {
        /**
         * onClick here always calls this with no params, so the varargs array arrives empty.
         */
        public void onHeaderClick(HeaderButton button, String... params);
    }

    private View headerView;
    private TextView titleView;
    private TextView leftFirstButton;
    private TextView leftSecondButton;
    private TextView rightFirstButton;
    private TextView rightSecondButton;
    private OnHeaderClickListener headerClickListener;
    private ImageView rightImageView;
    private ImageView leftImageView;
    private LinearLayout headerLayout;
    private TextView dividerView;
    private LinearLayout titleContainer;
    private TextView meDivider;
    private LinearLayout meContainer;
    private List<RadioButton> radioButtons;
    private Activity activity;

    public ActivityHeaderView(Context context) {
        super(context);
        initView(context, null);
    }

    public ActivityHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        String title = null;
        if (attrs != null) {
            // obtainAttributes reads only attributes written on the XML tag, not theme values, and
            // the array is recycled once the title is copied out.
            TypedArray typedArray = getResources().obtainAttributes(attrs, R.styleable.ActivityHeaderView);
            title = typedArray.getString(R.styleable.ActivityHeaderView_headerTitle);
            typedArray.recycle();
        }
        // Inflated without a parent, so the layout's root params are ignored; addView below
        // supplies full width and content height.
        headerView = LayoutInflater.from(context).inflate(R.layout.layout_activity_headview, null);
        headerView.setVisibility(View.VISIBLE);
        leftFirstButton = (TextView) headerView.findViewById(R.id.layout_activity_headview_left_first_button);
        leftFirstButton.setVisibility(View.VISIBLE);
        leftSecondButton = (TextView) headerView.findViewById(R.id.layout_activity_headview_left_second_button);
        leftSecondButton.setOnClickListener(this);
        titleContainer = (LinearLayout) headerView.findViewById(R.id.layout_activity_headview_title_container);
        meContainer = (LinearLayout) headerView.findViewById(R.id.ll_me_fragment);
        titleContainer.setVisibility(View.VISIBLE);
        titleView = (TextView) headerView.findViewById(R.id.layout_activity_headview_title);
        titleView.setOnClickListener(this);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        rightFirstButton = (TextView) headerView.findViewById(R.id.layout_activity_headview_right_first_button);
        // The right text buttons and both images start hidden; setButtonText, setRightImage and
        // showLeftImage are what make them visible.
        rightFirstButton.setVisibility(View.GONE);
        rightFirstButton.setOnClickListener(this);
        rightSecondButton = (TextView) headerView.findViewById(R.id.layout_activity_headview_right_second_button);
        rightSecondButton.setVisibility(View.GONE);
        rightSecondButton.setOnClickListener(this);
        rightImageView = (ImageView) headerView.findViewById(R.id.layout_activity_headview_right_image);
        meDivider = (TextView) headerView.findViewById(R.id.tv_divider_me_fragment);
        leftImageView = (ImageView) headerView.findViewById(R.id.layout_activity_headview_left_image);
        rightImageView.setVisibility(View.GONE);
        leftImageView.setVisibility(View.GONE);
        rightImageView.setOnClickListener(this);
        leftImageView.setOnClickListener(this);
        dividerView = (TextView) headerView.findViewById(R.id.tv_headview_line);
        headerLayout = (LinearLayout) headerView.findViewById(R.id.ll_activity_headview_layout);
        radioButtons = new ArrayList<RadioButton>();
        addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // This listener replaces nothing yet but is itself replaced by bindHeaderClickListener(l,
        // true); until then a tap finishes the activity passed to setActivity, which must not be
        // null.
        leftFirstButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isKeyboardActive()) {
                    AppUtils.setKeyboardVisible(activity.getWindow().getDecorView(), false);
                }
                activity.finish();
            }
        });
    }

    public void setActivity(Activity ac) {
        this.activity = ac;
    }

    /**
     * color is a colour resource id resolved through getColor; divideVisibility takes a View
     * visibility constant such as View.GONE.
     */
    public void setBackgroundWithDivider(int color, int divideVisibility) {
        headerLayout.setBackgroundColor(getContext().getResources().getColor(color));
        dividerView.setVisibility(divideVisibility);
    }

    public void setBackground(int color) {
        headerLayout.setBackgroundColor(getContext().getResources().getColor(color));
    }

    @Override
    public void onClick(View v) {
        // With no listener registered, clicks on the routed views are ignored.
        if (headerClickListener != null) {
            switch (v.getId()) {
                case R.id.layout_activity_headview_left_image:
                    headerClickListener.onHeaderClick(HeaderButton.LEFT_IMAGE);
                    break;
                // Reached only after bindHeaderClickListener with true, because otherwise this
                // view keeps its own finishing listener; here a null activity just skips hiding
                // the keyboard.
                case R.id.layout_activity_headview_left_first_button:
                    if (AppUtils.isKeyboardActive() && activity != null) {
                        AppUtils.setKeyboardVisible(activity.getWindow().getDecorView(), false);
                    }
                    headerClickListener.onHeaderClick(HeaderButton.LEFT_FIRST);
                    break;
                case R.id.layout_activity_headview_left_second_button:
                    headerClickListener.onHeaderClick(HeaderButton.LEFT_SECOND);
                    break;
                case R.id.layout_activity_headview_title:
                    headerClickListener.onHeaderClick(HeaderButton.TITLE);
                    break;
                case R.id.layout_activity_headview_right_image:
                    headerClickListener.onHeaderClick(HeaderButton.RIGHT_IMAGE);
                    break;
                case R.id.layout_activity_headview_right_first_button:
                    headerClickListener.onHeaderClick(HeaderButton.RIGHT_FIRST);
                    break;
                case R.id.layout_activity_headview_right_second_button:
                    headerClickListener.onHeaderClick(HeaderButton.RIGHT_SECOND);
                    break;
            }
        }
    }

    public void setTitleSingleLine(boolean singleLine) {
        titleView.setSingleLine(singleLine);
    }

    /**
     * Setting text on either right button also makes it visible, while the left buttons and title
     * keep their current visibility; image and tab values change nothing.
     */
    public void setButtonText(HeaderButton headerButton, String text) {
        switch (headerButton) {
            case LEFT_FIRST:
                leftFirstButton.setText(text);
                break;
            case LEFT_SECOND:
                leftSecondButton.setText(text);
                break;
            case RIGHT_FIRST:
                rightFirstButton.setText(text);
                rightFirstButton.setVisibility(View.VISIBLE);
                break;
            case TITLE:
                titleView.setText(text);
                break;
            case RIGHT_SECOND:
                rightSecondButton.setText(text);
                rightSecondButton.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }

    /**
     * For LEFT_FIRST the drawable is placed as a left compound drawable, which is drawn only if
     * its bounds are already set; the other handled values replace the view background, and
     * RIGHT_SECOND and the image and tab values are ignored.
     */
    public void setButtonBackground(HeaderButton headerButton, Drawable drawable) {
        switch (headerButton) {
            case LEFT_FIRST:
                leftFirstButton.setCompoundDrawables(drawable, null, null, null);
                break;
            case LEFT_SECOND:
                leftSecondButton.setBackgroundDrawable(drawable);
                break;
            case RIGHT_FIRST:
                rightFirstButton.setBackgroundDrawable(drawable);
                break;
            case TITLE:
                titleView.setBackgroundDrawable(drawable);
                break;
        }
    }

    /**
     * Unlike setBackground, color here is a packed ARGB value passed straight to setTextColor, not
     * a resource id.
     */
    public void setButtonTextColor(HeaderButton headerButton, int color) {
        switch (headerButton) {
            case LEFT_FIRST:
                leftFirstButton.setTextColor(color);
                break;
            case LEFT_SECOND:
                leftSecondButton.setTextColor(color);
                break;
            case RIGHT_FIRST:
                rightFirstButton.setTextColor(color);
                break;
            case TITLE:
                titleView.setTextColor(color);
                break;
            case RIGHT_SECOND:
                rightSecondButton.setTextColor(color);
            default:
                break;
        }
    }

    public void setTitle(CharSequence title) {
        titleContainer.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleContainer.setVisibility(View.VISIBLE);
        titleView.setTextColor(color);
    }

    /**
     * The image takes the right-first button's place by hiding it, so a later
     * setButtonText(RIGHT_FIRST, ...) would show both.
     */
    public void setRightImage(int resId) {
        rightFirstButton.setVisibility(View.GONE);
        rightImageView.setVisibility(View.VISIBLE);
        rightImageView.setImageResource(resId);
    }

    /**
     * Shows the left image group in place of the left-first text button; divideVisible is a View
     * visibility constant for the divider beside it.
     */
    public void showLeftImage(int resId, int divideVisible) {
        meContainer.setVisibility(View.VISIBLE);
        leftImageView.setVisibility(View.VISIBLE);
        leftFirstButton.setVisibility(View.GONE);
        meDivider.setVisibility(divideVisible);
        leftImageView.setImageResource(resId);
    }

    /**
     * Hides every left-side item, including the back button, and only showLeftImage brings the
     * image group back.
     */
    public void hideLeftItems() {
        meContainer.setVisibility(View.GONE);
        leftImageView.setVisibility(View.GONE);
        leftFirstButton.setVisibility(View.GONE);
        meDivider.setVisibility(View.GONE);
    }

    public void setTitle(int resId) {
        titleContainer.setVisibility(View.VISIBLE);
        titleView.setText(resId);
    }

    /**
     * Keeps the left-first button's default behaviour of finishing the activity.
     */
    public void setOnHeaderClickedListener(OnHeaderClickListener l) {
        bindHeaderClickListener(l, false);
    }

    /**
     * With forTabActivity true the left-first button is re-pointed to onClick, so it reports
     * LEFT_FIRST instead of finishing the activity; the right image and right-first button already
     * use onClick, so setting them again changes nothing.
     */
    public void bindHeaderClickListener(OnHeaderClickListener l, boolean forTabActivity) {
        this.headerClickListener = l;
        if (forTabActivity) {
            leftFirstButton.setOnClickListener(this);
            rightImageView.setOnClickListener(this);
            rightFirstButton.setOnClickListener(this);
        }
    }
}
