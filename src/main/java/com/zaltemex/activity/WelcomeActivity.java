/*
 * Splash screen that waits three seconds, or less if tapped, then opens one of three screens and
 * closes itself. onCreate picks a message code from session and app state and posts it to
 * WelcomeHandler with a delay. Tapping the skip text or the whole layout cancels that message and
 * sends the same code at once. The handler opens GuideActivity on first launch, a gesture screen
 * when a user token exists, or MainActivity otherwise, and finishes the activity after any
 * message.
 */
package com.zaltemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltemex.R;

import java.lang.ref.WeakReference;

/**
 * Implement of splash activity which default lay out is a click-able pic
 */
public class WelcomeActivity extends BaseFragmentActivity {

    TextView skipView;
    ImageView splashImage;
    LinearLayout splashLayout;


    /**
     * Handler which is used to process splash
     */
    private final WelcomeHandler handler =
            new WelcomeHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);
        initViews();
        initListeners();

        //if brought to front from an existing task, finish
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // If this launch only brought an existing task to the front, the splash closes without
            // posting anything; the views were already bound above.
            finish();
            return;
        }

        // The codes posted here must match those in the click listeners and in handleMessage. For
        // example, a later launch with a user token posts 0xc8 after 3000 ms, which opens a
        // gesture screen.
        if (session.isFirstLaunch()) {
            handler.sendEmptyMessageDelayed(0x64, 3000);
        } else {
            if (app.hasUserToken()) {
                handler.sendEmptyMessageDelayed(0xc8, 3000);
            } else {
                handler.sendEmptyMessageDelayed(0x12c, 3000);
            }
        }
    }

    /**
     * Stop process message if exists
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Any stop, including leaving for the next screen, drops the pending message and finishes,
        // so returning never shows the splash again.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            this.finish();
        }
    }

    @Override
    protected void initViews() {
        skipView = (TextView) findViewById(R.id.tv_spalish);
        splashImage = (ImageView) findViewById(R.id.ivSplash);
        splashLayout = (LinearLayout) findViewById(R.id.ll_spalish);
        // savedGesture is static and is filled here before any message can be handled; the static
        // handler reads it directly, and it holds the value from the most recent creation.
        savedGesture = session.getGesturePassword();

    }

    private static String savedGesture;

    @Override
    protected void initListeners() {
        // To according to whether need to skip
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removing the delayed message first keeps the next screen from opening a second
                // time when the timer would have fired.
                handler.removeCallbacksAndMessages(null);

                if (session.isFirstLaunch()) {
                    handler.sendEmptyMessage(0x64);

                } else {
                    if (app.hasUserToken()) {
                        handler.sendEmptyMessage(0xc8);

                    } else {
                        handler.sendEmptyMessage(0x12c);

                    }
                }
            }
        });

        splashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same cancel-then-send sequence as the skip text, so a tap anywhere on the layout
                // acts like skip.
                handler.removeCallbacksAndMessages(null);

                if (session.isFirstLaunch()) {
                    handler.sendEmptyMessage(0x64);

                } else {
                    if (app.hasUserToken()) {
                        handler.sendEmptyMessage(0xc8);

                    } else {
                        handler.sendEmptyMessage(0x12c);

                    }
                }

            }
        });

    }


    /**
     * Handler which opens the next screen
     */
    private static class WelcomeHandler
            extends Handler {

        /**
         * Weak reference for activity instance
         */
        private final WeakReference<WelcomeActivity> activityRef;


        /**
         * Constructor
         *
         * @param activity -- reference object of activity instance
         */
        public WelcomeHandler(WelcomeActivity activity) {
            // The weak reference lets the activity be collected while a delayed message is
            // pending; handleMessage drops the message if the activity is gone or finishing.
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WelcomeActivity activity =
                    activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                default:
                    break;

                /** If is new install build, open guide activity */
                case 0x64:
                    activity.openActivity(GuideActivity.class);
                    break;
                case 0xc8:
                    // A null or empty stored gesture opens the screen for setting one; otherwise
                    // the verify screen opens.
                    if (!TextUtils.isEmpty(savedGesture)) {
                        activity.openActivity(GestureVerifyActivity.class);
                    } else {
                        activity.openActivity(GestureEditActivity.class);
                    }
                    break;

                /** Open main activity without the banner dialog
                 */
                case 0x12c:
                    Bundle bundle = new Bundle();
                    // MainActivity receives showBannerDialog set to false on this route.
                    bundle.putBoolean("showBannerDialog", false);
                    activity.openActivity(bundle, MainActivity.class);
                    break;
            }

            // Runs for every message code, including unknown ones, so the splash never stays
            // behind the screen it opened.
            activity.finish();
        }
    }


}
