/*
 * Gives each fragment its host activity, the application instance, a Volley queue and user
 * preferences, and ties the queue to the lifecycle. onAttach stores the cast host before onCreate
 * uses it to build the queue and the preferences. onStop cancels requests tagged with this
 * fragment, and onDestroy stops the queue. Subclasses call initViews and initListeners from their
 * own onCreateView.
 */
package com.zaltemex.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zaltemex.ZalteMexApplication;
import com.zaltemex.activity.BaseFragmentActivity;
import com.zaltemex.util.UserPrefs;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;

public abstract class BaseFragment extends Fragment {

    protected BaseFragmentActivity activity;
    public ZalteMexApplication app;
    protected ActivityHeaderView headerView;
    protected JsonObjectRequest jsonRequest;
    protected StringRequest stringRequest;
    protected RequestQueue requestQueue;
    protected ErrorView errorView;
    UserPrefs userPrefs;
    public boolean enabled = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a BaseFragmentActivity. Subclasses rely on
        // this type for runOnUiThread and openActivity.
        this.activity = (BaseFragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (headerView != null) {
            headerView.setActivity(activity);
        }
        if (app == null) {
            app = ZalteMexApplication.getInstance();
        }
        // Each fragment gets its own queue, and subclasses add their requests to it.
        requestQueue = Volley.newRequestQueue(activity);
        userPrefs = new UserPrefs(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (headerView != null) {
            headerView.setActivity(activity);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    protected abstract void initViews(View view);

    protected abstract void initListeners();
}
