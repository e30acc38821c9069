/*
 * Shows an alert explaining that a denied phone-state permission blocks getting a code, with one
 * button that opens this app's system settings page and one that only dismisses.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionUtil {

	/**
	 * 权限被拒绝时提示，并可前往应用设置页开启
	 */
	public static void showPermissionDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle("提示信息")
				.setMessage("需要读取手机状态权限才能获取验证码，请在设置中开启")
				.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The package: URI names this app, so the settings screen opens on its own
						// details page.
						activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", activity.getPackageName(), null)));
					}
				}).setNegativeButton("取消", null).show();
	}
}
