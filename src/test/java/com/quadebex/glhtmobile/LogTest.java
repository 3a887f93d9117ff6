/*
 * Checks how logs are kept and sent. A failed device info send or a crash leaves a file in the
 * other log folder. AppLogService, started by the Intent the app's start queued, sends those files
 * and the common folder's logs and deletes each one it sends. A failed send keeps its file, and a
 * relegation log goes out once per version code. card() points the static folder paths at
 * Robolectric's mounted external storage before each test, and uncard() restores them afterwards.
 */
package com.quadebex.glhtmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.quadebex.glhtmobile.custom.AppLogService;
import com.quadebex.glhtmobile.custom.LogUtility;
import com.quadebex.glhtmobile.custom.MobileLogTask;
import com.quadebex.glhtmobile.custom.RelegationLogTask;
import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.MyAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

public class LogTest extends AppTest {

	/**
	 * The folder paths as first loaded, restored after each test because card() overwrites the
	 * static fields.
	 */
	private static final String OTHER = AppConstants.OTHER_LOG_DIR, COMMON = AppConstants.COMMON_LOG_DIR;
	/**
	 * An endpoint the tests write into the web config where a send is meant to fail.
	 */
	private static final String DEAD = "http://127.0.0.1:1/";
	private final Application app = RuntimeEnvironment.getApplication();
	private File other, common;

	/** The device's card: mounted, with the app's /sdcard folders on Robolectric's external storage. */
	@Before
	public void card() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String sd = Environment.getExternalStorageDirectory() + "/glhtmobile/log/";
		// Each assignment sets the app's static folder path and the test's File in one step.
		other = new File(AppConstants.OTHER_LOG_DIR = sd + "other/");
		common = new File(AppConstants.COMMON_LOG_DIR = sd + "common/");
	}

	@After
	public void uncard() {
		AppConstants.OTHER_LOG_DIR = OTHER;
		AppConstants.COMMON_LOG_DIR = COMMON;
	}

	private static String[] list(File dir) {
		// File.list returns null for a missing folder. Returning an empty array lets callers count
		// files before any exist.
		String[] names = dir.list();
		return names == null ? new String[0] : names;
	}

	/** Runs AppLogService by the Intent the app's start gave. */
	private ServiceController<AppLogService> logService() {
		// Peeks without taking the Intent off the queue, so calling this twice starts the service
		// twice on the same Intent.
		Intent intent = shadowOf(app).peekNextStartedService();
		assertEquals(AppLogService.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(AppLogService.class, intent).create().startCommand(0, 1);
	}

	private SharedPreferences config() {
		return app.getSharedPreferences(AppConstants.APP_WEB_CONFIG, Context.MODE_PRIVATE);
	}

	private void failingMobileLog() throws Exception {
		// Callers first configure a failing endpoint. The send then fails and leaves exactly one
		// file whose name starts with "mobile-".
		new MobileLogTask(LogUtility.getMobileLog(app)).executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
		until(() -> list(other).length == 1);
		assertTrue(list(other)[0].startsWith("mobile-"));
	}

	@Test
	public void failedDeviceLogIsSavedThenSentAndRemovedByTheService() throws Exception {
		config().edit().putString("applogclientinfo", DEAD).commit();
		failingMobileLog();
		// Reloads the endpoints. The service's send that follows reaches the server, as the
		// received list shows.
		ConfigProvider.initApiUrl();
		int sent = server.received("applogclientinfo").size();
		logService();
		until(() -> list(other).length == 0);
		Map<String, String> log = server.received("applogclientinfo").get(sent);
		assertEquals("10002", log.get("theirapp"));
		assertEquals("1", log.get("edition"));
		assertEquals("mobile", log.get("network"));
	}

	@Test
	public void crashesAreSavedHandedOnAndEachSentOnceByTheService() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] handed = new Throwable[1];
		// Records what the app's handler passes on. app.onCreate installs the app's handler over
		// this one, and each crash must still reach this one.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
		try {
			app.onCreate();
			for (int i = 1; i <= 2; i++) {
				IllegalStateException error = new IllegalStateException("测试崩溃" + i);
				crash(error);
				assertEquals(error, handed[0]);
			}
		} finally {
			// Restores the previous default handler for later tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(2, list(other).length);
		int sent = server.received("applogexceptionlog").size();
		logService();
		until(() -> list(other).length == 0);
		// A second run on the same Intent finds no files, so the count after it shows each crash
		// was sent exactly once.
		logService();
		Launch.run(500);
		assertEquals(sent + 2, server.received("applogexceptionlog").size());
		Map<String, String> log = server.received("applogexceptionlog").get(sent);
		assertTrue(log.get("errortext").contains("IllegalStateException: 测试崩溃"));
		assertEquals("10002", log.get("apptype"));
	}

	/** An uncaught exception on a worker thread, a millisecond apart from the last (crash logs are named by it). */
	private static void crash(RuntimeException error) throws Exception {
		Thread crash = new Thread(() -> {
			throw error;
		});
		crash.start();
		crash.join();
		Thread.sleep(2);
	}

	@Test
	public void serviceUploadsCommonLogsAndRemovesThem() throws Exception {
		common.mkdirs();
		// Two common logs with distinct names and contents, matched below by filename against the
		// bytes the server stored.
		Files.write(new File(common, "a.log").toPath(), "日志甲".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(common, "b.log").toPath(), "日志乙".getBytes(StandardCharsets.UTF_8));
		int sent = server.received("applogupload").size();
		logService();
		until(() -> list(common).length == 0);
		assertEquals(sent + 2, server.received("applogupload").size());
		for (Map<String, String> up : server.received("applogupload").subList(sent, sent + 2)) {
			String text = up.get("filename").equals("a.log") ? "日志甲" : "日志乙";
			assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), server.file(up.get("logfile")));
		}
	}

	@Test
	public void firstStartOfAVersionSendsRelegationLogOnce() throws Exception {
		SharedPreferences info = app.getSharedPreferences(AppConstants.APP_INFO, Context.MODE_PRIVATE);
		int sent = server.received("applogrelegation").size();
		int logs = server.received("applogclientinfo").size();
		open(WelcomeActivity.class, new Intent());
		// The first start of version 1 stores the version code once its relegation log has gone
		// out.
		until(() -> info.getInt("versionCode", 0) == 1);
		assertEquals(sent + 1, server.received("applogrelegation").size());
		Map<String, String> log = server.received("applogrelegation").get(sent);
		assertEquals("1", log.get("edition"));
		assertEquals("0", log.get("type"));

		open(WelcomeActivity.class, new Intent());
		// Waits for both starts' client info sends, so the second start's work is done before
		// checking that no second relegation log went out.
		until(() -> server.received("applogclientinfo").size() == logs + 2);
		Launch.run(500);
		assertEquals(sent + 1, server.received("applogrelegation").size());
	}

	@Test
	public void failedSendsKeepTheirLogsForTheNextRun() throws Exception {
		// Every log endpoint fails, so no file may be deleted.
		config().edit().putString("applogclientinfo", DEAD).putString("applogupload", DEAD)
				.putString("applogrelegation", DEAD).putString("applogexceptionlog", DEAD).commit();
		common.mkdirs();
		Files.write(new File(common, "c.log").toPath(), new byte[] { 1 });
		failingMobileLog();
		crash(new IllegalStateException("测试崩溃"));
		String[] saved = list(other);
		ServiceController<AppLogService> service = logService();
		// The service stops itself once its sends have failed.
		until(() -> shadowOf(service.get()).isStoppedBySelf());
		// get() waits for the relegation send to finish.
		new RelegationLogTask(LogUtility.getRelegationLog(app)).executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR).get();
		Launch.run(500);
		assertArrayEquals(saved, list(other));
		assertArrayEquals(new String[] { "c.log" }, list(common));
		// The version code is not stored when the relegation send fails, so a later start will
		// send it again.
		assertEquals(0, app.getSharedPreferences(AppConstants.APP_INFO, Context.MODE_PRIVATE).getInt("versionCode", 0));
	}
}
