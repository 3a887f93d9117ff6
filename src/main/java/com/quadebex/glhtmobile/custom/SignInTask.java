/*
 * Drives the interactive sign-in. It shows a cancelable progress dialog, then on a background
 * thread logs in through SignInDao, fetches the profile with the new token, and saves both the
 * user and the account. When a push registration id exists, it also sets a push alias and starts a
 * PushTask. That PushTask gets user fields if a user id is known, or empty fields and status "0"
 * otherwise. Back on the UI thread, any non-success outcome becomes a message shown in a dialog;
 * success shows nothing here.
 */
package com.quadebex.glhtmobile.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.quadebex.glhtmobile.R;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.Tool;
import com.quadebex.glhtmobile.unit.ToastDialog;

import java.lang.ref.WeakReference;
import java.util.Set;

public class SignInTask extends MyAsyncTask<Void, Void, String[]> {
	private Activity m_activity;
	private WeakReference<Activity> mActivityWeakReference;
	private String username;
	private String password;
	private String uri;
	private String url;
	private WpwException e;
	private SignInTask.ProgressFragment progressFragment;
	private WebView wv;
	private boolean isOpenShop=true;
	private boolean isBindMobile=true;

	public SignInTask(Activity activity, String username, String password, String uri,String url, WebView wv) {
		progressFragment = SignInTask.ProgressFragment.newInstance();
		mActivityWeakReference = new WeakReference<Activity>(activity);
		this.username = username;
		this.password = password;
		this.uri = uri;
		this.url = url;
		this.wv = wv;
         this.m_activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressFragment.setAsyncTask(this);
		Activity activity = mActivityWeakReference.get();
		if (activity != null) {
			// Unlike PushTask, this dialog is always shown; calling setAsyncTask before show lets
			// a cancel from the dialog reach this task.
			progressFragment.show(activity.getFragmentManager(), "");
		}
	}

	@Override
	protected String[] doInBackground(Void... params) {
		String[] results = null;
		try {
			SignInDao signInDao = new SignInDao(username, password);
			results = signInDao.signIn();
			// Only a success code continues; the token in slot 1 and the expiry in slot 2 come
			// from SignInDao's success branch.
			if (results!=null &&results[0].equals("1")) {
				OAuthDao oAuthDao=new OAuthDao(results[1]);
				UserBean user = oAuthDao.getOAuthUserInfo();
				// The user store is written first, then a new account built from the token,
				// profile and expiry is passed to addOrUpdateAccount.
				UserSPTask.addOrUpdateUser(user);
				AccountBean accountBean = new AccountBean();
				accountBean.setAccessToken(results[1]);
				accountBean.setUser(user);
				accountBean.setExpiryDate(results[2]);
				AccountDBTask.addOrUpdateAccount(accountBean);
                  //execute push task
                String regId=JPushInterface.getRegistrationID(m_activity);
                // Push registration is skipped when the registration id is null or empty;
                // otherwise the user is read back from UserSPTask, which was just written above.
                if(regId!=null&&!regId.equals("")) {
                    UserBean userBean= UserSPTask.getUserBean();
                    PushTask pushTask;
                    // A non-empty user id selects alias Android_<name>_glht with the user id, name
                    // and status "1"; otherwise the alias and user fields are empty and status is
                    // "0". For example, id "42" with name "amy" gives alias "Android_amy_glht".
                    if(!userBean.getUserId().equals("")&&userBean.getUserId().length()>0) {
						//设置别名
						JPushInterface.setAlias(m_activity, "Android_" + userBean.getUserName() + "_glht", new TagAliasCallback() {
							@Override
							public void gotResult(int code, String alias, Set<String> tags) {

							}
						});

                        pushTask = new PushTask(true,
                                m_activity,
                                JPushInterface.getRegistrationID(m_activity),
                                "Android_"+userBean.getUserName()+"_glht",
                                userBean.getUserId(),
                                userBean.getUserName(),
                                "1",
                                "1");
					}
                    else{
                        pushTask = new PushTask(true,
                                m_activity,
                                JPushInterface.getRegistrationID(m_activity),
                                "",
                                "",
                                "",
                                "0",
                                "1");
                    }
                    // THREAD_POOL_EXECUTOR lets the push task proceed while this task is still
                    // inside doInBackground, instead of queueing behind it.
                    pushTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
                }
			}
		} catch (WpwException e) {
			this.e = e;
			e.printStackTrace();
		}
		return results;
	}

	@Override
	protected void onCancelled(String[] results) {
		super.onCancelled(results);
		// Cancellation dismisses the dialog and shows a toast only when a WpwException was caught.
		if (progressFragment != null) {
			progressFragment.dismissAllowingStateLoss();
		}
		Activity activity = mActivityWeakReference.get();
		if (activity != null) {
			if (e != null) {
				Tool.showToast(activity, e.getError(), Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	protected void onPostExecute(String[] results) {
		super.onPostExecute(results);
		if (progressFragment != null) {
			progressFragment.dismissAllowingStateLoss();
		}
		Activity activity = mActivityWeakReference.get();
		String errorString = "";
		if (activity != null) {

			// A null result or any code other than "1" counts as failure; the default message is
			// the exception text if one was caught, else the timeout string.
			if ((results == null)||!results[0].equals("1")) {
					errorString = e != null ? e.getError() : activity.getResources().getString(R.string.timeout);
				if (results != null) {
					// Known login codes override that default; for example, results[0] "10015"
					// selects its fixed message. Unlisted codes keep the exception or timeout text
					// rather than the server's des.
					switch (results[0]) {
					case "10010":
						errorString = "用户名或手机号码为空";
						break;
					case "10011":
						errorString = "密码为空";
						break;
					case "10012":
						errorString = "验证码为空";
						break;
					case "10013":
						errorString = "手机唯一码为空";
						break;
					case "10014":
						errorString = "用户不存在";
						break;
					case "10015":
						errorString = "密码错误";
						break;
					case "10016":
						errorString = "会员未激活";
						break;
					}
				}
				showToastDialog(activity,errorString);

			}
		}
	}

						  private void showToastDialog(Activity activity, String errorString) {
							  ToastDialog.Builder builder = new ToastDialog.Builder(activity);
							  // A null message is replaced by an empty string, and both buttons
							  // only close the dialog.
							  builder.setMessage(errorString==null?"":errorString);
							  builder.setTitle("提示");
							  builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int which) {
									  dialog.dismiss();
								  }
							  });
							  builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								  @Override
								  public void onClick(DialogInterface dialog, int which) {
									  dialog.dismiss();
								  }
							  });
							  builder.create().show();
						  }


	public static class ProgressFragment extends DialogFragment {
		private MyAsyncTask asyncTask = null;

		public static ProgressFragment newInstance() {
			ProgressFragment frag = new ProgressFragment();
			// Retained across activity recreation, so the asyncTask link is kept.
			frag.setRetainInstance(true);
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(false);
			dialog.setMessage(getString(R.string.signIn));
			dialog.setCancelable(true);
			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Requests cancellation of the sign-in, with interruption allowed.
			if (asyncTask != null) {
				asyncTask.cancel(true);
			}
			super.onCancel(dialog);
		}

		void setAsyncTask(MyAsyncTask myAsyncTask) {
			this.asyncTask = myAsyncTask;
		}
	}
}
