/*
 * Drives UpdateService and its dialog end to end under Robolectric against the local ShopServer. A
 * check starts the service, whose executor runs the update query. A newer release opens
 * CustomUpdateDialogActivity, and pressing update downloads into the cache dir and launches the
 * installer. The helpers replay the app's start request, wait for the executor and main looper,
 * and bind the dialog to the service. Tests can then assert on the params the server received,
 * notifications, toasts and started activities.
 */
package cn.tordarel.updatelib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.tordarel.updatelib.R;
import cn.tordarel.updatelib.activitys.CustomUpdateDialogActivity;
import cn.tordarel.updatelib.activitys.KillActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import myapp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private ShopServer shop;
    private Application app;
    /**
     * The 64 KB APK body is filled from a fixed seed in setUp, so every run serves the same bytes.
     */
    private byte[] apk = new byte[64 * 1024];

    @Before
    public void setUp() throws Exception {
        shop = TestHost.startShop();
        app = RuntimeEnvironment.getApplication();
        new Random(7).nextBytes(apk);
    }

    @After
    public void tearDown() {
        // Downloads held by a test are released before the server is stopped.
        shop.releaseDownloads();
        shop.stop();
    }

    /** Starts the service the app asked for and waits until its check has run. */
    private UpdateService check() throws Exception {
        return check(null, null);
    }

    private UpdateService check(HashMap<String, String> paramsCheck, HashMap<String, String> paramsDownload) throws Exception {
        // The start request made by checkUpdate is picked up from the shadow app and delivered to
        // a freshly created service.
        UpdateService.checkUpdate(app, shop.updateUrl(), paramsCheck, paramsDownload);
        return startCommand(Robolectric.buildService(UpdateService.class).create().get());
    }

    /** Delivers the app's next start of the service and waits until its check has run. */
    private UpdateService startCommand(UpdateService service) throws Exception {
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        ((ExecutorService) ReflectionHelpers.getField(service, "executor")).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        // Idling the main looper then runs what the check posted back, such as starting the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Launches the dialog the service started and binds it to the service. */
    private ActivityController<CustomUpdateDialogActivity> openDialog(UpdateService service) {
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomUpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // Robolectric binds nothing by itself; registering this service's binder lets the dialog's
        // bindService reach the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                service.onBind(null));
        ActivityController<CustomUpdateDialogActivity> controller =
                Robolectric.buildActivity(CustomUpdateDialogActivity.class, dialog).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Only .apk files count, so other cache files do not disturb the download assertions.
     */
    private File[] apksInCache() {
        return app.getCacheDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".apk");
            }
        });
    }

    @Test
    public void newerReleaseOpensDialogThenDownloadsAndStartsInstaller() throws Exception {
        // A release with version code 90 is expected not to count as newer, so no dialog is
        // started.
        shop.putRelease(apk, 90, "9.0", 0, "同一版本");
        check();
        assertNull(shadowOf(app).getNextStartedActivity());

        shop.putRelease(apk, 91, "9.1", 0, "修复若干问题");
        HashMap<String, String> paramsCheck = new HashMap<String, String>();
        paramsCheck.put("channel", "shop");
        HashMap<String, String> paramsDownload = new HashMap<String, String>();
        paramsDownload.put("uid", "10");
        CustomUpdateDialogActivity dialog = openDialog(check(paramsCheck, paramsDownload)).get();
        // Extra check params reach /update along with apptype 1.
        assertEquals("shop", shop.lastParams("/update").get("channel"));
        assertEquals("1", shop.lastParams("/update").get("apptype"));
        assertEquals("修复若干问题",
                ((TextView) dialog.findViewById(R.id.tv_update_info_layout_activity_custom_update_dialog)).getText().toString());
        // Type 0 is not forced, so the cancel button stays visible.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel_layout_activity_custom_update_dialog).getVisibility());

        dialog.findViewById(R.id.btn_update_layout_activity_custom_update_dialog).performClick();
        // Pressing update closes the dialog at once; the download and installer start follow
        // afterwards.
        assertTrue(dialog.isFinishing());
        // The installer intent must carry a content URI from the app's file provider with the APK
        // MIME type.
        Intent install = TestHost.waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.oblarel.NewCloudApp.ttxxp.fileprovider", install.getData().getAuthority());
        assertEquals(1, apksInCache().length);
        assertEquals(apk.length, apksInCache()[0].length());
        // Download params are expected as request params of the APK fetch itself.
        assertEquals("10", shop.lastParams("/apk/app.apk").get("uid"));
    }

    @Test
    public void md5MismatchDeletesFileAndToastsError() throws Exception {
        shop.putRelease(apk, 91, "9.1", 0, "修复若干问题");
        // The test relies on the served bytes reflecting this flip while the advertised MD5 does
        // not.
        apk[100] ^= 1;
        CustomUpdateDialogActivity dialog = openDialog(check()).get();
        dialog.findViewById(R.id.btn_update_layout_activity_custom_update_dialog).performClick();
        TestHost.waitForToast("更新出错,文件校验失败");
        // A failed check leaves no APK in the cache and starts no installer.
        assertEquals(0, apksInCache().length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopButtonOfProgressNotificationStopsDownloadEachTime() throws Exception {
        shop.putRelease(apk, 91, "9.1", 0, "修复若干问题");
        UpdateService service = check();
        // The stop is tried twice, the second time on the same service instance after a new check,
        // to cover a repeated stop.
        stopDownloadFromNotification(service);
        // Clearing earlier start requests makes startCommand pick up the new check's intent.
        shadowOf(app).clearStartedServices();
        UpdateService.checkUpdate(app, shop.updateUrl(), null, null);
        stopDownloadFromNotification(startCommand(service));
    }

    private void stopDownloadFromNotification(UpdateService service) throws Exception {
        // Holding downloads keeps the transfer in progress, so the progress notification stays up
        // long enough to press stop.
        shop.holdDownloads();
        ShadowToast.reset();
        CustomUpdateDialogActivity dialog = openDialog(service).get();
        dialog.findViewById(R.id.btn_update_layout_activity_custom_update_dialog).performClick();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).size() == 1;
            }
        });
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's RemoteViews are inflated into a real view, so its stop button can be
        // clicked.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        ProgressBar progress = (ProgressBar) shown.findViewById(R.id.pb_progress_layout_notification_update_progress);
        // A maximum of 100 means progress is shown in percent.
        assertEquals(100, progress.getMax());

        shown.findViewById(R.id.btn_stop_download_layout_notification_update_progress).performClick();
        TestHost.waitForToast(app.getString(R.string.has_cancel_download));
        assertEquals(0, shadowOf(manager).size());
        // After the held transfer is released and given time to react, no notification may
        // reappear and no installer may start.
        shop.releaseDownloads();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateHidesCancelAndRefusalEndsApp() throws Exception {
        shop.putRelease(apk, 91, "9.1", 1, "必须更新");
        ActivityController<CustomUpdateDialogActivity> controller = openDialog(check());
        assertEquals(View.GONE,
                controller.get().findViewById(R.id.btn_cancel_layout_activity_custom_update_dialog).getVisibility());
        // Tearing down a forced-update dialog without accepting is expected to start KillActivity.
        controller.pause().stop().destroy();
        assertEquals(KillActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
