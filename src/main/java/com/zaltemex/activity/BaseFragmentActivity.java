/*
 * Base activity that gives every screen a Volley request queue, the user session preferences,
 * analytics pause and resume hooks and a shared set of managed dialogs. onCreate sets up the
 * no-title window feature, the queue and registration with the application, so subclasses must
 * call super.onCreate before setContentView. Dialogs are shown through showDialog and
 * onCreateDialog with the negative ids below, and currentDialog records which one was last created
 * so that hide and cancel logic can act on it. The update flow builds a non-cancelable update
 * dialog and may insert a download confirmation before starting the download.
 */
package com.zaltemex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.zaltemex.R;
import com.zaltemex.ZalteMexApplication;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.util.UpdateDownloader;
import com.zaltemex.util.UserPrefs;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;
import com.zaltemex.widget.ScaledWidthDialog;
import com.zaltemex.widget.ProgressDialog;
import com.zaltemex.widget.MessageDialog;

public abstract class BaseFragmentActivity extends FragmentActivity implements DialogInterface.OnCancelListener {

	public ZalteMexApplication app;
	UserPrefs session;
	public ErrorView errorView;
	private MessageDialog updateDialog;

	/**
	 * Created in onCreate, its pending requests are cancelled by tag in onStop and the queue is
	 * stopped in onDestroy.
	 */
	protected RequestQueue requestQueue;
	protected JsonObjectRequest jsonRequest;
	protected String requestUrl;
	protected StringRequest stringRequest;

	/**
	 * Negative ids passed to showDialog; each created dialog also carries its id as a tag so
	 * onCancel can tell which one closed.
	 */
	public final int dialogNone = -1;
	public final int dialogAlert = -2;
	public final int dialogLoading = -3;
	public final int dialogReminder = -4;

	public final int dialogCodeQ = -5;
	public final int dialogCodeR = -6;
	public final int dialogForceUpdate = -7;
	public final int dialogNetworkRemind = -8;
	public final int dialogRequesting = -9;

	/**
	 * Set whenever one of these dialogs is built and reset to dialogNone only in onCancel.
	 */
	private int currentDialog = dialogNone;

	/**
	 * Read by onCreateDialog, so it must be assigned before showDialog is called.
	 */
	private String dialogMessage;
	private boolean loadingCancelable = true;
	private boolean reminderCancelable = false;
	private boolean alertCancelable = false;

	// 默认交互性为true
	public boolean interactive = true;

	public ActivityHeaderView headerView;


	protected abstract void initViews();

	protected abstract void initListeners();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content view is set, which is why subclasses
		// call super.onCreate first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = ZalteMexApplication.getInstance();
		session = new UserPrefs(BaseFragmentActivity.this);
		MobclickAgent.setDebugMode(true);
		try {
			requestQueue = Volley.newRequestQueue(this);
			app.registerActivity(BaseFragmentActivity.this);
		} catch (Exception e) {
			Log.e("wrong", e.getMessage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	
		if (headerView != null)
			headerView.setActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (requestQueue != null) {
			// Volley cancels only requests whose tag equals this activity.
			requestQueue.cancelAll(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.unregisterActivity(this);
		if (requestQueue != null) {
			requestQueue.stop();
		}
	}

	/**
	 * When hosted inside a parent activity, the launch goes through the parent; called off the
	 * main thread, the same work is posted to the UI thread.
	 */
	public void openActivity(final Bundle extras, final Class<? extends Activity> activityClass) {
		if (AppUtils.isMainThread()) {
			Intent intent = new Intent(getBaseContext(), activityClass);
			if (extras != null) {
				intent.putExtras(extras);
			}
			Activity parent = getParent();
			if (parent == null) {
				startActivity(intent);
			} else {
				parent.startActivity(intent);
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getBaseContext(), activityClass);
					if (extras != null) {
						intent.putExtras(extras);
					}
					Activity parent = getParent();
					if (parent == null) {
						startActivity(intent);
					} else {
						parent.startActivity(intent);
					}
				}
			});
		}
	}

	public void openActivityForResult(final Class<? extends Activity> activityClass, final int requestCode) {
		openActivityForResultWithExtras(activityClass, requestCode, null);
	}

	/**
	 * With a parent present, the result is delivered to the parent's onActivityResult rather than
	 * to this activity.
	 */
	public void openActivityForResultWithExtras(final Class<? extends Activity> activityClass, final int requestCode,
			final Bundle extras) {
		if (AppUtils.isMainThread()) {
			Intent intent = new Intent(getBaseContext(), activityClass);
			if (extras != null) {
				intent.putExtras(extras);
			}
			Activity parent = getParent();
			if (parent == null) {
				startActivityForResult(intent, requestCode);
			} else {
				parent.startActivityForResult(intent, requestCode);
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getBaseContext(), activityClass);
					if (extras != null) {
						intent.putExtras(extras);
					}
					Activity parent = getParent();
					if (parent == null) {
						startActivityForResult(intent, requestCode);
					} else {
						parent.startActivityForResult(intent, requestCode);
					}
				}
			});
		}
	}

	public void openActivity(Class<? extends Activity> activityClass) {
		openActivity(null, activityClass);
	}

	public int getCurrentDialog() {
		return currentDialog;
	}

	/**
	 * Sets currentDialog to the network reminder id; confirming dismisses the update dialog if
	 * showing, optionally shows the loading dialog, then starts the APK download.
	 */
	protected MessageDialog createDownloadConfirmDialog(final boolean showProgress, final String url) {
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTag(dialogNetworkRemind);
		currentDialog = dialogNetworkRemind;
		dialog.setTitle(R.string.reminder);
		dialog.setMessage(R.string.network_type_remind_text);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setConfirmButton(R.string.download_still, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (updateDialog != null && updateDialog.isShowing()) {
					updateDialog.dismiss();
				}
				if (showProgress) {
					showLoadingDialog(R.string.new_version_downloading);
				}
				UpdateDownloader.downloadApk(BaseFragmentActivity.this, url);
				dialog.dismiss();
			}
		});
		dialog.setCancelButton(R.string.cancle, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Does nothing for an empty url; the update dialog is built once and afterwards only reshown
	 * if hidden, and any exception is printed and swallowed.
	 */
	public void showUpdateDialog(final String url) {
		try {
			if (!TextUtils.isEmpty(url)) {
				if (AppUtils.isMainThread()) {
					if (!isFinishing()) {
						if (updateDialog == null) {
							MessageDialog dialog = buildUpdateDialog(url, getString(R.string.version_update),
									getString(R.string.version_force_update_text));
							dialog.show();
						} else if (!updateDialog.isShowing()) {
							updateDialog.show();
						}
					}
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							if (!isFinishing()) {
								if (updateDialog == null) {
									MessageDialog dialog = buildUpdateDialog(url, getString(R.string.version_update),
											getString(R.string.version_force_update_text));
									dialog.show();
								} else if (!updateDialog.isShowing()) {
									updateDialog.show();
								}
							}
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose update or exit; exit dismisses it
	 * and finishes all activities registered with the application.
	 */
	private MessageDialog buildUpdateDialog(final String url, String title, String message) {
		updateDialog = new MessageDialog(this);
		updateDialog.setTag(dialogForceUpdate);
		currentDialog = dialogForceUpdate;
		updateDialog.setTitle(title);
		updateDialog.setMessage(message);
		updateDialog.setCancelable(false);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.setConfirmButton(R.string.update, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With network type 2 the user gets an extra confirmation dialog before
				// downloading; any other type downloads at once and dismisses the update dialog.
				if (NetworkUtils.getNetworkType(BaseFragmentActivity.this) == 2) {
					if (getCurrentDialog() == dialogNetworkRemind) {
						removeDialog(getCurrentDialog());
					}
					MessageDialog dialog = createDownloadConfirmDialog(true, url);
					dialog.show();
				} else {
					showLoadingDialog(R.string.new_version_downloading);
					UpdateDownloader.downloadApk(BaseFragmentActivity.this, url);
					updateDialog.dismiss();
				}
			}
		});
		updateDialog.setCancelButton(R.string.exit_app, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
				app.finishAllActivities();
			}
		});
		return updateDialog;
	}

	/**
	 * The message is stored first because onCreateDialog reads dialogMessage when it builds the
	 * dialog.
	 */
	public void showLoadingDialog(int message) {
		if (!isFinishing()) {
			dialogMessage = getString(message);
			if (AppUtils.isMainThread()) {
				showDialog(dialogLoading);
			} else {
				showLoadingDialogAsync();
			}
		}
	}

	protected void showLoadingDialogAsync() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(dialogLoading);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case dialogLoading:
			currentDialog = dialogLoading;
			ProgressDialog loadingDialog = new ProgressDialog(BaseFragmentActivity.this);
			dialog = loadingDialog;
			loadingDialog.setTag(id);
			// Loading dialogs may be cancelled with back by default, while alert and reminder
			// dialogs may not, according to the three flags above.
			loadingDialog.setCancelable(loadingCancelable);
			loadingDialog.setOnCancelListener(BaseFragmentActivity.this);
			loadingDialog.setMessage(dialogMessage);
			break;
		case dialogAlert:
			currentDialog = dialogAlert;
			MessageDialog messageDialog = new MessageDialog(BaseFragmentActivity.this);
			dialog = messageDialog;
			messageDialog.setTag(id);
			messageDialog.setMessage(dialogMessage);
			messageDialog.setCancelable(alertCancelable);
			messageDialog.setOnCancelListener(BaseFragmentActivity.this);
			messageDialog.setTitle(R.string.alert_label);
			messageDialog.setCancelButton(R.string.confirm);
			break;
		case dialogReminder:
			currentDialog = dialogReminder;
			MessageDialog reminderDialog = new MessageDialog(BaseFragmentActivity.this);
			dialog = reminderDialog;
			reminderDialog.setTag(id);
			reminderDialog.setMessage(dialogMessage);
			reminderDialog.setCancelable(reminderCancelable);
			reminderDialog.setOnCancelListener(BaseFragmentActivity.this);
			reminderDialog.setTitle(R.string.reminder);
			reminderDialog.setCancelButton(R.string.confirm);
			break;
		case dialogRequesting:
			currentDialog = dialogRequesting;
			ProgressDialog progressDialog = new ProgressDialog(BaseFragmentActivity.this);
			dialog = progressDialog;
			progressDialog.setTag(id);
			// Back cancels the requesting dialog, but a touch outside does not.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(BaseFragmentActivity.this);
			progressDialog.setMessage(dialogMessage);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		currentDialog = dialogNone;
		// Every dialog that registers this listener must be a ScaledWidthDialog, otherwise the
		// cast throws ClassCastException.
		ScaledWidthDialog dialog = (ScaledWidthDialog) dialogInterface;
		onDialogClosed(dialog, dialog.getTag());
	}

	/**
	 * Only a cancelled loading dialog cancels pending requests; every other id takes no action
	 * unless a subclass overrides this.
	 */
	public void onDialogClosed(ScaledWidthDialog dialog, int dialogId) {
		switch (dialogId) {
		case dialogLoading:
			cancelRequests();
		}
	}

	/**
	 * Cancels only the most recently stored string and JSON requests; Volley then delivers no
	 * response for them.
	 */
	public void cancelRequests() {
		if (stringRequest != null) {
			stringRequest.cancel();
		}
		if (jsonRequest != null) {
			jsonRequest.cancel();
		}
	}

	public void showRequestingDialog(int message) {
		if (!isFinishing()) {
			dialogMessage = getString(message);
			if (AppUtils.isMainThread()) {
				showDialog(dialogRequesting);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialog(dialogRequesting);
					}
				});
			}
		}
	}

	/**
	 * Removes the dialog only while it is the current one; for example, if a loading dialog was
	 * created after it, currentDialog is dialogLoading and nothing is removed. Removing it also
	 * makes the next showRequestingDialog build a fresh dialog with the new message.
	 */
	public void hideRequestingDialog() {
		if (!isFinishing()) {
			if (getCurrentDialog() == dialogRequesting) {
				removeDialog(dialogRequesting);
			}
		}
	}

}
