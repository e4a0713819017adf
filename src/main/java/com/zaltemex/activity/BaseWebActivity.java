/*
 * Template for web-page screens built on the base activity. onCreate sets the subclass layout and
 * a resize-without-keyboard input mode, then calls prepareWeb, initViews and initListeners in that
 * order. Last, it fetches the WebView, progress bar and page URL from subclass hooks and keeps
 * them in private fields.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

abstract public class BaseWebActivity extends BaseFragmentActivity {

	private WebView webView;
	private ProgressBar progressBar;
	private String pageUrl;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		prepareWeb();
		initViews();
		initListeners();
		bindWebViews();
	}

	/**
	 * Runs after initViews so the subclass factories can return views already looked up from the
	 * layout.
	 */
	private void bindWebViews() {
		webView = createWebView();
		progressBar = createProgressBar();
		//preapre page url
		pageUrl = getPageUrl();
	}

	@Override
	protected abstract void initViews();

	@Override
	protected abstract void initListeners();

	protected abstract int getLayoutId();

	protected abstract void prepareWeb();

	protected abstract String getPageUrl();

	protected abstract WebView createWebView();

	protected abstract ProgressBar createProgressBar();

}
