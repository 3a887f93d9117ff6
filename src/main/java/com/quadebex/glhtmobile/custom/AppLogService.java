/*
 * Background service that uploads log files left on storage and then stops itself. Each start
 * spawns one thread. That thread first uploads every file in the common log directory and deletes
 * the ones the server accepts. It then reloads each serialized mobile or crash log from the other
 * log directory and hands it to an asynchronous task on the shared pool. stopSelf runs once those
 * tasks are queued, not when they finish.
 */
package com.quadebex.glhtmobile.custom;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.UploadUtil;

import java.io.File;

/**
 * 日志上传服务
 * 
 */
public class AppLogService extends Service {
	public static final String ACTION = "com.wpwzg.service.LogService";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives this worker thread a Looper before any of the upload code runs on it.
				Looper.prepare();
				sendCommonLog();
				sendOtherLog();
				stopSelf();
			}
		}).start();
		// Keeps the default start mode from Service.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding returns no interface.
		return null;
	}

	// 上传通用日志信息
	private void sendCommonLog() {

		String logPath = AppConstants.COMMON_LOG_DIR;
		String apiUrl = ConfigProvider.getConfigUrl("applogupload");

		File logDir = new File(logPath);
		if (logDir.exists()) {
			File[] logs = logDir.listFiles();
			int length = logs.length;
			if (length > 0) {
				UploadUtil uploadUtil = UploadUtil.getInstance();
				for (int i = 0; i < length; i++) {
					File logFile = logs[i];
					String logName = logFile.getName();
					// The path is built by plain concatenation, so COMMON_LOG_DIR is expected to
					// end with a path separator.
					String filePath = logPath + logName;
					boolean result = uploadUtil.uploadLogFile(filePath, "logfile", apiUrl,
							null, null);
					// Only accepted files are removed; failed ones stay for the next start of the
					// service.
					if (result) {
						logFile.delete();
					}
				}
			}
		}
	}

	private void sendOtherLog() {
		String otherLogPath = AppConstants.OTHER_LOG_DIR;
		File otherLogDir = new File(otherLogPath);
		if (otherLogDir.exists()) {
			File[] otherLogs = otherLogDir.listFiles();
			int otherLength = otherLogs.length;
			if (otherLength > 0) {
				for (int i = 0; i < otherLength; i++) {
					File logFile = otherLogs[i];
					String logName = logFile.getName();
					// A name containing both markers goes to the mobile branch because it is
					// checked first. Names containing neither are left untouched.
					if (logName.contains(AppConstants.LOG_NAME_MOBILE)) {
						MobileLogBean mobileLogBean = MobileLogBean.load(logName);
						MobileLogTask mobileLogTask = new MobileLogTask(
								mobileLogBean);
						mobileLogTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
					} else if (logName.contains(AppConstants.LOG_NAME_CRASH)) {
						CrashLogBean crashLogBean = CrashLogBean.load(logName);
						CrashLogTask crashLogTask = new CrashLogTask(
								crashLogBean);
						crashLogTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		}
	}
}
