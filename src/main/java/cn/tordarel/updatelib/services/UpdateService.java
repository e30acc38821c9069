/*
 * Runs an app self-update as a started service. checkUpdate packs the update URL, the optional
 * query maps and a tip flag into an intent. onStartCommand waits five seconds on a single
 * background thread, fetches server info through ApkUpdateBiz and, when the server version code is
 * higher than the installed one, opens CustomUpdateDialogActivity. That activity answers through
 * UpdateServiceBinder, which either kills the app on a forced update or downloads the APK into the
 * cache directory with xUtils, reusing a cached file whose MD5 already matches. Progress goes to
 * an ongoing notification with a stop button and to in-package broadcasts, and the run ends by
 * launching the system installer.
 */
package cn.tordarel.updatelib.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import cn.tordarel.updatelib.R;
import cn.tordarel.updatelib.activitys.CustomUpdateDialogActivity;
import cn.tordarel.updatelib.activitys.KillActivity;
import cn.tordarel.updatelib.biz.ApkUpdateBiz;
import cn.tordarel.updatelib.models.ApkUpdateInfo;
import cn.tordarel.updatelib.utils.FileUtils;
import cn.tordarel.updatelib.utils.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class UpdateService extends Service {

    /**
     * Intent extra keys that checkUpdate writes and onStartCommand reads; both sides must use the
     * same constants.
     */
    public static final  String KEY_UPDATE_URL           = "updateUrl";
    public static final  String KEY_NEED_SHOW_TIP        = "needShowTip";
    public static final  String KEY_UPDATE_ARGS_CHECK    = "updateArgumentCheck";
    public static final  String KEY_UPDATE_ARGS_DOWNLOAD = "updateArgumentDownload";
    public static final  String TAG                      = "UpdateService";
    public static final  String FILE_NAME_SAVE           = "new.apk";
    /**
     * One fixed id, so each progress update replaces the same notification and every cancel call
     * removes it.
     */
    private static final int NOTIFICATION_ID_UPDATE_PROGRESS = 587941256;

    //更新通知栏通道id
    private static final String CHANNEL_ID_UPDATE_APK  = "cn.tordarel.updatelib.UPDATE_APK";

    //停止下载广播标志
    private String                                          actionBroadcastStop;
    //停止下载广播PendingIntent
    private PendingIntent                                   pendingIntentStopDownload;
    //下载是否已停止
    private boolean                                         downloadStop     = false;
    //正在进行的下载,停止下载时取消
    private Callback.Cancelable                             downloadCancelable;
    //通知栏管理服务
    private NotificationManager                             manager;
    //主线程消息处理器
    private Handler                                         handler;
    //基础执行器
    private ExecutorService                                 executor         = Executors.newSingleThreadExecutor();
    //更新服务Binder
    private UpdateServiceBinder                             binder;
    //更新阶段是否正在运行
    private boolean                                         isRunningUpdate  = false;
    //下载停止广播接收器
    private BroadcastReceiver                               receiver                 = new BroadcastReceiver() {
        // Only the first stop broadcast acts: downloadStop is checked and then set, so repeats are
        // ignored until downloadNewVersionAs resets it for the next download.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // actionBroadcastStop is assigned in onCreate before the receiver is registered, so it
            // is non-null here.
            if (actionBroadcastStop.equals(action) && !downloadStop) {
                manager.cancel(NOTIFICATION_ID_UPDATE_PROGRESS);
                downloadStop = true;
                if (null != downloadCancelable) {
                    // Cancelling the xUtils request leads to its onCancelled callback, which
                    // reports the stop through downloadCallback.onDownloadStopped.
                    downloadCancelable.cancel();
                }
            }
        }
    };
    //检查更新请求参数
    private HashMap<String, String>                         paramsCheckUpdate;
    //下载请求参数
    private HashMap<String, String>                         paramsDownload;
    //更新应用的服务器信息
    private ApkUpdateInfo                                   apkUpdateInfo;
    //更新下载回调
    private ApkUpdateBiz.IDownloadCallback                  downloadCallback = new ApkUpdateBiz.IDownloadCallback() {
        // Shows the progress notification at 0% as soon as xUtils reports that the request has
        // started.
        @Override
        public void onDownloadStart() {
            // Every method of this callback posts to the main-thread handler. onDownloadCompleted
            // is reached both from the executor thread and from the main thread, and
            // notifications, toasts and activity starts are done on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDownloadProgress(0);
                }
            });
        }

        @Override
        public void onProgressUpdate(final int progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDownloadProgress(progress);
                }
            });
        }

        @Override
        public void onDownloadCompleted(final File download) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.cancel(NOTIFICATION_ID_UPDATE_PROGRESS);
                    // The downloaded file is passed to FileUtils.modifyFile before the installer
                    // intent is built for it.
                    FileUtils.modifyFile(download);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uriData = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)?FileProvider.getUriForFile(UpdateService.this,getPackageName()+".fileprovider",download):Uri.fromFile(download);
                    intent.setDataAndType(uriData,"application/vnd.android.package-archive");
                    // NEW_TASK is required because startActivity is called from a Service context,
                    // which has no task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                        // The read grant lets the package installer open the content URI; older
                        // versions use a plain file URI that needs no grant.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivity(intent);
                    // The finished broadcast goes out three seconds later (see
                    // sendDownFinishedBroadcast), and the flag is cleared so a new run can start.
                    sendDownFinishedBroadcast();
                    isRunningUpdate = false;
                }
            });
        }

        @Override
        public void onDownloadStopped() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A user stop removes the progress notification and clears the run flag, so
                    // the next start begins a fresh check.
                    manager.cancel(NOTIFICATION_ID_UPDATE_PROGRESS);
                    showToast(getResources().getString(R.string.has_cancel_download));
                    isRunningUpdate = false;
                }
            });
        }

        @Override
        public boolean needStop() {
            return downloadStop;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler lets the executor thread and the download callbacks post UI work
        // such as toasts, notifications and activity starts.
        handler = new Handler(Looper.getMainLooper());
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // xUtils is initialised here because downloadNewVersionAs relies on x.http() later.
        x.Ext.init(getApplication());
        // The receiver registered here is unregistered in onDestroy.
        initBroadcastReceiverAbout();
    }

    //是否显示提示信息
    private boolean needShowTip = true;

    private void showToast(final String text) {
        // Tips are silently dropped when the caller turned them off. The null check covers calls
        // made before onCreate has created the handler.
        if (null == handler||!needShowTip) {
            return;
        }
        // The toast is posted because callers include the executor thread, and a Toast needs a
        // looper thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UpdateService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        // A second start while a check, dialog or download is active only shows a tip and changes
        // nothing.
        if(isRunningUpdate){
            showToast(getString(R.string.tip_is_upgrading));
            return START_NOT_STICKY;
        }
        isRunningUpdate = true;
        Bundle bundle = intent.getExtras();
        // Every early return clears isRunningUpdate again; otherwise later starts would be refused
        // forever.
        if(null==bundle){
            isRunningUpdate = false;
            return START_NOT_STICKY;
        }
        // The tip setting is reset on each start and defaults to true when the key is absent, so
        // one run's choice does not carry into the next.
        if(bundle.containsKey(KEY_NEED_SHOW_TIP)){
            needShowTip = bundle.getBoolean(KEY_NEED_SHOW_TIP, true);
        }else{
            needShowTip = true;
        }
        final String updateUrl = bundle.getString(KEY_UPDATE_URL);
        if(TextUtils.isEmpty(updateUrl)){
            isRunningUpdate = false;
            return START_NOT_STICKY;
        }
        Serializable argsCheck = bundle.getSerializable(KEY_UPDATE_ARGS_CHECK);
        // A missing or non-HashMap extra becomes null, and null means no extra parameters later.
        // The unchecked cast assumes String keys and values.
        paramsCheckUpdate = argsCheck instanceof HashMap ? (HashMap<String, String>) argsCheck : null;
        Serializable argsDown = bundle.getSerializable(KEY_UPDATE_ARGS_DOWNLOAD);
        paramsDownload = argsDown instanceof HashMap ? (HashMap<String, String>) argsDown : null;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Only the executor thread sleeps, so each accepted start delays the server check
                // by five seconds.
                SystemClock.sleep(5000);
                try {
                    // apkUpdateInfo is stored in a field because the dialog, the binder, the
                    // download and the notification all read it later.
                    apkUpdateInfo = ApkUpdateBiz.parseUpdateInfo(UpdateService.this, updateUrl,
                                                                  paramsCheckUpdate);
                    if (null == apkUpdateInfo) {
                        showToast("检查更新失败，请检查网络...");
                        isRunningUpdate = false;
                        return;
                    }
                    // checkUpdateInfo can throw from the package lookup. The catch below then
                    // shows the error and clears the run flag.
                    checkUpdateInfo(apkUpdateInfo);
                } catch (Exception e) {
                    showToast("检查更新出错," + e.getMessage());
                    e.printStackTrace();
                    isRunningUpdate = false;
                }
            }
        });
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so an
        // interrupted update is not resumed automatically.
        return START_NOT_STICKY;
    }

    /**
     * 注册广播接收器及设置
     */
    private void initBroadcastReceiverAbout() {
        // The action is built from the package name, so each app that embeds this service gets its
        // own stop action.
        actionBroadcastStop = getPackageName() + ".STOP_DOWNLOAD_UPDATE";
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionBroadcastStop);
        registerReceiver(receiver, filter);
        Intent intent = new Intent();
        intent.setAction(actionBroadcastStop);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and only replaces its
        // extras. This intent carries none, so the stop button always sends the same broadcast.
        pendingIntentStopDownload = PendingIntent.getBroadcast(this, 10254, intent,
                                                               PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 检查更新信息,服务器版本较新时启用更新界面
     *
     * @param apkUpdateInfo 更新信息
     */
    private void checkUpdateInfo(ApkUpdateInfo apkUpdateInfo) throws Exception {
        if (apkUpdateInfo == null) {
            isRunningUpdate = false;
            return;
        }
        int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(),
                                                               0).versionCode;
        // For example, with server verCode 12 and installed 11 the dialog is shown. With 11 or
        // lower the run ends silently and the flag is cleared.
        if(apkUpdateInfo.getVerCode() <= currentVersionCode){
            isRunningUpdate = false;
            return;
        }
        // The dialog is posted to the main thread because checkUpdateInfo runs on the executor
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showUpdateActivityDialog();
            }
        });
    }

    /**
     * 显示应用更新对话框
     */
    private void showUpdateActivityDialog(){
        // The dialog activity receives only the force flag. It reads the rest through the binder,
        // and isRunningUpdate stays true until a binder call or a download clears it.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(),CustomUpdateDialogActivity.class);
        //类型1为强制更新
        intent.putExtra("isForce", apkUpdateInfo.getType() == 1);
        // NEW_TASK is needed because the activity is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 显示更新确认对话框
     */
    @Deprecated
    private void showUpdateDialog() {
        // Builds the dialog directly inside the service instead of in an activity, as a
        // system-alert window.
        final View view = LayoutInflater.from(this).inflate(R.layout.layout_update_dialog, null);
        final Button btnCancel = (Button) view.findViewById(
            R.id.btn_cancel_layout_update_dialog);
        final Button btnUpdate = (Button) view.findViewById(
            R.id.btn_update_layout_update_dialog);
        TextView tvUpdateInfo = (TextView) view.findViewById(
            R.id.tv_update_info_layout_update_dialog);
        tvUpdateInfo.setText(apkUpdateInfo.getInstruction());
        TextView tvNoWifiTip = (TextView) view.findViewById(
            R.id.tv_tip_no_wifi_layout_update_dialog);
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // The no-Wi-Fi tip appears only when an active network exists and it is not Wi-Fi. With no
        // network at all the tip stays hidden.
        if(null!=networkInfo&&networkInfo.getType()!=ConnectivityManager.TYPE_WIFI){
            tvNoWifiTip.setVisibility(View.VISIBLE);
        }else{
            tvNoWifiTip.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.style_update_dialog);
        final boolean isForceUpdate =
            apkUpdateInfo.getType() == 1;
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        // TYPE_SYSTEM_ALERT lets a dialog show without an activity window; it needs the
        // SYSTEM_ALERT_WINDOW permission.
        dialog.getWindow().setType(
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Any way of closing the dialog clears the run flag.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isRunningUpdate = false;
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRunningUpdate = false;
                dialog.cancel();
                // On a forced update, declining means leaving the app.
                if (isForceUpdate) {
                    killApp();
                }
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOnUpdateClicked();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 点击取消时操作
     */
    private void doOnCancelClicked() {
        // Reached through UpdateServiceBinder when the user declines. It ends the run and exits
        // the app only for type 1.
        isRunningUpdate = false;
        boolean isForceUpdate =
            apkUpdateInfo.getType() == 1;
        if (isForceUpdate) {
            killApp();
        }
    }

    /**
     * 因为是强制更新,用户想不更新只能退出应用,如果更新了,就不需要杀掉
     */
    private void killApp() {
        // CLEAR_TASK together with NEW_TASK empties the task before KillActivity starts, so it
        // becomes the only activity left.
        Intent intent =new Intent(this, KillActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * 执行更新操作
     */
    private void doOnUpdateClicked() {
        String tempFileName;
        // The file is named after the expected MD5 when there is one, otherwise after the version
        // code. For example, an empty MD5 with verCode 12 gives cache/12.apk. The name lets an
        // earlier download of the same build be found and reused.
        if(!TextUtils.isEmpty(apkUpdateInfo.getApkMd5())){
            tempFileName = apkUpdateInfo.getApkMd5();
        }else{
            tempFileName = String.valueOf(apkUpdateInfo.getVerCode());
        }
        tempFileName = TextUtils.isEmpty(tempFileName)?(UUID.randomUUID().toString()):tempFileName;
        final File file = new File(
                String.format(Locale.CHINA,"%s%s%s.apk", getCacheDir().getAbsolutePath(), File.separator,tempFileName));
        // With no cached file there is nothing to verify, so the download starts directly.
        if (!file.exists()) {
            downloadNewVersionAs(file);
            return;
        }
        // Hashing runs in doInBackground off the main thread, and onPostExecute picks the next
        // step on the main thread.
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Without an expected MD5 a cached file is never trusted, and the download runs
                // again into the same path.
                if(TextUtils.isEmpty(apkUpdateInfo.getApkMd5())){
                    return false;
                }
                try {
                    String md5 = MD5Util.getFileMD5String(file);
                    return apkUpdateInfo.getApkMd5().equalsIgnoreCase(md5);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    // A verified cached file skips the network entirely and goes straight to the
                    // installer.
                    downloadCallback.onDownloadCompleted(file);
                } else {
                    downloadNewVersionAs(file);
                }
            }
        }.execute();
    }

    /**
     * 下载最新的版本
     *
     * @param file 保存的文件
     */
    private void downloadNewVersionAs(final File file) {
        // Download parameters are appended to the APK URL as a query string, one pair per map
        // entry.
        RequestParams params = new RequestParams();
        params.setUri(apkUpdateInfo.getApkUrl());
        if (null != paramsDownload) {
            for (String key : paramsDownload.keySet()) {
                params.addQueryStringParameter(key, paramsDownload.get(key));
            }
        }
        params.setSaveFilePath(file.getAbsolutePath());
        // Up to two retries. Auto-resume lets xUtils continue a partial file already at the save
        // path.
        params.setMaxRetryCount(2);
        params.setAutoResume(true);
        // Reset before the request so a stop from an earlier download cannot end this one; the
        // receiver acts only while the flag is false.
        downloadStop = false;
        downloadCancelable = x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(final File result) {
                isRunningUpdate = false;
                if (null != result && result.exists()) {
                    // The MD5 check runs on the executor, keeping file hashing off the callback
                    // thread.
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            if (matchesExpectedMd5(result)) {
                                downloadCallback.onDownloadCompleted(result);
                            } else {
                                // A file that fails the check is deleted, so the next attempt
                                // starts fresh instead of reusing or resuming it.
                                result.delete();
                                handleDownloadException(new IOException("文件校验失败"));
                            }
                        }
                    });
                } else {
                    // A null or missing result is reported as FileNotFoundException, which
                    // handleDownloadException turns into its fixed text.
                    handleDownloadException(new FileNotFoundException(""));
                }
                sendDownProgressBroadcast(100);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                isRunningUpdate = false;
                handleDownloadException(ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                downloadCallback.onDownloadStopped();
                isRunningUpdate = false;
                // 100 is sent on every ending path, so progress receivers can tell the download is
                // over whether it finished, failed or was stopped.
                sendDownProgressBroadcast(100);
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
                downloadCallback.onDownloadStart();
            }

            // Time of the last progress broadcast for this request; -1 means none has been sent
            // yet.
            private long prevSendBroadcast = -1L;

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // For example, 3,000,000 of 12,000,000 bytes gives 0.25 × 100 = 25. The
                // notification is updated on every call, but broadcasts are limited to one per
                // 1200 ms.
                int percent = (int) ((current * 1.0f / total) * 100);
                downloadCallback.onProgressUpdate(percent);
                long curr = System.currentTimeMillis();
                // The first call always broadcasts because prevSendBroadcast starts at -1.
                if (prevSendBroadcast > 0 && (curr - prevSendBroadcast) < 1200L) {
                    return;
                }
                sendDownProgressBroadcast(percent);
                prevSendBroadcast = curr;
            }
        });
    }

    //校验下载文件的MD5
    private boolean matchesExpectedMd5(File file) {
        // An empty expected MD5 accepts any file. Otherwise the hashes are compared ignoring case,
        // and a read error counts as a mismatch.
        String expected = apkUpdateInfo.getApkMd5();
        if (TextUtils.isEmpty(expected)) {
            return true;
        }
        try {
            return expected.equalsIgnoreCase(MD5Util.getFileMD5String(file));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //发送的更新进度广播
    private void sendDownProgressBroadcast(int percent) {
        try {
            Intent intent = new Intent();
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            intent.setAction("cn.tordarel.ott.APP_DOWNLOAD_PROCESS_UPDATE");
            intent.putExtra("progress", percent);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理下载异常
    private void handleDownloadException(Throwable e) {
        // The FileNotFoundException raised in onSuccess carries an empty message, so that case
        // gets a fixed text instead.
        String message = e.getMessage();
        showToast(
                "更新出错," + (e instanceof FileNotFoundException ? "文件不存在" : message));
        e.printStackTrace();
        sendDownProgressBroadcast(100);
    }

    //发送下载完成广播
    private void sendDownFinishedBroadcast() {
        // Posted on the main handler with a 3000 ms delay after the installer has been launched.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setPackage(getPackageName());
                    intent.setAction("cn.tordarel.ott.APP_DOWNLOAD_FINISHED");
                    sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    /**
     * 更新下载进度条
     *
     * @param progress 进度
     */
    private void notifyDownloadProgress(int progress) {
        Notification.Builder builder = new Notification.Builder(this);
        // The whole notification is rebuilt on every update, and the fixed id makes each build
        // replace the previous one.
        RemoteViews normalRemoteView = new RemoteViews(getPackageName(), R.layout.layout_notification_update_progress);
        normalRemoteView.setProgressBar(R.id.pb_progress_layout_notification_update_progress, 100,progress,false);
        normalRemoteView.setOnClickPendingIntent(
                R.id.btn_stop_download_layout_notification_update_progress,
                pendingIntentStopDownload);

        // For a forced update (type 1) the stop button is hidden, so the download cannot be
        // cancelled from the notification.
        if(apkUpdateInfo.getType() == 1){
            normalRemoteView.setViewVisibility(R.id.btn_stop_download_layout_notification_update_progress,View.GONE);
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            builder.setChannelId(CHANNEL_ID_UPDATE_APK);
        }
        builder.setContent(normalRemoteView);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.ic_download_update_service);
        Notification notification = builder.build();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)  {
            // From Android O on, a notification needs a channel. Creating a channel that already
            // exists has no effect, so repeating this on each update is harmless.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_UPDATE_APK, "UpdateApp", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(mChannel);
        }
        // NO_CLEAR keeps a swipe or "clear all" from removing the notification. ONLY_ALERT_ONCE
        // keeps repeated progress updates from sounding again.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        manager.notify(NOTIFICATION_ID_UPDATE_PROGRESS, notification);

    }

    public static void checkUpdate(Context context, String updateUrl,
                                   HashMap<String, String> paramsCheck,
                                   HashMap<String, String> paramsDownload) {
        // Convenience overload that always shows tips.
        checkUpdate(context, updateUrl, paramsCheck, paramsDownload, true);
    }

    /**
     * @param context        上下文
     * @param updateUrl      更新信息服务Url
     * @param paramsCheck    更新检查参数
     * @param paramsDownload 更新下载参数
     * @param needShowTip    是否显示提示信息
     */
    public static void checkUpdate(Context context, String updateUrl,
                                   HashMap<String, String> paramsCheck,
                                   HashMap<String, String> paramsDownload, boolean needShowTip) {
        // A null context or empty URL starts nothing; onStartCommand checks the URL again on its
        // side.
        if (null == context || TextUtils.isEmpty(updateUrl)) {
            return;
        }
        Intent updateService = new Intent();
        updateService.setClass(context, UpdateService.class);
        updateService.putExtra(UpdateService.KEY_UPDATE_URL, updateUrl);
        if (null != paramsCheck) {
            updateService.putExtra(KEY_UPDATE_ARGS_CHECK, paramsCheck);
        }
        if (null != paramsDownload) {
            updateService.putExtra(KEY_UPDATE_ARGS_DOWNLOAD, paramsDownload);
        }
        // The flag is always written, so the service never falls back to its default when started
        // through this method.
        updateService.putExtra(KEY_NEED_SHOW_TIP, needShowTip);
        context.startService(updateService);
    }

    @Override
    public void onDestroy() {
        // Cancels any progress notification left over and unregisters the receiver registered in
        // onCreate.
        manager.cancel(NOTIFICATION_ID_UPDATE_PROGRESS);
        unregisterReceiver(receiver);
        // shutdown lets a queued task finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // One lazily created binder is shared by every bound client.
        if (null == binder) {
            binder = new UpdateServiceBinder();
        }
        return binder;
    }


    /**
     * 更新服务Binder
     */
    public class UpdateServiceBinder extends Binder {

        /**
         * 点击取消按钮
         */
        public void doOnCancelClicked() {
            // Lets the dialog activity report that the user declined the update.
            UpdateService.this.doOnCancelClicked();
        }

        /**
         * 执行更新操作
         */
        public void doOnUpdateClicked() {
            // Lets the dialog activity start the download or reuse a verified cached file.
            UpdateService.this.doOnUpdateClicked();
        }

        /**
         * 获取更新数据
         *
         * @return 更新数据
         */
        public ApkUpdateInfo getUpdateInfo() {
            // Null until the first check succeeds; later it holds the info from the most recent
            // successful check.
            return apkUpdateInfo;
        }

    }
}
