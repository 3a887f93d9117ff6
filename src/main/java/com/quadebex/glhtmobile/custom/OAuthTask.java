/*
 * Refreshes the saved account's user details in the background. It reads the stored account,
 * fetches the profile with that account's access token, and writes the user back to both the user
 * store and the account record.
 */
package com.quadebex.glhtmobile.custom;

import com.quadebex.glhtmobile.kit.MyAsyncTask;

public class OAuthTask extends MyAsyncTask<Void, Void, String[]> {
	private WpwException e;

	@Override
	protected String[] doInBackground(Void... params) {
		String[] results = null;
		AccountBean accountBean = AccountDBTask.getAccountBean();
		try{
			OAuthDao oAuthDao = new OAuthDao(accountBean.getAccessToken());
			UserBean user = oAuthDao.getOAuthUserInfo();
			if (user.getUserName() == null) {
				return results;
			}
			UserSPTask.addOrUpdateUser(user);
			accountBean.setUser(user);
			AccountDBTask.addOrUpdateAccount(accountBean);
		} catch (WpwException e) {
			this.e = e;
			e.printStackTrace();
		}
		return results;
	}
}
