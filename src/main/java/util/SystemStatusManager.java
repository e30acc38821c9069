/*
 * Colours the status bar area by adding a plain View at the top of the activity's decor view, as
 * tall as the system status_bar_height dimension. setStatusBarTintEnabled creates that view once
 * and then only toggles its visibility, while setStatusBarTintResource sets its background.
 */
package util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 沉浸式状态栏着色：在窗口顶部放一个与状态栏等高的 View
 */
public class SystemStatusManager {
	private Activity activity;
	private View statusBarTintView;

	public SystemStatusManager(Activity activity) {
		this.activity = activity;
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		if (enabled && statusBarTintView == null) {
			int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			// If the system dimension is not found, the view is added with height 0 and shows
			// nothing.
			int height = resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
			statusBarTintView = new View(activity);
			ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
			decorView.addView(statusBarTintView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
		}
		if (statusBarTintView != null) {
			statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * @param res 着色资源，0 为不着色
	 */
	public void setStatusBarTintResource(int res) {
		// Before tinting has been enabled once there is no view, so the call does nothing.
		if (statusBarTintView != null) {
			statusBarTintView.setBackgroundResource(res);
		}
	}
}
