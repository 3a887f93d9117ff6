package com.quadebex.glhtmobile.custom;

import com.quadebex.glhtmobile.kit.MyAsyncTask;

/**
 * 异步上传日志信息
 * 
 */
public class CrashLogTask extends MyAsyncTask<Void, Void, Void> {

	private CrashLogBean crashLogBean;
	private WpwException e;

	public CrashLogTask(CrashLogBean crashLogBean){
		this.crashLogBean = crashLogBean;
	}
	
	/**
	 * The send result is ignored. The bean is neither kept nor removed here whatever the outcome.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		try {
			CrashLogDao carshLogDao = new CrashLogDao(crashLogBean);
			carshLogDao.send();
		} catch (WpwException e) {
			this.e = e;
			e.printStackTrace();
		}
		return null;
	}
}
