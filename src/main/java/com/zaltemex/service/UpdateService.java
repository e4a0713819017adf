/*
 * Downloads an APK from the URL in the start intent to a timestamped file under external storage
 * and shows its progress in notification 1111. When the download ends, the file is offered for
 * install only if its signing certificates match this app's. onCreate fixes the target path and
 * registers a receiver for the "downloadinterrupt" broadcast, and onStartCommand builds the
 * notification and starts a worker thread. The thread streams the file to disk and posts message
 * codes to UpdateHandler on the main thread, which redraws the notification, launches the
 * installer, or cancels and stops the service. The notification's cancel view sends the broadcast,
 * which sets the cancelled flag the download loop polls.
 */
package com.zaltemex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.zaltemex.R;
import com.zaltemex.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class UpdateService extends Service {

    private String downloadDir;
    private String apkPath;
    private NotificationManager notificationManager;
    /**
     * Written by the download thread and read by the handler on each 1000 message; it is a whole
     * percentage of bytes received over the reported content length.
     */
    private int progress;
    private Notification notification;
    /**
     * Set by DownloadInterruptReceiver and checked once per chunk by the download loop, which then
     * stops reading without posting a finish message.
     */
    private boolean cancelled = false;
    private String apkUrl;
    BroadcastReceiver interruptReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "sampleapp/download/";
        // Computed once per service instance, so repeated start commands on the same instance
        // write to the same file; a new instance gets a new millisecond suffix.
        apkPath = downloadDir + "sampleapp_" + System.currentTimeMillis() + ".apk";
        notificationManager = (NotificationManager) this.getSystemService(UpdateService.NOTIFICATION_SERVICE);
        interruptReceiver = new DownloadInterruptReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("downloadinterrupt");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(interruptReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        apkUrl = intent.getStringExtra("apkUrl");
        // Every start command replaces the notification object, and later updates all reuse id
        // 1111 so they overwrite one entry.
        notification = new Notification();
        notification.icon = R.mipmap.logo_old;
        notification.tickerText = "正在下载示例应用新版本！";
        notification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.layout_update_notification);
        Intent interruptIntent = new Intent("downloadinterrupt");
        // FLAG_ONE_SHOT lets this pending broadcast fire only once; request code 122 keeps it
        // apart from the install intent built with code 1234.
        PendingIntent contentIntent = PendingIntent.getBroadcast(getApplicationContext(), 122, interruptIntent, PendingIntent.FLAG_ONE_SHOT);
        notification.contentView.setOnClickPendingIntent(R.id.tv_cancle, contentIntent);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("kk:mm", Locale.CHINA);
        notification.contentView.setTextViewText(R.id.tv_begintime, sdf.format(date));
        notification.contentView.setTextViewText(R.id.tv_upgread, "0%");
        // Below Honeycomb the whole notification also sends the interrupt broadcast; on later
        // versions only the tv_cancle view does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification.contentIntent = contentIntent;
        }
        notificationManager.notify(1111, notification);
        startDownload();
        // If the process is killed, the system restarts the service with this same intent, so
        // apkUrl is read again.
        return START_REDELIVER_INTENT;
    }

    private void startDownload() {
        new Thread(downloadTask).start();
    }

    /**
     * Runs on a fresh thread per start and never touches views; every notification change goes
     * through handler messages.
     */
    private Runnable downloadTask = new Runnable() {

        @Override
        public void run() {
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                URL url = new URL(apkUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    int length = conn.getContentLength();
                    is = conn.getInputStream();
                    File downloadFile = new File(downloadDir);
                    if (!downloadFile.exists()) {
                        downloadFile.mkdirs();
                    }
                    fos = new FileOutputStream(new File(apkPath));
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    int count = 0;
                    int prCount = 0;
                    do {
                        len = is.read(buffer);
                        // read returns -1 at end of stream, and the max keeps that from lowering
                        // the byte count.
                        count += Math.max(len, 0);
                        progress = (int) (((float) count / length) * 100);
                        // prCount advances by one per chunk at most, so progress messages are
                        // rate-limited; for example progress 0 gives -1 >= 0, false, and progress
                        // 1 gives 0 >= 0, true, after which prCount is 1.
                        if (((progress - 1) >= prCount)) {
                            handler.sendEmptyMessage(1000);
                            prCount++;
                        }
                        // A non-positive read ends the loop and reports completion with 1001, so a
                        // finished download always leaves this branch through break.
                        if (len > 0) {
                            fos.write(buffer, 0, len);
                        } else {
                            handler.sendEmptyMessage(1001);
                            break;
                        }
                    } while (!cancelled);
                    fos.close();
                    is.close();
                } else {
                    // Any status other than 200 is reported as a failure.
                    handler.sendEmptyMessage(1002);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(1002);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(1002);
            } finally {
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };

    /**
     * Returns true only when the archive and the installed package carry the same set of
     * certificates; it returns false if the archive cannot be parsed, either side has no
     * signatures, or the own package is not found.
     */
    private boolean hasSameSignature(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (ownInfo.signatures == null || ownInfo.signatures.length == 0) {
                return false;
            }
            // Set equality ignores order and duplicates, but a superset on either side fails, so
            // an extra or missing certificate rejects the file.
            return new HashSet<Signature>(Arrays.asList(ownInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the system installer for the downloaded file; FLAG_ACTIVITY_NEW_TASK is needed
     * because the call comes from a service context rather than an activity.
     */
    private void installApk() {
        File file = new File(apkPath);
        if (file.exists() && hasSameSignature(file)) {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getApplicationContext().startActivity(it);
        }
    }

    /**
     * Static, with only a weak reference to the service, so queued messages do not keep a
     * destroyed service reachable; messages arriving after it is collected are dropped.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<UpdateService> serviceRefference;

        public UpdateHandler(UpdateService service) {
            serviceRefference = new WeakReference<UpdateService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UpdateService service = serviceRefference.get();
            if (service != null) {
                // 1000: progress changed, 1001: download finished, 1002: download failed
                switch (msg.what) {
                    case 1000:
                        // progress is read here as the download thread last left it, not as it was
                        // when the message was sent.
                        service.notification.contentView.setProgressBar(R.id.pb_update, 100, service.progress, false);
                        service.notification.contentView.setTextViewText(R.id.tv_upgread, service.progress + "%");
                        service.notificationManager.notify(1111, service.notification);
                        break;
                    case 1001:
                        File file = new File(service.apkPath);
                        // On a signature match, the progress notification is replaced by an
                        // auto-cancelling one that opens the installer when tapped, and installApk
                        // also launches it at once; on a mismatch neither happens and the service
                        // simply stops.
                        if (file.exists() && service.hasSameSignature(file)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent contentIntent = PendingIntent.getActivity(service.getApplicationContext(), 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            service.notification = new Notification.Builder(service.getApplicationContext()).setSmallIcon(R.mipmap.logo_old).setAutoCancel(true)
                                    .setContentTitle("示例应用").setContentText("下载完成，点击安装！").setContentIntent(contentIntent).build();
                            service.notificationManager.notify(1111, service.notification);
                        }
                        service.installApk();
                        service.stopSelf();
                        break;
                    case 1002:
                        // A failure removes the notification, shows a toast and stops the service,
                        // leaving any partial file on disk.
                        service.notificationManager.cancel(1111);
                        ToastUtils.showToast(R.string.getdata_fail);
                        service.stopSelf();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    class DownloadInterruptReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag takes effect only at the worker's next chunk, so the thread may still write
            // briefly after the service is told to stop.
            cancelled = true;
            notificationManager.cancel(1111);
            UpdateService.this.stopSelf();
        }

    }

    /**
     * Created during construction, so the handler binds to the looper of the thread that builds
     * the service.
     */
    private UpdateHandler handler = new UpdateHandler(this);

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (interruptReceiver != null) {
            unregisterReceiver(interruptReceiver);
        }
        UpdateService.this.stopSelf();
    }
}
