/*
 * Sends the relegation log in the background. Only after the server confirms it does this store
 * the current app versionCode in the app-info preferences.
 */
package com.quadebex.glhtmobile.custom;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.MyAsyncTask;

public class RelegationLogTask extends MyAsyncTask<Void, Void, Void> {
	private RelegationLogBean relegationLogBean;
	private WpwException e;

	public RelegationLogTask(RelegationLogBean relegationLogBean) {
		this.relegationLogBean = relegationLogBean;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			RelegationLogDao relegationLogDao = new RelegationLogDao(relegationLogBean);
			boolean result = relegationLogDao.send();
            // On a false result or an exception, the stored versionCode keeps its earlier value.
            // commit writes synchronously, but this runs on the background thread.
            if(result){
                int curVersion = AppConstants.getPackInfo(MyApplication.getInstance()).versionCode;
                SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(AppConstants.APP_INFO,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  sp.edit();
                editor.putInt("versionCode",curVersion);
                editor.commit();
            }
		} catch (WpwException e) {
			this.e = e;
			e.printStackTrace();
		}
		return null;
	}

}
