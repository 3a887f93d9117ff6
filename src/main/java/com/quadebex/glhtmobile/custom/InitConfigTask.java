/*
 * Initializes the API URLs in the background, retrying on failure, and shows a toast on the
 * activity if every attempt fails. The weak reference lets onPostExecute skip the toast once the
 * activity has been collected.
 */
package com.quadebex.glhtmobile.custom;

import android.app.Activity;
import android.widget.Toast;

import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.Tool;

import java.lang.ref.WeakReference;

/**
 * 初始化应用配置URL的 AsyncTask
 * 
 */
public class InitConfigTask extends MyAsyncTask<Void, Void, String[]> {

	private Activity m_activity;

	private Exception e;

	private WeakReference<Activity> mActivityWeakReference;
	/**
	 * Counts calls to initApiUrl; once it reaches 4, no further retry is made.
	 */
	private int attempt = 1;
	public InitConfigTask(Activity activity) {
		attempt = 1;
		m_activity = activity;
		mActivityWeakReference = new WeakReference<Activity>(
				m_activity);
	}

	/**
	 * Retries through recursion with the counter attempt, so initApiUrl is tried up to three times
	 * in total; the last attempt's result is returned.
	 */
	@Override
	protected String[] doInBackground(Void... params) {

		String[] result = new String[1];

		boolean isInit = false;
		try {
			isInit = ConfigProvider.initApiUrl();
			if(!isInit){
				attempt++;
				if(attempt <= 3){
					// The inner call's array is returned unchanged, so only the final attempt
					// decides the result.
					return doInBackground();
				}
			}
		} catch (Exception e) {
			// Keeps the most recent exception; it is not rethrown.
			this.e = e;
			e.printStackTrace();
			attempt++;
			if(attempt <= 3){
				return doInBackground();
			}
		}
		if (isInit) {
			// Any non-null value here marks success for onPostExecute.
			result[0] = "success";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);

		Activity activity = mActivityWeakReference.get();
		if (activity != null) {

			// Null here means initApiUrl never returned true within the three attempts.
			if (result[0] == null) {
				Tool.showToast(activity,
						"系统初始化失败，请检查网络", Toast.LENGTH_SHORT);
			}
		}
	}
}
