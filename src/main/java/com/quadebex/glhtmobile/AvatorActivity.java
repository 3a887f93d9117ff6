/*
 * Shows the signed-in account's avatar and lets the user replace it with a picked photo. onCreate
 * reads the access token, builds a token cookie and loads the current avatar in the background
 * with InitAvatorTask. The button opens an image picker, and its result reaches onActivityResult,
 * which posts TO_UPLOAD_FILE to picResultHandler; the handler starts the upload through
 * UploadUtil. UploadUtil's callbacks are turned into messages for the same handler, so every view
 * update happens in handleMessage. picPath is shared between the picker result and the finished
 * upload, which shows that same local file.
 */
package com.quadebex.glhtmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quadebex.glhtmobile.custom.AccountBean;
import com.quadebex.glhtmobile.custom.AccountDBTask;
import com.quadebex.glhtmobile.custom.BaseActivity;
import com.quadebex.glhtmobile.custom.InitAvatorDao;
import com.quadebex.glhtmobile.custom.WpwException;
import com.quadebex.glhtmobile.custom.WpwWebView;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.Tool;
import com.quadebex.glhtmobile.kit.UploadUtil;
import com.quadebex.glhtmobile.start.UiJump;
import com.quadebex.glhtmobile.unit.Header;
import com.quadebex.glhtmobile.unit.MyProgressDialog;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatorActivity extends BaseActivity implements UploadUtil.OnUploadProcessListener{
	/**
	 * Request code for the picker; onActivityResult acts on no other code.
	 */
	public static final int TO_SELECT_PHOTO = 3;
	
	/**
	 * Values for Message.what in picResultHandler, separate from TO_SELECT_PHOTO, which is a
	 * request code.
	 */
	private static final int UPLOAD_INIT_PROCESS = 4;

	private static final int UPLOAD_IN_PROCESS = 5;

	private static final int TO_UPLOAD_FILE = 1;

	protected static final int UPLOAD_FILE_DONE = 2;
	
	private ImageView avator;

	private String accessToken;

	private String cookieDomain;

	private String requestUrl;

	private String cookie;

	private Button avatorBtn;

	private String picPath;

	/**
	 * File size reported through initUpload.
	 */
	private int mFileSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avator);
		initView();
		
		cookieDomain = ConfigProvider.getConfigUrl("maindomain");
		requestUrl = ConfigProvider.getConfigUrl("memberuploadphoto");
		
		AccountBean accountBean = AccountDBTask.getAccountBean();
		// Without a stored account, accessToken and cookie stay null and no avatar is fetched.
		if (accountBean != null) {
			accessToken = accountBean.getAccessToken();
			// For example, token "abc" gives "token=abc;domain=" followed by the maindomain
			// setting.
			cookie = "token=" + accessToken + ";domain=" + cookieDomain;
			InitAvatorTask initAvatorTask = new InitAvatorTask(AvatorActivity.this,accessToken);
			initAvatorTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	void initView() {
		header = new Header(this, args("headerType", "default"));
		header.setTitle(getResources().getString(R.string.set_avator));
		avator = (ImageView) findViewById(R.id.avator);
		avatorBtn = (Button) findViewById(R.id.avator_btn);
		avatorBtn.setOnClickListener(new AvatorOnClickListener());
	}
	
	/**
	 * Fetches the avatar URL through InitAvatorDao, downloads and decodes it off the UI thread,
	 * and shows a progress dialog meanwhile. The activity is held weakly only for building the
	 * dialog.
	 */
	public class InitAvatorTask extends MyAsyncTask<Void, Void, Bitmap>{
		private String accessToken;
		private WeakReference<Activity> mActivityWeakReference;
		private MyProgressDialog progressDialog;
		private WpwException exception;
		
		public InitAvatorTask(Activity activity,String accessToken) {
			this.mActivityWeakReference = new WeakReference<Activity>(activity);
			this.accessToken = accessToken;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown only while the activity is still reachable, so onPostExecute
			// checks it for null.
			Activity activity = mActivityWeakReference.get();
			if (activity != null) {
				progressDialog = MyProgressDialog.createDialog(activity);
				progressDialog.setMessage("");
				progressDialog.show();
			}
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InitAvatorDao dao = new InitAvatorDao(accessToken);
				String[] result = dao.get();
				// result[0] is treated as the image URL; an empty value yields null, so nothing is
				// shown and no toast appears.
				if (!Tool.isEmptyString(result[0])) {
					InputStream is = Tool.getImageStream(result[0]);
					Bitmap bitmap =  BitmapFactory.decodeStream(is); 
					is.close();
					return bitmap;
				}
			} catch (WpwException e) {
				this.exception = e;
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// A bitmap always wins; the error toast appears only when there is no bitmap and a
			// WpwException was recorded.
			if (result != null) {
				avator.setImageBitmap(result);
			} else if (exception != null) {
				Tool.showToast(AvatorActivity.this, exception.getError(), Toast.LENGTH_SHORT);
			}
		}
	}

	private class AvatorOnClickListener implements
			android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// TO_SELECT_PHOTO makes the picker's result come back to onActivityResult.
			UiJump.SelectImgGo(AvatorActivity.this, "0", TO_SELECT_PHOTO);
		}

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == TO_SELECT_PHOTO) {
			// A null photo_path means nothing usable was chosen, so no upload starts.
			picPath = data.getStringExtra("photo_path");
			if (picPath != null) {
				Message msg = new Message();
				msg.what = TO_UPLOAD_FILE;
				Bundle b = new Bundle();
				// The "no" extra travels in the message bundle and then becomes the "no" form
				// parameter of the upload.
				String no = data.getStringExtra("no");
				b.putString("no", no);
				msg.setData(b);
				picResultHandler.sendMessage(msg);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * One handler takes both picker results and upload callbacks; progress messages are accepted
	 * but need no view change here.
	 */
	private Handler picResultHandler = new Handler(){

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case TO_UPLOAD_FILE:
				String no = msg.getData().getString("no");
				toUploadFile(no);
				break;
			case UPLOAD_INIT_PROCESS:
				mFileSize = msg.arg1;
				break;
			case UPLOAD_IN_PROCESS:
				break;
			case UPLOAD_FILE_DONE:
				// A UploadUtil success code is followed by a JSON body check: {"code":0} shows the
				// new image, while {"code":1,"msg":"x"} shows "x" as a toast.
				if (msg.arg1 == UploadUtil.UPLOAD_SUCCESS_CODE) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						int code = jsonObject.getInt("code");
						if (code == 0) {
							// Displays the local file that was uploaded instead of downloading it
							// again, decoded within a 100dp by 100dp box.
							Bitmap bitmap = Tool.getBitmapFromFile(picPath, Tool.dp2px(AvatorActivity.this, 100),Tool.dp2px(AvatorActivity.this, 100));
							avator.setImageBitmap(bitmap);
							// Asks the static mylifeActivity, when present, to reload so it picks
							// up the new avatar.
							if (WpwWebView.mylifeActivity != null) {
								WpwWebView.mylifeActivity.reLoadMainActivity();
							}
						}else {
							Tool.showToast(AvatorActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					// For a non-success code, msg.obj carries UploadUtil's message text, shown as
					// a toast.
					Tool.showToast(AvatorActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT);
				}
				break;
			}
			}
	};

	private void toUploadFile(String no) {
		String fileKey = "img";
		UploadUtil uploadUtil = UploadUtil.getInstance();
		// UploadUtil comes from getInstance, so the listener is set before each upload to route
		// that upload's callbacks to this activity.
		uploadUtil.setOnUploadProcessListener(AvatorActivity.this); // 设置监听器监听上传状态

		Map<String, String> params = new HashMap<String, String>();
		params.put("no", no);
		uploadUtil.uploadFile(picPath, fileKey, requestUrl, params,cookie);
	}

	@Override
	public void onUploadDone(String no,int responseCode, String message) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		Bundle b = new Bundle();
		b.putString("no", no);
		msg.setData(b);
		picResultHandler.sendMessage(msg);
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		picResultHandler.sendMessage(msg);
	}

	@Override
	public void initUpload(int fileSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		picResultHandler.sendMessage(msg);
	}
}
