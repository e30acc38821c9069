/*
 * Static helpers shared by screens: a progress dialog held in one static field so that
 * dismisDialog closes the last one shown, a themed alert, a one-second repeat-click guard, a
 * blocking bitmap download, PNG encoding to bytes, and site-URL prefixing based on MyApp.
 */
package myapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.oblarel.NewCloudApp.ttxxp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {
	public static ProgressDialog m_Dialog;
	public static boolean bl = true;
	public static Context mcontext;
	private static long lastClickTime;
public static void showDialog(Context context,String title, String message) {
		Util.mcontext = context;
		// Only the latest dialog is kept. One shown by an earlier call loses its reference and
		// cannot be closed through dismisDialog.
		m_Dialog = ProgressDialog.show(context, title, message);
	}

public static void dismisDialog() {
	if(m_Dialog == null) return;
	m_Dialog.dismiss();
	
}

	/**
	 * Alertdialog弹窗方法
	 * @param mcontext 启动Alertdialog的Activity对象
	 * @param title    弹窗标题
	 * @param message  弹窗内容
	 */
public static void alertdialog(Context mcontext,String title,String message){
		// A null listener means the confirm button only dismisses the dialog.
		new AlertDialog.Builder(new ContextThemeWrapper(mcontext,R.style.AlertDialogCustom)).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}


	/**
	 * 判断重复点击事件
	 * @return
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// Calls at 0, 500 and 1700 ms return false, true and false. lastClickTime is updated on
		// every call, even a rejected one, so taps that keep coming under a second apart are all
		// rejected.
		if (timeD < 1000) {
			lastClickTime = time;
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/*
	 * 通过网络地址获得图片 返回Bitmap数据源
	 */

	public static Bitmap getbitmap(String imageUrl) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			// 创建URL对象
			URL myFileUrl = new URL(imageUrl);
			// The network read blocks, so this must run off the main thread. The method returns
			// null after an IOException (including a malformed URL), after an OutOfMemoryError, or
			// when the data cannot be decoded.
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect. The bitmap is recycled only
		// after compress has read it.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String appendSiteUrl(MyApp myapp,String url) {
		String result = null;
		// A null url yields null. Unlike ImgUrl, no slash is inserted, so "a.jpg" becomes the site
		// URL followed directly by "a.jpg".
		if (null != url) {
			if (!url.startsWith("http")) {
				result = myapp.getWebConfig() + url;
			} else {
				result = url;
			}

		}
        Log.e("tupian",String.valueOf(result));
		return result;
	}


}
