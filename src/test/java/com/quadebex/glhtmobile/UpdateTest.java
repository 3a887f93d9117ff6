package com.quadebex.glhtmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.quadebex.glhtmobile.kit.ConfigProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(shadows = UpdateTest.Downloads.class)
public class UpdateTest extends AppTest {

	/** The system's download service: keeps the request and reports the file it saved. */
	@Implements(DownloadManager.class)
	public static class Downloads {
		static DownloadManager.Request request;
		static String file;

		@Implementation
		protected long enqueue(DownloadManager.Request r) {
			request = r;
			return 7;
		}

		@Implementation
		protected Cursor query(DownloadManager.Query q) {
			MatrixCursor c = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, "local_filename" });
			c.addRow(new Object[] { 7, file });
			return c;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Signature sig = new Signature("0a0b0c");

	private Intent complete(File apk, String pkg, Signature sign) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { sig };
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.signatures = new Signature[] { sign };
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
		Downloads.file = apk.getPath();
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void newVersionIsOfferedDownloadedAndInstalled() throws Exception {
		server.setVersionCode(2);
		try {
			ConfigProvider.initApiUrl();
			open(TabMainActivity.class, new Intent());
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("发现新版本(1.1)", shadowOf(dialog).getTitle().toString());
			assertEquals("1.新版本 1.1\n2.修复了已知问题", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Launch.run(50);
			Uri uri = shadowOf(Downloads.request).getUri();
			assertEquals(server.BASE + "/files/glhtmobile.apk", uri.toString());

			File apk = new File(downloads(), "glhtmobile.apk");
			try (InputStream in = new URL(uri.toString()).openStream()) {
				Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Intent install = complete(apk, app.getPackageName(), sig);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(apk), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
		} finally {
			server.setVersionCode(1);
		}
	}

	@Test
	public void onlyANewerVersionIsOfferedAndOnlyThisAppsSignedApkInstalled() throws Exception {
		open(TabMainActivity.class, new Intent());
		Launch.run(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		String pkg = app.getPackageName();
		assertNull(complete(apk("update.apk"), pkg, sig));
		assertNull(complete(apk("glhtmobile-a.apk"), "com.example.other", sig));
		assertNull(complete(apk("glhtmobile-b.apk"), pkg, new Signature("0d0e")));
		assertNull(complete(new File(downloads(), "glhtmobile-gone.apk"), pkg, sig));
	}

	/** Where the system's download service saves files. */
	private static File downloads() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		return dir;
	}

	private File apk(String name) throws Exception {
		File f = new File(downloads(), name);
		Files.write(f.toPath(), new byte[] { 1 });
		return f;
	}
}
