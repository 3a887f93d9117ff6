/*
 * Application subclass created once per process. It publishes itself through getInstance, loads
 * AppConstants, and installs a crash handler that writes a CrashLogBean through CrashLogDao before
 * passing the crash to the handler that was there before. It then starts AppLogService.
 */
package com.quadebex.glhtmobile.custom;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.quadebex.glhtmobile.kit.AppConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：保存实例、记录崩溃日志、启动日志上传服务
 */
public class MyApplication extends Application {
	private static MyApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so getInstance is non-null for everything that runs after it, including
		// static helpers in Tool.
		instance = this;
		AppConstants.loadFromContext(this);

		// 未捕获的异常先保存为崩溃日志，再交给原来的处理器
		final Thread.UncaughtExceptionHandler defaultHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					StringWriter writer = new StringWriter();
					ex.printStackTrace(new PrintWriter(writer));
					CrashLogBean crashLogBean = new CrashLogBean();
					crashLogBean.setImei(AppConstants.IMEI);
					crashLogBean.setIccid(AppConstants.ICCID);
					crashLogBean.setMac(AppConstants.MAC);
					crashLogBean.setErrorText(writer.toString());
					crashLogBean.setAppType(10002);
					new CrashLogDao(crashLogBean).write();
				} catch (Throwable e) {
					// Catching Throwable stops a failure while logging from skipping the hand-off
					// below.
					Log.e("MyApplication", "保存崩溃日志失败", e);
				}
				// If no handler was installed before this one, nothing more happens after the log
				// is written.
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
			}
		});

		// 上传保存的日志
		startService(new Intent(this, AppLogService.class));
	}
}
