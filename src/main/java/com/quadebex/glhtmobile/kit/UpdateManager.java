/*
 * Compares the installed app's versionCode with the version values from ConfigProvider and offers
 * an update. If a newer code is found, checkVersion shows a dialog, and choosing to update queues
 * the download URL with the system DownloadManager. As a BroadcastReceiver, onReceive handles the
 * download-complete broadcast. It finds the downloaded file, checks that its name contains
 * AppConstants.APP_NAME and that its package name and signatures match the installed app, and then
 * starts the package installer. The instance that receives broadcasts is built from a Context
 * alone and never reads the activity field.
 */
package com.quadebex.glhtmobile.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateManager extends BroadcastReceiver {

	private Activity activity;
	private AlertDialog alertDialog;

	/**
	 * Leaves activity null, so an instance built this way can only use onReceive.
	 */
	public UpdateManager() {

	}

	public UpdateManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the configured version name when a dialog was shown, or null when the installed code
	 * is not lower than the configured one.
	 */
	public String checkVersion() {
		PackageInfo packInfo = AppConstants.getPackInfo(activity); // 获取到包的信息
		final int curVersion = packInfo.versionCode; // 获取当前的版本号
		// An empty "versioncode" falls back to "1". Text that is not a number makes
		// Integer.parseInt throw NumberFormatException.
		String versionCodeText = ConfigProvider.getConfigUrl("versioncode")
				.equals("") ? "1" : ConfigProvider
				.getConfigUrl("versioncode");
		int config_version_code = Integer.parseInt(versionCodeText); // 获取到新版本的版本号
		String config_version = ConfigProvider.getConfigUrl("version"); // 获取到新版本的名字
		final String url = ConfigProvider.getConfigUrl("downloadurl"); // 新版本的下载地址
		// The regex matches a literal backslash followed by n in the config text and turns it into
		// a real line break.
		String des = ConfigProvider.getConfigUrl("newversiondes").trim()
				.replaceAll("\\\\n", "\n"); // 获取版本信息

		// For example, an installed code of 3 and a configured code of 5 shows the dialog. Equal
		// codes of 5 and 5 return null.
		if (curVersion < config_version_code) {

			// 发现新版本提示用户更新
			alertDialog = new AlertDialog.Builder(activity)
					.setTitle("发现新版本(" + config_version + ")")
					.setMessage(des)
					.setPositiveButton("立即更新",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									download(url);
								}
							}).setNegativeButton("以后再说", null).show();

			// The message TextView can be looked up only after show(), because that is when the
			// dialog creates its views.
			TextView msgView = (TextView) alertDialog
					.findViewById(android.R.id.message);
			msgView.setTextSize(14);

		} else {
			return null;
		}
		return config_version;
	}

	/**
	 * Same comparison as checkVersion but shows no dialog.
	 */
	public boolean hasNewVersion() {
		boolean hasNew = false;
		PackageInfo packInfo = AppConstants.getPackInfo(activity); // 获取到包的信息
		final int curVersion = packInfo.versionCode; // 获取当前的版本号
		String versionCodeText = ConfigProvider.getConfigUrl("versioncode")
				.equals("") ? "1" : ConfigProvider
				.getConfigUrl("versioncode");
		int config_version_code = Integer.parseInt(versionCodeText); // 获取到新版本的版本号

		if (curVersion < config_version_code) {
			hasNew = true;
		}
		return hasNew;
	}

	public String currentVersion() {
		PackageInfo packInfo = AppConstants.getPackInfo(activity); // 获取到包的信息
		return packInfo.versionName; // 获取当前的版本名
	}

	/**
	 * Safe to call before checkVersion or when no dialog was shown, because a null dialog is
	 * skipped.
	 */
	public void dialogDismis() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	/**
	 * No destination is set on the request, so DownloadManager chooses where to save the file. The
	 * file name then has to contain APP_NAME for onReceive to act on it.
	 */
	public void download(String url) {
		DownloadManager downloadManager = (DownloadManager) activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		// The bitmask allows the download over both mobile data and Wi-Fi.
		request.setAllowedNetworkTypes(Request.NETWORK_MOBILE
				| Request.NETWORK_WIFI);
		downloadManager.enqueue(request);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

			// A broadcast without the id extra gives 0, which then becomes the query filter.
			long downloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			Query query = new Query();
			query.setFilterById(downloadId);
			DownloadManager dm = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor c = dm.query(query);

			int columnCount = c.getColumnCount();
			// Scans every column of each row for the one named "local_filename" and ignores all
			// other columns.
			while (c.moveToNext()) {
				for (int j = 0; j < columnCount; j++) {
					String columnName = c.getColumnName(j);
					String columnValue = c.getString(j);

					if (columnName.equals("local_filename")) {
						// Only files whose path contains APP_NAME go on to the installer checks;
						// others are passed over without being installed.
						if (columnValue.contains(AppConstants.APP_NAME)) {
							File apkfile = new File(columnValue);
							// Each early return closes the cursor first, because the close at the
							// end of the block is skipped on these paths.
							if (!apkfile.exists()) {
								c.close();
								return;
							}
							if (!matchesInstalledPackage(context, apkfile)) {
								c.close();
								return;
							}

							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setDataAndType(
									Uri.parse("file://" + apkfile.toString()),
									"application/vnd.android.package-archive");
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}
					}
				}
			}

			c.close();
		}

	}

	/**
	 * Returns true only if the archive can be parsed, has signatures, declares this app's package
	 * name, and has exactly the same signatures as the installed package. Any missing piece gives
	 * false.
	 */
	private static boolean matchesInstalledPackage(Context context, File apkfile) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(
				apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| !context.getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null) {
				return false;
			}
			// Comparing sets means the order of signatures and any duplicates do not affect the
			// result.
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
					.equals(new HashSet<Signature>(Arrays
							.asList(installedInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
