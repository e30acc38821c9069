/*
 * Process-wide OkHttp wrapper that sends form POSTs asynchronously and delivers every outcome
 * through ReqCallBack on the main thread. getInstance lazily builds one instance bound to the main
 * looper. requestAsyn builds a FormBody from params and enqueues it. The network callbacks, which
 * run on OkHttp worker threads, hop back through handler, so callers may touch views directly.
 */
package util;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 异步网络请求，结果回到主线程
 */
public class RequestManager {
	/** 表单 POST */
	public static final int TYPE_POST_FORM = 2;
	private static RequestManager instance;
	private OkHttpClient client = new OkHttpClient();
	private Handler handler;

	private RequestManager(Context context) {
		// A Handler on the main looper is what moves all callback invocations onto the UI thread.
		handler = new Handler(context.getMainLooper());
	}

	public static synchronized RequestManager getInstance(Context context) {
		if (instance == null) {
			// Keeping the application context, not the caller's, means the singleton holds no
			// Activity.
			instance = new RequestManager(context.getApplicationContext());
		}
		return instance;
	}

	public void requestAsyn(String url, int type, HashMap<String, String> params, final ReqCallBack<String> callBack) {
		// Any other type fails without a network call, but still asynchronously through the
		// handler.
		if (type != TYPE_POST_FORM) {
			failed("不支持的请求类型" + type, callBack);
			return;
		}
		FormBody.Builder builder = new FormBody.Builder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			builder.add(entry.getKey(), entry.getValue());
		}
		Request request = new Request.Builder().url(url).post(builder.build()).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				failed("访问失败" + e.getMessage(), callBack);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Non-2xx replies count as failures carrying the status, e.g. 500 gives
				// "服务器错误500".
				if (!response.isSuccessful()) {
					failed("服务器错误" + response.code(), callBack);
					return;
				}
				// The body is read on the worker thread before posting, since string() does
				// blocking I/O.
				final String body = response.body().string();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onReqSuccess(body);
					}
				});
			}
		});
	}

	private void failed(final String errorMsg, final ReqCallBack<String> callBack) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onReqFailed(errorMsg);
			}
		});
	}

	public interface ReqCallBack<T> {
		void onReqSuccess(T result);

		void onReqFailed(String errorMsg);
	}
}
