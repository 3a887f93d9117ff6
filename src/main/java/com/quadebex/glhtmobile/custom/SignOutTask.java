/*
 * Signs the stored account out on a background thread: it reads the saved account's access token,
 * asks SignOutDao to sign out, and on a "1" reply registers the push alias through PushTask and
 * wipes the local account and user records. The returned array is the DAO's answer, or a
 * one-element array with a null first slot when no account exists or the DAO returns null.
 */
package com.quadebex.glhtmobile.custom;

import android.app.Activity;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.quadebex.glhtmobile.kit.MyAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Set;

public class SignOutTask extends MyAsyncTask<Void, Void, String[]> {
	private WeakReference<Activity> mActivityWeakReference;
	private WpwException lastError;
	private Activity m_activity;
	private String token;
	
	public SignOutTask(Activity activity){
		this.m_activity = activity;
		this.mActivityWeakReference = new WeakReference<Activity>(activity);
	}
	
	@Override
	protected String[] doInBackground(Void... params) {
		// Starts as a single null slot, so callers get a non-null array even when no sign-out call
		// is made.
		String[] result = new String[1];
		try {
			AccountBean accountBean = AccountDBTask.getAccountBean(); 
			if(accountBean!=null){
				String token = accountBean.getAccessToken();
				SignOutDao signOutDao = new SignOutDao(token);
				String[] answer = signOutDao.signOut();
				if (answer != null) {
					result = answer;
				}
				// Only a "1" first element counts as success; the local account and user data are
				// cleared only then, so a failed server call leaves them in place.
				if ("1".equals(result[0])) {
					String regId = JPushInterface.getRegistrationID(m_activity);
					if(!regId.equals("") && regId!=null){
						UserBean userBean = UserSPTask.getUserBean();
						PushTask task;
						// With a stored user id, the alias is built as "Android_" + user name +
						// "_glht" and passed to PushTask; otherwise PushTask gets empty alias and
						// user fields.
						if(!userBean.getUserId().equals("") && userBean.getUserId().length()>0){
							JPushInterface.setAlias(m_activity, "Android_"+userBean.getUserName()+"_glht", new TagAliasCallback() {
								@Override
								public void gotResult(int code, String alias, Set<String> tags) {
								}
							});
							task = new PushTask(false, m_activity, JPushInterface.getRegistrationID(m_activity), "Android_"+userBean.getUserName()+"_glht", userBean.getUserId(), userBean.getUserName(),"0","1");
							
						}else{
							task = new PushTask(false, m_activity, JPushInterface.getRegistrationID(m_activity), "","","","0","1");
						}
						task.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
					}
					AccountDBTask.deleteAccount(accountBean);
					UserSPTask.deleteUser();
				}
			}
		} catch (WpwException e) {
			e.printStackTrace();
		}
		return result;
	}
}
