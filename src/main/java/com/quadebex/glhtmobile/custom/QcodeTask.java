/*
 * Runs the code lookup from QcodeDao in the background, with an optional cancelable progress
 * dialog linked back to the task through a retained fragment. The activity is held only weakly, so
 * UI work is skipped once it is gone. A WpwException from the lookup is kept and shown as a toast
 * only when the task is cancelled. onPostExecute only dismisses the dialog and does not read the
 * returned array.
 */
package com.quadebex.glhtmobile.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.quadebex.glhtmobile.R;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.Tool;

import java.lang.ref.WeakReference;

public class QcodeTask extends MyAsyncTask<Void, Void, String[]> {
	private Activity m_activity;
	private WeakReference<Activity> mActivityWeakReference;
	/**
	 * Controls both showing the dialog in onPreExecute and dismissing it in onPostExecute.
	 */
	private boolean isLogin=false;
	private WpwException e;
    private QcodeTask.ProgressFragment1 progressFragment;
  	private String id;
	
	public QcodeTask(boolean isLogin, Activity activity,String id) {
		progressFragment = QcodeTask.ProgressFragment1.newInstance();
		mActivityWeakReference = new WeakReference<Activity>(activity);
       this.isLogin =isLogin;
		this.id=id;
	}

    @SuppressLint("NewApi")
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Linking must come before show, so that the dialog's cancel can stop this task.
        progressFragment.setAsyncTask(this);
        Activity activity = mActivityWeakReference.get();
        if (activity != null) {
            if(isLogin)
                   progressFragment.show(activity.getFragmentManager(), "");
        }
    }

	@Override
	protected String[] doInBackground(Void... params) {
		String[] results = null;
		try {
			QcodeDao qcodeDao = new QcodeDao(id);
			results = qcodeDao.resultCode();
		}catch (WpwException e) {
				this.e = e;
			e.printStackTrace();
		}
		return results;
	}

    @SuppressLint("NewApi")
    @Override
    protected void onCancelled(String[] results) {
        super.onCancelled(results);
        // Dismissed even when isLogin was false and the fragment was never shown.
        if (progressFragment != null) {
            progressFragment.dismissAllowingStateLoss();
        }
        Activity activity = mActivityWeakReference.get();
        if (activity != null) {
            if (e != null) {
                Tool.showToast(activity, e.getError(), Toast.LENGTH_SHORT);
            }
        }
    }

	@Override
	protected void onPostExecute(String[] results) {
		super.onPostExecute(results);
		if (isLogin && progressFragment != null) {
			// No toast here: an exception stored in e is reported only by onCancelled.
			progressFragment.dismissAllowingStateLoss();
		}
	}


    @SuppressLint("NewApi")
    public static class ProgressFragment1 extends DialogFragment {
        private MyAsyncTask asyncTask = null;

        public static ProgressFragment1 newInstance() {
            ProgressFragment1 frag = new ProgressFragment1();
            frag.setRetainInstance(true);
            Bundle args = new Bundle();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(false);
            // The message uses the same sign-in string resource as the PushTask and SignInTask
            // dialogs.
            dialog.setMessage(getString(R.string.signIn));
            dialog.setCancelable(true);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Passes true so that the running background work may be interrupted.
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
