/*
 * Shows a dialog-styled screen that offers an app update and passes the user's choice to
 * UpdateService. On creation it warns when the active network is neither Wi-Fi nor Ethernet, hides
 * the cancel button for forced updates, binds to the service and sizes itself from the screen
 * width. Once bound, it fills in the release notes from the binder. A button click reports update
 * or cancel through the binder and finishes the activity. If the activity is destroyed without a
 * handled click, onDestroy reports a cancel instead.
 */
package cn.tordarel.updatelib.activitys;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.tordarel.updatelib.R;
import cn.tordarel.updatelib.models.ApkUpdateInfo;
import cn.tordarel.updatelib.services.UpdateService;

/**
 * 用来处理最新版本提示以及版本更新的 Activity
 */
public class CustomUpdateDialogActivity extends Activity {

    private Button btnDoUpdate;
    private Button btnCancelUpdate;
    private TextView tvTip;
    private TextView tvUpdateInfo;
    private TextView tvTitle;
    private LinearLayout llBtnWrapper;
    private RelativeLayout rlContentWrapper;
    private UpdateService.UpdateServiceBinder binder;
    
    /**
     * -1 means no button click has been handled yet. onDestroy treats any value of 0 or below as
     * "closed without a choice" and reports a cancel then.
     */
    private int btnClickBeforeFinish = -1;//按钮(1更新 2取消更新)点击事件是否在Activity调用finish()方法之前

    /**
     * The binder stays null until this connection fires, and doOnClick ignores clicks while it is
     * null, so the buttons do nothing before the service connects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type is not stored, so the buttons stay inert.
            if (!(service instanceof UpdateService.UpdateServiceBinder))
                return;
            binder = (UpdateService.UpdateServiceBinder) service;

            ApkUpdateInfo updateInfo = binder.getUpdateInfo();
            // With no update info, the text view keeps whatever text the layout gives it.
            if (updateInfo != null)
                tvUpdateInfo
                    .setText(updateInfo.getInstruction());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder makes later clicks return early and makes onDestroy skip its
            // cancel report.
            binder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_custom_update_dialog);


        rlContentWrapper = (RelativeLayout) findViewById(R.id.rl_content_wrapper);
        tvTitle = (TextView) findViewById(R.id.tv_title_layout_activity_custom_update_dialog);
        tvUpdateInfo = (TextView) findViewById(R.id.tv_update_info_layout_activity_custom_update_dialog);
        tvTip = (TextView) findViewById(R.id.tv_tip_no_wifi_layout_activity_custom_update_dialog);
        btnCancelUpdate = (Button) findViewById(R.id.btn_cancel_layout_activity_custom_update_dialog);
        llBtnWrapper = (LinearLayout) findViewById(R.id.ll_button_wrapper_layout_activity_custom_update_dialog);
        btnDoUpdate = (Button) findViewById(R.id.btn_update_layout_activity_custom_update_dialog);

        // The no-Wi-Fi tip is shown only when there is an active network that is not Wi-Fi or
        // Ethernet, such as mobile data. With no active network at all, the tip is hidden as well.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            tvTip.setVisibility(View.GONE);
        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            tvTip.setVisibility(View.GONE);
        } else {
            tvTip.setVisibility(View.VISIBLE);
        }

        Intent intent = getIntent();
        // For a forced update the cancel button is hidden and the back key is swallowed, so the
        // update button is the only way out of the dialog.
        boolean isForce = intent.getBooleanExtra("isForce", false);
        if (isForce) {
            this.btnCancelUpdate.setVisibility(View.GONE);
        } else
            this.btnCancelUpdate.setVisibility(View.VISIBLE);

        intent = new Intent();
        intent.setClass(this, UpdateService.class);
        // With flags 0 (no BIND_AUTO_CREATE), this binding does not start UpdateService. It
        // connects only if the service is already running.
        this.bindService(intent, this.serviceConnection, 0);
        // Touches outside the window do not close the dialog.
        setFinishOnTouchOutside(false);
        adjustLayoutParams();

    }

    /**
     * 调整布局参数
     */
    private void adjustLayoutParams() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The dialog is two thirds of the screen width. For example, 1080 px gives 720 px.
        int dialogWidth = (int) (dm.widthPixels / 1.5f);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        if (p != null) {
            p.width = dialogWidth;
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(p);
        }


        RelativeLayout.LayoutParams rlContentParams = null;
        if (this.rlContentWrapper.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            rlContentParams = (RelativeLayout.LayoutParams) this.rlContentWrapper.getLayoutParams();
        }
        if (rlContentParams != null) {
            // The padding is 1/14 of the dialog width. For example, 720 / 14 gives 51 px after
            // integer division.
            int padding = dialogWidth / 14;
            this.rlContentWrapper.setPadding(padding, padding, padding, padding);
        }

        // The top margin for the info text and the button row is 1/21 of the dialog width. For
        // example, 720 / 21 gives 34 px.
        int margin = dialogWidth / 21;

        RelativeLayout.LayoutParams ulInfoParams = null;
        if (this.tvUpdateInfo.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ulInfoParams = (RelativeLayout.LayoutParams) this.tvUpdateInfo.getLayoutParams();
        }
        if (ulInfoParams != null) {
            ulInfoParams.topMargin = margin;
            this.tvUpdateInfo.setLayoutParams(ulInfoParams);
        }

        RelativeLayout.LayoutParams btnWrapperParams = null;
        if (this.llBtnWrapper.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            btnWrapperParams = (RelativeLayout.LayoutParams) this.llBtnWrapper.getLayoutParams();
        }
        if (btnWrapperParams != null) {
            btnWrapperParams.topMargin = margin;
            this.llBtnWrapper.setLayoutParams(btnWrapperParams);
        }

        // The button height scales at 60 px per 1280 px of screen width. For example, 1080 * 60 /
        // 1280 = 50.6, truncated to 50 px.
        int minHeight = (int) (dm.widthPixels * 60 * 1.0f / 1280);

        btnDoUpdate.setMinHeight(minHeight);
        btnCancelUpdate.setMinHeight(minHeight);
    }

    @Override
    protected void onDestroy() {
        // If the activity ends without a button having set the flag, a cancel is reported so the
        // service still receives a decision. After either button click, the report is skipped
        // because the click has already sent it.
        if (this.btnClickBeforeFinish <= 0)
            if (this.binder != null)
                this.binder.doOnCancelClicked();
        this.unbindService(this.serviceConnection);

        super.onDestroy();
    }

    /**
     * This method has the signature of an XML onClick handler. It tells the two buttons apart by
     * view id.
     */
    public void doOnClick(View btn) {
        int id = btn.getId();
        if (id == R.id.btn_update_layout_activity_custom_update_dialog) {
            if (binder == null)
                return;
            // The flag is set before finish() so that onDestroy does not also report a cancel.
            this.btnClickBeforeFinish = 1;
            Toast.makeText(this, R.string.tip_background_downloading, Toast.LENGTH_LONG).show();
            this.binder.doOnUpdateClicked();

            Intent intent = new Intent("cn.tordarel.ott.ACTION_UPDATE_DIALOG_BTN_CLICKED");
            intent.putExtra("btnName", "update");
            // Setting the package limits delivery of the broadcast to receivers inside this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

            this.finish();
        } else if (id == R.id.btn_cancel_layout_activity_custom_update_dialog) {
            if (binder == null)
                return;
            // The flag is set before finish() so that onDestroy does not send a second cancel.
            this.btnClickBeforeFinish = 2;
            this.binder.doOnCancelClicked();
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the dialog cannot be dismissed with it.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
