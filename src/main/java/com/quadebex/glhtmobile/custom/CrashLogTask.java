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
	 * A sent log that was loaded from the card is removed; a failed send keeps it for the next run.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		try {
			CrashLogDao crashLogDao = new CrashLogDao(crashLogBean);
			if (crashLogDao.send() && crashLogBean.isSaved()) {
				crashLogBean.delete();
			}
		} catch (WpwException e) {
			this.e = e;
			e.printStackTrace();
		}
		return null;
	}
}
