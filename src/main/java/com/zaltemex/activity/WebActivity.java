/*
 * Shows a page in a WebView for the "title" and "url" passed as extras. prepareWeb reads the
 * extras, and getPageUrl, createWebView and createProgressBar hand these values to
 * BaseWebActivity. initViews configures the view, installs a client and loads the string either as
 * an address or, when "type_from" is present, as inline HTML. The client shows the progress bar
 * while a page loads, keeps all navigation inside this view and diverts one invite link to a share
 * sheet; onDestroy clears cookies and cache.
 */
package com.zaltemex.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zaltemex.R;
import com.zaltemex.util.AppUtils;
import com.zaltemex.widget.ActivityHeaderView;

public class WebActivity extends BaseWebActivity {

    private WebView webView;
    private ProgressBar progressBar;

    private String url;
    private String title;
    private String typeFrom;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void prepareWeb() {
        // getExtras() must return a bundle here. A missing "title" leaves the header title
        // unchanged.
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title");
        url = bundle.getString("url");

        typeFrom = bundle.getString("type_from");
    }

    /**
     * Returns the url read in prepareWeb, so its value depends on prepareWeb having run.
     */
    @Override
    protected String getPageUrl() {
        return url;
    }

    @Override
    protected void initViews() {

        headerView = (ActivityHeaderView) findViewById(R.id.activity_web_header);

        progressBar = (ProgressBar) findViewById(R.id.activity_web_progress);
        webView = (WebView) findViewById(R.id.activity_web_webview);

        if (!TextUtils.isEmpty(title)) {
            headerView.setTitle(title);
        }

        bindWebViews();
        // Exposes this activity to page script under the name "obj" before any page loads.
        webView.addJavascriptInterface(this, "obj");
        setWebClient();

        // Without type_from the string is fetched as an address; with it, the same string is
        // rendered directly as UTF-8 HTML.
        if (TextUtils.isEmpty(typeFrom)) {
            webView.loadUrl(url);
        } else {
            webView.loadData(url, "text/html; charset=UTF-8", null);
        }
    }

    protected void bindWebViews() {
        webView.getSettings().setDomStorageEnabled(true);
        // 8 * 1024 * 1024 gives an 8 MiB app cache under the app's cache directory, while
        // LOAD_NO_CACHE below makes normal loads bypass the HTTP cache.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        String appCachePath = app.getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.requestFocus();
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected WebView createWebView() {
        return webView;
    }

    @Override
    protected ProgressBar createProgressBar() {
        return progressBar;
    }

    @Override
    protected void initListeners() {

    }

    private void setWebClient() {

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (progressBar != null) {

                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating on its own. The exact invite
                // address opens the share sheet and the current page stays; any other link is
                // loaded into this same view. The comparison is exact, so the invite address with
                // a query string or a different scheme is loaded like any other link.
                if (url != null && url.equals("http://www.loanservice.example/invite.html")) {
                    showInviteShare();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy. It removes and syncs all cookies, detaches both clients,
        // turns script off and clears the cache, including files on disk.
        CookieSyncManager.createInstance(app);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
    }

    /**
     * 分享邀请注册链接
     */
    private void showInviteShare() {

        // Every share field appends the Base64 form of the data manager's user id; the
        // registration link carries it as the "u" parameter.
        OnekeyShare oks = new OnekeyShare();

        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.app_name));
        oks.setTitleUrl("http://www.loanservice.example/mobile/register.html?u="
                + AppUtils.encodeBase64(app.getDataManager().getUserId()));
        oks.setText(getString(R.string.invite_tip4)
                + AppUtils.encodeBase64(app.getDataManager().getUserId()));
        oks.setImageUrl("http://www.loanservice.example/img/app.png");
        oks.setUrl("http://www.loanservice.example/mobile/register.html?u="
                + AppUtils.encodeBase64(app.getDataManager().getUserId()));
        oks.setComment(getString(R.string.invite_tip4)
                + AppUtils.encodeBase64(app.getDataManager().getUserId()));
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl("http://www.loanservice.example/mobile/register.html?u="
                + AppUtils.encodeBase64(app.getDataManager().getUserId()));
        oks.show(this);
    }

}
