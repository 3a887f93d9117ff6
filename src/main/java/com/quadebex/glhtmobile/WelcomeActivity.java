/*
 * Shows a splash screen for a fixed two seconds, then opens the tab host and finishes itself.
 * Meanwhile a worker thread runs InitConfigTask and, on success, has the UI-thread handler fetch a
 * remote splash image and background colour from the configured "lifeimgs" URL. On failure it
 * falls back to the bundled welcome image. The download step also starts a mobile log task and,
 * when the stored version code differs from the installed one, a version-change log task.
 */
package com.quadebex.glhtmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quadebex.glhtmobile.custom.InitConfigTask;
import com.quadebex.glhtmobile.custom.LogUtility;
import com.quadebex.glhtmobile.custom.MobileLogBean;
import com.quadebex.glhtmobile.custom.MobileLogTask;
import com.quadebex.glhtmobile.custom.RelegationLogTask;
import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.Tool;
import com.quadebex.glhtmobile.start.HttpUtil;
import com.quadebex.glhtmobile.start.UiJump;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {

	private InitConfigTask initConfigTask;
	protected ImageLoader imageLoader;
	private DisplayImageOptions options;
	private final int startImg = R.drawable.welcome;
	private final int TIMING = 2000;
	/**
	 * These values serve both as ThreadRun flags and as handler message codes, with different
	 * meanings: as a flag IMAGEINT runs initConfig, while as a message it shows the local splash.
	 */
	private final int CONFIGINT = 0;
	private final int IMAGEINT = 1;

	private ImageView l_welcome;
	private RelativeLayout r_welcome;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appstart);

		r_welcome = (RelativeLayout) findViewById(R.id.r_welcome);
		l_welcome = (ImageView) findViewById(R.id.l_welcome);

		initConfigTask = new InitConfigTask(this);
		ThreadRun(IMAGEINT);
		startTimer();
	}

	/**
	 * Built with the activity on the UI thread, so both cases run there even when the message
	 * comes from a thread started by ThreadRun.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handlerll = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) { // 获取消息
			case CONFIGINT:
				downloadImager();
				break;
			case IMAGEINT:
				l_welcome.setImageResource(startImg);
				break;
			}
		}
	};

	/**
	 * Runs on the worker thread from ThreadRun and blocks it on get(). A null result, or result[0]
	 * equal to "success", triggers the image download. A null result[0] falls back to the local
	 * splash, set by handlerll on the UI thread. Any other value does nothing.
	 */
	private void initConfig() {
		try {
			String[] result = initConfigTask.executeOnExecutor(
					MyAsyncTask.SERIAL_EXECUTOR).get();
			if (result != null) {
				if (result[0] == null) {
					handlerll.sendEmptyMessage(IMAGEINT);
				} else {
					if(result[0].equals("success")) ThreadRun(CONFIGINT);
				}
			}else ThreadRun(CONFIGINT);
		} catch (Exception e) {
			handlerll.sendEmptyMessage(IMAGEINT);
			e.printStackTrace();
		} 
	}

	private void downloadImager() {
		// Reached on the UI thread through handlerll; the request carries no parameters, and the
		// response body is read as UTF-8 JSON.
		String urlString = ConfigProvider.getConfigUrl("lifeimgs");
		RequestParams requestParams = new RequestParams();
		HttpUtil.get(urlString, requestParams, new AsyncHttpResponseHandler() {

			@Override @SuppressLint("CommitPrefEdits")
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				JSONObject json = null;
				try {
					json = new JSONObject(new String(responseBody, "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 返回内容无法解析时按失败处理
				if (json == null) {
					l_welcome.setImageResource(startImg);
					return;
				}
				// Only "1" in the result field counts as success. Any other value, including an
				// absent field, shows the "des" text as a toast and leaves the image untouched.
				String[] result = new String[4];
				result[0] = json.optString("result");
				if (json.optString("result").equals("1")) {
					result[1] = json.optString("url");
					result[2] = json.optString("color");
					
					if (result[2] != null) {
						// Color.parseColor throws on malformed input, so the colour is applied
						// only when Tool.isColorValue accepts it.
						if (Tool.isColorValue(result[2])) {
							int color = Color.parseColor(result[2]);
							r_welcome.setBackgroundColor(color);
						}
					}
					

					// 创建默认的ImageLoader配置参数
					imageLoader = ImageLoader.getInstance();
					// ImageLoader is a singleton, initialised here with default settings. The
					// options fall back to the bundled welcome image for an empty URL or a failed
					// load, and cache in memory and on disk.
					imageLoader.init(ImageLoaderConfiguration
							.createDefault(WelcomeActivity.this));

					options = new DisplayImageOptions.Builder()
							.showImageForEmptyUri(R.drawable.welcome)
							.showImageOnFail(R.drawable.welcome)
							.cacheInMemory(true).cacheOnDisk(true).build();
					imageLoader.displayImage(result[1], l_welcome, options);
				} else {
					result[1] = json.optString("des");
					ToastUtil.showToast(WelcomeActivity.this,result[1]);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				l_welcome
						.setImageResource(startImg);
			}
		});
		// Logging starts as soon as the request is issued, without waiting for its result, on the
		// same serial executor as the configuration task.
		MobileLogBean mobileLogBean = LogUtility.getMobileLog(this);
		MobileLogTask mobileLogTask = new MobileLogTask(mobileLogBean);
		mobileLogTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
		// 配置加载后，版本与上次发送的不同时发送版本变更日志
		if (getSharedPreferences(AppConstants.APP_INFO, MODE_PRIVATE).getInt(
				"versionCode", 0) != AppConstants.getPackInfo(this).versionCode) {
			// A missing stored versionCode reads as 0, so any nonzero installed version code also
			// triggers this log.
			new RelegationLogTask(LogUtility.getRelegationLog(this))
					.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 页面已关闭（如按返回键）时不再跳转到主页
		timer.cancel();
	}

	/**
	 * Fires once after TIMING on the timer's own thread, whether or not the configuration or the
	 * image has finished. It cancels its timer, opens the tab host with "search" and "visiable",
	 * then finishes this activity.
	 */
	private void startTimer() {
		timer = new Timer();
		TimerTask tt = new TimerTask() {
			public void run() {
				timer.cancel();
				UiJump.TabMainGo(WelcomeActivity.this,"search","visiable");
				WelcomeActivity.this.finish();
			}
		};
		timer.schedule(tt, TIMING);
	}

	/**
	 * Each call starts a new thread. CONFIGINT only forwards a message so that downloadImager runs
	 * on the UI thread, while IMAGEINT runs initConfig on the new thread, where its blocking get()
	 * does not stall the UI.
	 */
	public void ThreadRun(final int flag, final String... params) {

		new Thread() {
			public void run() {
				switch (flag) {
				case CONFIGINT:
					try {
						Message msg = new Message();
						// 用于更新UI线程的桥梁
						msg.what = CONFIGINT; // 自己给的标签，可以多个线程发送，然后不同的标签就刷新不同的ui
						handlerll.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case IMAGEINT:
					initConfig();
					break;
				}
			}
		}.start();
	}
}
