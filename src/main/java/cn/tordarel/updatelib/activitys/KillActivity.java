/*
 * Paints its window white and finishes itself as soon as it is started, so launching it shows only
 * a brief blank white screen.
 */
package cn.tordarel.updatelib.activitys;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

/**
 * 启动后立即结束自身的 Activity
 */
public class KillActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 将背景设置为白色
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        this.finish();
    }
}
