/*
 * Shows one of several full-area status panels over other content: loading, no network, an error
 * with a message, or a picture with text for special cases such as no data; normal mode hides the
 * whole view. All panels come from one inflated layout, and applyMode shows exactly one of them
 * for each non-normal mode. setMode can be called from any thread and moves the work onto the UI
 * thread when needed. Retry taps from the no-network icon and the error button both go to one
 * RetryListener.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.util.AppUtils;

public class ErrorView extends LinearLayout implements View.OnClickListener {
    /**
     * Both retry controls call the same method, so the listener cannot tell which panel was
     * tapped.
     */
    public interface RetryListener {
        void onRetry();
    }

    private View loadingView;
    private View noNetworkView;
    private ImageView noNetworkRetryIcon;
    private View errorView;
    private Button errorRetryButton;
    private TextView errorMessage;
    private View specialView;
    private ImageView specialImage;
    private TextView specialMessage;

    /**
     * Holds the last mode that was applied; after a setMode call from a background thread, getMode
     * returns the old value until the posted update runs.
     */
    private Mode mode;
    private RetryListener retryListener;

    public ErrorView(Context context) {
        super(context);
        initView(context);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated without a root and then added with MATCH_PARENT in both directions, so the
        // panels fill this view.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_errorview, null);
        loadingView = view.findViewById(R.id.layout_exception_loading);
        noNetworkView = view.findViewById(R.id.layout_exception_no_network);
        noNetworkRetryIcon = (ImageView) view.findViewById(R.id.layout_exception_no_network_retry);
        errorView = view.findViewById(R.id.layout_exception_error);
        errorRetryButton = (Button) view.findViewById(R.id.layout_exception_error_retry);
        errorMessage = (TextView) view.findViewById(R.id.layout_exception_error_msg);
        specialView = view.findViewById(R.id.layout_special);
        specialImage = (ImageView) view.findViewById(R.id.iv_layout_special);
        specialMessage = (TextView) view.findViewById(R.id.tv_special_message_tips);

        noNetworkRetryIcon.setOnClickListener(this);
        errorRetryButton.setOnClickListener(this);
        addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Construction ends in normal mode, so the view starts hidden.
        setMode(Mode.MODE_NORMAL);
    }

    /**
     * Consuming every touch stops content behind this view from reacting while a status panel is
     * showing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, retry taps do nothing.
        if (retryListener != null) {
            switch (v.getId()) {
                case R.id.layout_exception_no_network_retry :
                    retryListener.onRetry();
                    break;
                case R.id.layout_exception_error_retry :
                    retryListener.onRetry();
                    break;
            }
        }
    }

    /**
     * Only the first error string is used, and only by MODE_ERROR; other modes ignore it.
     */
    public void setMode(final Mode mode, final String... error) {
        if (AppUtils.isMainThread()) {
            applyMode(mode, error);
        } else {
            // Off the main thread, the update is posted through a child view so it runs on the UI
            // thread.
            errorView.post(new Runnable() {
                @Override
                public void run() {
                    applyMode(mode, error);
                }
            });
        }
    }

    /**
     * This changes views directly and does no thread check, so callers other than setMode must
     * already be on the UI thread.
     */
    public void applyMode(Mode mode, final String... error) {
        this.mode = mode;
        switch (mode) {
            case MODE_NORMAL :
                // Only the outer view is hidden; the inner panels keep the visibility of the last
                // mode and show again as they were if the view is made visible by other means.
                setVisibility(GONE);
                break;
            case MODE_ERROR :
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                noNetworkView.setVisibility(GONE);
                specialView.setVisibility(GONE);
                errorView.setVisibility(VISIBLE);
                // Without a message the earlier text stays, e.g. setMode(MODE_ERROR) after an
                // error that had a message shows that same message again.
                if (error != null && error.length > 0) errorMessage.setText(error[0]);
                break;
            case MODE_LOADING :
                setVisibility(VISIBLE);
                loadingView.setVisibility(VISIBLE);
                noNetworkView.setVisibility(GONE);
                errorView.setVisibility(GONE);
                specialView.setVisibility(GONE);
                break;
            case MODE_NO_DATA :
                // No-data uses the special panel with a fixed image and text.
                showSpecial(R.mipmap.wushuju, R.string.empty_message);
                break;
            case MODE_NO_NETWORK :
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                noNetworkView.setVisibility(VISIBLE);
                errorView.setVisibility(GONE);
                specialView.setVisibility(GONE);
                break;
        }
    }

    /**
     * When called directly, this shows the special panel with any image and text but leaves the
     * mode field unchanged.
     */
    public void showSpecial(int resId, int textId) {
        setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        noNetworkView.setVisibility(GONE);
        errorView.setVisibility(GONE);
        specialView.setVisibility(VISIBLE);
        specialImage.setImageResource(resId);
        specialMessage.setText(textId);
    }

    public Mode getMode() {
        return this.mode;
    }

    public void setRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    public enum Mode {
        MODE_NORMAL, MODE_LOADING, MODE_NO_NETWORK, MODE_ERROR, MODE_NO_DATA
    }
}
