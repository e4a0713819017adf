/*
 * Hosts the app's bottom-tab home screen. Three fragments share one container, and selectTab shows
 * one of them while hiding the other two. It also restyles the tab icons and labels and replays a
 * shared scale animation on the chosen icon. onCreate must run initViews, initAnimation,
 * initListeners and initFragments in that order, because initFragments ends with selectTab, which
 * needs both the views and the animation. Startup also sends logged-in users without an account
 * status to OpenAccountActivity and fetches a version JSON that can open an update dialog. Back
 * presses are intercepted, and only a second press within three seconds closes every activity.
 */
package com.zaltemex.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zaltemex.R;
import com.zaltemex.fragment.HomeFragment;
import com.zaltemex.fragment.MeFragment;
import com.zaltemex.fragment.ProductListFragment;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.util.UpdateDownloader;
import com.zaltemex.widget.MessageDialog;

import org.json.JSONObject;

/**
 * 首页主activity
 *
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    private RadioButton homeRadio, productRadio, discoverRadio, meRadio;
    private LinearLayout homeLayout, productLayout, myLayout;
    private TextView homeLabel, productLabel, myLabel;

    private HomeFragment homeFragment;
    ProductListFragment productFragment;
    MeFragment meFragment;
    private FragmentManager fragmentManager;

    ScaleAnimation scaleAnimation;

    /**
     * Tab ids passed to selectTab. tabNone matches no case and falls to the default branch, so it
     * changes nothing.
     */
    private final int tabNone = 0, tabHome = 1, tabProduct = 2, tabDiscover = 3, tabMy = 4;
    /**
     * Starts at 0, so the first back press is always far more than 3000 ms later and only arms the
     * exit.
     */
    private long lastBackPressTime = 0; // 用户上次点击返回键的时间

    /**
     * Overwritten with the version JSON address in checkUpdate before any request uses it.
     */
    String versionUrl = "https://www.lender.example/android/borrow/index.html";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();
        initViews();
        // Must run before initFragments, because its selectTab(tabHome) attaches and starts
        // scaleAnimation, which would otherwise still be null.
        initAnimation();
        initListeners();
        initFragments();
    }


    @Override
    protected void initViews() {
        homeRadio = (RadioButton) findViewById(R.id.rb_homepage);
        productRadio = (RadioButton) findViewById(R.id.rb_product);
        discoverRadio = (RadioButton) findViewById(R.id.rb_discover);
        meRadio = (RadioButton) findViewById(R.id.rb_me);

        homeLayout = (LinearLayout) findViewById(R.id.ll_homepage);
        productLayout = (LinearLayout) findViewById(R.id.ll_product);
        myLayout = (LinearLayout) findViewById(R.id.ll_my);

        homeLabel = (TextView) findViewById(R.id.tv_homepage);
        productLabel = (TextView) findViewById(R.id.tv_product);
        myLabel = (TextView)findViewById(R.id.tv_my);
        // The code after this branch still runs, so the tabs are built and the update check starts
        // whether or not OpenAccountActivity is opened.
        if (!TextUtils.isEmpty(session.getUserId()) && (TextUtils.isEmpty(session.getOpenAccountStatus()) || session.getOpenAccountStatus().equals("0"))) {
            // 如果用户已登录，但是开户信息尚未填写，就强制用户填写;
            openActivity(OpenAccountActivity.class);

        }
        checkUpdate();
    }
    String currentVersion;
    private void checkUpdate() {
        // A network type of 0 shows the offline warning and skips the request. Any other value
        // sends the version request.
        if (NetworkUtils.getNetworkType(this) == 0) {
            ToastUtils.showToast(R.string.offline_warn);
        } else {
            currentVersion = AppUtils.getVersionName(this);
            versionUrl = "https://www.lender.example/apkUpload/versonupdate.json" ;

            // Volley delivers both callbacks later on the main thread. Parse exceptions and
            // network errors are both caught with empty handlers, so a failed check shows nothing.
            jsonRequest = new JsonObjectRequest(versionUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only a strictly greater remote version leads to a dialog. Equal or older
                        // versions do nothing.
                        String versionName = response.optString("versionname");

                        //版本号支持多位数字
                        if (versionToInt(versionName) > versionToInt(currentVersion) ) {
                            // 检测到有新的版本，询问用户是否要进行更新;
                            if (!TextUtils.isEmpty(response.optString("isupdate")) && response.optString("isupdate").equals("2")){
                                // An isupdate value equal to "2" routes apkurl to
                                // showUpdateDialog. Any other or missing value gets the optional
                                // dialog instead.
                                showUpdateDialog(response.optString("apkurl"));
                            }else{
                                // 提示用户可更新;
                                showOptionalUpdateDialog(response.optString("apkurl"));
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // requestQueue and jsonRequest are inherited fields, and adding the request to the
            // queue is what sends it.
            requestQueue.add(jsonRequest);
        }
    }

    /**
     * Packs the first three dot-separated numbers into one int, 1000 per level, so versions
     * compare numerically. "1.2.3" is padded to "1.2.3.0.0", giving (1*1000+2)*1000+3 = 1002003,
     * while "2.1" gives 2001000. The appended ".0.0" guarantees three parts for short versions. A
     * part that fails to parse ends the loop and returns what was built so far, so a null version,
     * which becomes "null.0.0", returns 0.
     */
    private int versionToInt(String version) {
        int intVal = 0;
        try {
            String[] parts = (version + ".0.0").split("\\.");
            for (int i = 0; i < 3; i++) {
                intVal = intVal * 1000 + Integer.parseInt(parts[i]);
            }
        } catch (Exception ex) {

        }
        return intVal;
    }
    private void showOptionalUpdateDialog(final String apkUrl){

        // Shows nothing if the activity is already finishing, since the response can arrive after
        // the user has left.
        if (isFinishing()) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle("版本更新");
        dialog.setMessage("有新的版本可用，您是否立刻更新？");
        dialog.setConfirmButton("更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // An empty apkurl only closes the dialog.
                if (TextUtils.isEmpty(apkUrl)){
                    return;
                }
                // A network type of 2 asks for confirmation through createDownloadConfirmDialog
                // before downloading. Any other type starts UpdateDownloader straight away.
                if (NetworkUtils.getNetworkType(MainActivity.this) == 2) {
                    createDownloadConfirmDialog(false, apkUrl).show();
                } else {
                    UpdateDownloader.downloadApk(MainActivity.this, apkUrl);
                }
            }
        });
        dialog.setCancelButton(R.string.cancle, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    @Override
    protected void initListeners() {
        // Home, product and my listen on their layouts, but discover listens on its radio button,
        // which is why onClick matches rb_discover instead of a layout id.
        homeLayout.setOnClickListener(this);
        productLayout.setOnClickListener(this);
        discoverRadio.setOnClickListener(this);
        myLayout.setOnClickListener(this);
    }

    private void initFragments() {
        meFragment = new MeFragment();
        homeFragment = new HomeFragment();
        productFragment = new ProductListFragment();
        // replace clears the container and adds meFragment, then the other two are added on top.
        // All three stay attached and selectTab only toggles visibility, so each fragment keeps
        // its state across tab switches.
        fragmentManager.beginTransaction().replace(R.id.main_fragment_container, meFragment).add(R.id.main_fragment_container, productFragment)
                .add(R.id.main_fragment_container, homeFragment).commit();
        selectTab(tabHome);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the product list
        // reloads whenever the user returns. productFragment already exists here because
        // initFragments creates it.
        productFragment.loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_homepage:
                selectTab(tabHome);
                break;

            case R.id.ll_product:
                selectTab(tabProduct);
                break;

            case R.id.rb_discover:
                selectTab(tabDiscover);
                break;
            case R.id.ll_my:
                // The my tab needs a login. Without a token, LoginActivity opens and the current
                // tab stays selected.
                if (app.hasUserToken()) {
                    selectTab(tabMy);
                } else {
                    openActivity(LoginActivity.class);
                }
                break;
        }
    }

    /**
     * Each case commits a transaction that shows one fragment and hides the other two, highlights
     * its own label and icon, and resets the rest. The single scaleAnimation is attached to the
     * chosen icon and removed from the others before startNow, so only one icon animates. myLabel
     * is set GONE only in the my case.
     */
    private void selectTab(int positon) {
        switch (positon) {
            case tabHome:
                fragmentManager.beginTransaction().show(homeFragment).hide(productFragment).hide(meFragment).commit();
                homeLabel.setTextColor(getResources().getColor(R.color.common_color));
                homeRadio.setBackgroundResource(R.mipmap.icon_home_fg);
                homeRadio.setAnimation(scaleAnimation);
                productRadio.setAnimation(null);
                meRadio.setAnimation(null);
                scaleAnimation.startNow();
                productLabel.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                productRadio.setBackgroundResource(R.mipmap.product);
                discoverRadio.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                discoverRadio.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.find), null, null);
                myLabel.setVisibility(View.VISIBLE);
                meRadio.setBackgroundResource(R.mipmap.my);
                break;

            case tabProduct:
                fragmentManager.beginTransaction().show(productFragment).hide(homeFragment).hide(meFragment).commit();
                homeLabel.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                homeRadio.setBackgroundResource(R.mipmap.homepage);
                productLabel.setTextColor(getResources().getColor(R.color.common_color));
                productRadio.setBackgroundResource(R.mipmap.icon_product_fg);
                productRadio.setAnimation(scaleAnimation);
                homeRadio.setAnimation(null);
                meRadio.setAnimation(null);
                scaleAnimation.startNow();
                discoverRadio.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                discoverRadio.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.find), null, null);
                myLabel.setVisibility(View.VISIBLE);
                meRadio.setBackgroundResource(R.mipmap.my);
                break;

            case tabDiscover:
                // This case shows meFragment, swaps compound drawables instead of backgrounds, and
                // starts no animation.
                fragmentManager.beginTransaction().show(meFragment).hide(productFragment).hide(homeFragment).commit();
                homeLabel.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                homeRadio.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.homepage), null, null);
                productLabel.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                productRadio.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.product), null, null);
                discoverRadio.setTextColor(getResources().getColor(R.color.common_color));
                discoverRadio.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.find_current), null, null);
                myLabel.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                meRadio.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.my), null, null);
                break;

            case tabMy:
                fragmentManager.beginTransaction().show(meFragment).hide(productFragment).hide(homeFragment).commit();
                homeLabel.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                homeRadio.setBackgroundResource(R.mipmap.homepage);
                productLabel.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                productRadio.setBackgroundResource(R.mipmap.product);
                discoverRadio .setTextColor(getResources().getColor(R.color.et_hint_common_color));
                discoverRadio.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.find), null, null);
                myLabel.setVisibility(View.GONE);
                meRadio.setBackgroundResource(R.mipmap.icon_my_fg);
                meRadio.setAnimation(scaleAnimation);
                homeRadio.setAnimation(null);
                productRadio.setAnimation(null);
                scaleAnimation.startNow();
                break;

            default:
                break;
        }
    }

    private void initAnimation() {
        // Grows from 80% to 105% around the view's centre, using 0.5 pivots relative to itself.
        // fillAfter keeps the icon at 105% once the 300 ms run ends.
        scaleAnimation = new ScaleAnimation(0.8f, 1.05f, 0.8f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setStartOffset(0);
    }

    /**
     * 处理返回键，防止用户点击一次后直接退出
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        // Only the back key's ACTION_DOWN is handled here, returning true; its ACTION_UP and all
        // other keys go to the default dispatch. For example, a press at 10000 ms with the stored
        // time at 0 only records 10000 and shows the hint. Another press at 12000 is 2000 ms
        // later, within 3000, so logout runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - lastBackPressTime) <= 3000) {
                logout();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.showToast(getString(R.string.back_again));
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    public void logout() {
        // Closes every activity through app; session data is not cleared here.
        app.finishAllActivities();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            default:
                break;
        }
    }

}
