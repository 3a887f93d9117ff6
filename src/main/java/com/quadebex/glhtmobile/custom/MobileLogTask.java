/*
 * Uploads one mobile log off the main thread and reconciles its disk copy with the outcome.
 */
package com.quadebex.glhtmobile.custom;

import com.quadebex.glhtmobile.kit.MyAsyncTask;

/**
 * 异步上传日志信息
 * 
 */
public class MobileLogTask extends MyAsyncTask<Void, Void, Void> {

	private MobileLogBean mobileLogBean;
	private WpwException e;

	public MobileLogTask(MobileLogBean mobileLogBean){
		this.mobileLogBean = mobileLogBean;
	}
	
	/**
	 * On success, a bean loaded from disk has its file deleted. On failure or a WpwException, a
	 * bean not yet on disk is written there for the next AppLogService run, while an already saved
	 * one keeps its existing file.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		try {
			MobileLogDao mobileLogDao = new MobileLogDao(mobileLogBean);
			boolean result = mobileLogDao.send();
			if (!result) {
				if (!mobileLogBean.isSaved()) {
					mobileLogDao.write();
				}
			}
			if (result) {
				if (mobileLogBean.isSaved()) {
					mobileLogBean.delete();
				}
			}
		} catch (WpwException e) {
			this.e = e;
			e.printStackTrace();
			if (!mobileLogBean.isSaved()) {
				new MobileLogDao(mobileLogBean).write();
			}
		}
		return null;
	}
}
