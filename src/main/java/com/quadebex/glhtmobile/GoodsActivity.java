/*
 * Hosts a goods add or edit form in a WebView, with a native strip of product images above it.
 * onCreate needs a stored account; otherwise it opens the login page and finishes. The "action"
 * extra chooses the title and the page URL. Picking a photo leads through onActivityResult and
 * picResultHandler to toUploadFile, which locks the web form and uploads; UploadUtil callbacks
 * become handler messages. When the upload finishes, recoveImageAddHandler unlocks the form, and
 * on success the image is appended to MyImageViewManager, whose onChage pushes the image list into
 * the page. The page reaches back through the "Life" JavaScript interface to load existing images,
 * report a save or ask to delete.
 */
package com.quadebex.glhtmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadebex.glhtmobile.custom.AccountBean;
import com.quadebex.glhtmobile.custom.AccountDBTask;
import com.quadebex.glhtmobile.custom.BaseActivity;
import com.quadebex.glhtmobile.custom.UserBean;
import com.quadebex.glhtmobile.custom.UserSPTask;
import com.quadebex.glhtmobile.custom.WpwWebView;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.MyImageViewManager;
import com.quadebex.glhtmobile.kit.Tool;
import com.quadebex.glhtmobile.kit.UploadUtil;
import com.quadebex.glhtmobile.start.UiJump;
import com.quadebex.glhtmobile.unit.Header;
import com.quadebex.glhtmobile.unit.MyImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsActivity extends BaseActivity implements
		UploadUtil.OnUploadProcessListener, MyImageViewManager.OnChangeListner,WpwWebView.Delegate {

	/**
	 * Container of the image thumbnails, handed to MyImageViewManager and hidden for pages outside
	 * the goods add/modify flow.
	 */
	private LinearLayout LLimage;

	private static final int UPLOAD_INIT_PROCESS = 4;

	private static final int UPLOAD_IN_PROCESS = 5;

	private static final String TAG = "uploadImage";

	private static final int TO_UPLOAD_FILE = 1; 

	protected static final int UPLOAD_FILE_DONE = 2;
	
	public static final int TO_SELECT_PHOTO = 3;

	private MyImageViewManager myImageViewManager;

	private MyImageView addImage;

	private String imageName;

	private String action;
	
	private String domain;
	
	private String requestURL;

	private WebView webview;

	private String accessToken;

	private String cookie;
	
	/**
	 * Values stored in actionType for the "add" and "edit" actions.
	 */
	private int ADD_ACTION = 1;
	
	private int EDIT_ACTION = 2;
	
	private int actionType;

	private String webViewUrl;

	/**
	 * Static reference to the live activity, set in onCreate and cleared in onDestroy.
	 */
	static GoodsActivity instance;

	/**
	 * Static listener set through setOnGoodsChangedListener; the delete confirmation calls it with
	 * "".
	 */
	private static OnGoodsChangedListener mListener;

	private ImageView goback;

	private String picPath;

	private int mFileSize;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods);
		GoodsActivity.instance = this;
		AccountBean accountBean = AccountDBTask.getAccountBean();
		// Without an account, the activity opens the login URL and finishes before any view or
		// WebView setup.
		if (accountBean != null) {
			accessToken = accountBean.getAccessToken();
		}else {
			UiJump.MainGo(GoodsActivity.this, "",ConfigProvider.getConfigUrl("login"));
			GoodsActivity.this.finish();
			return;
		}
		initView();
		
		myImageViewManager = new MyImageViewManager(GoodsActivity.this,
				LLimage, this);

		Intent intent = getIntent();
		// The action extra is required, since equals is called on it; a value other than "add" or
		// "edit" leaves webViewUrl unset.
		action = intent.getStringExtra("action");
		
		UserBean userBean = UserSPTask.getUserBean();
		domain = userBean.getDomain();
	    requestURL = ConfigProvider.getConfigUrl("mygoodsimgupload");	
		
		if (action.equals("add")) {
			actionType = ADD_ACTION;
			header.setTitle(getResources().getString(R.string.add_good));
			LLimage.setVisibility(View.VISIBLE);
			addImage = (MyImageView) findViewById(R.id.addImageTwo);
			addImage.setOnClickListener(new AddImageListener(instance, "0"));
			webViewUrl = ConfigProvider.getConfigUrl("mygoodsadd");
		} else if (action.equals("edit")) {
			actionType = EDIT_ACTION;
			header.setTitle(getResources().getString(R.string.edit_good));
			LLimage.setVisibility(View.VISIBLE);
			addImage = (MyImageView) findViewById(R.id.addImageTwo);
			addImage.setOnClickListener(new AddImageListener(instance,
					"0"));
			String id = intent.getStringExtra("id");
			// The edit page URL is the "mygoodsedit" setting with the goods id appended directly.
			webViewUrl = ConfigProvider.getConfigUrl("mygoodsedit")+id;

		}
		
 
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new GoodsWebViewClient());
		// Exposes LifeInterface to page scripts as the global object "Life".
		webview.addJavascriptInterface(new LifeInterface(this),
				"Life");
		webview.loadUrl(webViewUrl);
	}

	private void initView() {
		header = new Header(this, args("headerType", "default"));
		LLimage = (LinearLayout) findViewById(R.id.ll_image);
		webview = (WebView) findViewById(R.id.goods_webview);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK && requestCode == TO_SELECT_PHOTO) {
			picPath = data.getStringExtra("photo_path");
			if (picPath != null) {
				Message msg = new Message();
				msg.what = TO_UPLOAD_FILE;
				Bundle b = new Bundle();
				String no = data.getStringExtra("no");
				b.putString("no", no);
				msg.setData(b);
				picResultHandler.sendMessage(msg);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("NewApi")
	private Handler picResultHandler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {

			FrameLayout progressWrap = (FrameLayout)findViewById(R.id.progress_wrap);
			
			switch (msg.what) {
			case TO_UPLOAD_FILE:
				String no = msg.getData().getString("no");
				toUploadFile(no);
				break;
			case UPLOAD_FILE_DONE:
				if (msg.arg1 == UploadUtil.UPLOAD_SUCCESS_CODE) {
					try {
						// A successful body is a JSON array such as ["success","abc.jpg"]; the
						// second element is the server-side name, paired with the local picPath.
						JSONArray jsonArray = new JSONArray(msg.obj.toString());
						if (jsonArray.getString(0).equals("success")) {
							imageName = jsonArray.getString(1);
							try {
								myImageViewManager.append(picPath, imageName);
							} catch (Exception e) {
								e.printStackTrace();
							}
							progressWrap.setVisibility(View.INVISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(msg.arg1 == UploadUtil.UPLOAD_FILE_NOT_EXISTS_CODE){
					
				}else if(msg.arg1 == UploadUtil.UPLOAD_SERVER_ERROR_CODE){
					Tool.showToast(GoodsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT);
				}else if(msg.arg1 == UploadUtil.UPLOAD_REQUEST_ERROR_CODE){
					Tool.showToast(GoodsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT);
				}
				break;
			case UPLOAD_INIT_PROCESS:
				// Hides the add button and shows the progress overlay for the duration of the
				// upload.
				addImage.setVisibility(View.INVISIBLE);
				progressWrap.setVisibility(View.VISIBLE);
				mFileSize = msg.arg1;
				break;
			case UPLOAD_IN_PROCESS:
				int uploadSize = msg.arg1;
				// Float division before scaling: 51200 of 204800 gives 0.25, shown as "25%".
				int percent = (int)(((float)uploadSize/mFileSize)*100);
				TextView progressText = (TextView)progressWrap.findViewById(R.id.text_progress);
				progressText.setText(percent+"%");
				break;
			}

			super.handleMessage(msg);
		}
	};

	private void toUploadFile(String no) {
		// The page form stays locked until recoveImageAddHandler runs unlockForm() when the upload
		// ends.
		webview.loadUrl("javascript:lockForm();");
		addImage.setClickable(false);

		// The form field carries the image number, for example "img_0" for number "0".
		String fileKey = "img_" + no;
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(GoodsActivity.this);

		Map<String, String> params = new HashMap<String, String>();
		params.put("no", no);

		String cookieDomain = ConfigProvider.getConfigUrl("maindomain");
		cookie = "token=" + accessToken + ";domain=" + cookieDomain;
		uploadUtil.uploadFile(picPath, fileKey,
				requestURL, params,
				cookie);

	}

	@Override
	public void onUploadDone(String no,int responseCode, String message) {
		// Both handlers belong to the same looper, so the unlock is processed before the done
		// message is handled.
		recoveImageAddHandler.sendEmptyMessage(0);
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

	/**
	 * Restores the form and add button after any upload outcome, success or not.
	 */
	Handler recoveImageAddHandler = new Handler() {
		public void handleMessage(Message msg) {
			String javascript = "javascript:unlockForm();";
			webview.loadUrl(javascript);
			addImage.setClickable(true);
			addImage.setVisibility(View.VISIBLE);
			findViewById(R.id.progress_wrap).setVisibility(View.INVISIBLE);
		}
	};

	@Override
	public void onChage(int size, String result) {
		// When the manager reports five images, the add button is hidden so no more can be added.
		if (size == 5) {
			addImage.setVisibility(View.GONE);
		} else {
			addImage.setVisibility(View.VISIBLE);
		}
		// The result string is passed to the page's refreshImg inside single quotes.
		String jsString = "javascript:refreshImg('" + result + "');";
		webview.loadUrl(jsString);
	}

	public class AddImageListener implements View.OnClickListener {

		private String AddImageNo;

		public AddImageListener(Activity context, String no) {
			AddImageNo = no;
		}

		@Override
		public void onClick(View v) {
			// Opens the picker with this listener's number and request code TO_SELECT_PHOTO.
			UiJump.SelectPicGo(GoodsActivity.this, AddImageNo,TO_SELECT_PHOTO);
		}

	}

	@Override
	public void onBackPressed() {
		// Back presses through this callback are ignored; onKeyDown handles the back key instead.
		return;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public class LifeInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		LifeInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void receivePic(String picName) {
			// Expects names joined by commas with one trailing character, which is dropped:
			// "a.jpg,b.jpg," gives ["a.jpg","b.jpg"].
			final String[] picUri = picName
					.substring(0, picName.length() - 1).split(",");
			final List<Bitmap> bitmapList = new ArrayList<Bitmap>();

			for (String uri : picUri) {
				try {
					InputStream is = Tool.getImageStream(uri);
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					bitmapList.add(bitmap);
				} catch (Exception e) {
					// A failed download adds null so later bitmaps keep their positions;
					// setImageHandler skips null entries.
					bitmapList.add(null);
					e.printStackTrace();
				}
			}

			for (Bitmap bitmap : bitmapList) {
				new Thread() {
					@Override
					public void run() {
						try {
							Message msg = Message.obtain();
							msg.obj = bitmap;
							// arg1 is a 1-based position that setImageHandler turns into names
							// such as "or_1".
							msg.arg1 = bitmapList.indexOf(bitmap) + 1;
							setImageHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.run();
			}
		}

		@JavascriptInterface
		public void receiveResult(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int code = jsonObj.getInt("code");
				// Code 1 means the page saved the goods and the activity closes; any other code
				// shows the page's "msg" text.
				switch (code) {
				case 1:
					Message msg = Message.obtain();
					msg.what = 1;
					saveGoodsHandler.sendMessage(msg);
					break;

				default:
					Message msgError = Message.obtain();
					msgError.what = 2;
					msgError.obj = jsonObj.getString("msg");
					saveGoodsHandler.sendMessage(msgError);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		@SuppressLint("NewApi")
		public void deleteGoods() {
			// Only shows a confirmation; the deletion itself runs in the page if the user agrees.
			DeleteGoodsDialogFragment deleteGoodsDialogFragment = new DeleteGoodsDialogFragment();
			FragmentManager fragmentManager = GoodsActivity.this
					.getFragmentManager();
			deleteGoodsDialogFragment.show(fragmentManager, "deleteGoods");
		}

	}

	@SuppressWarnings("unused")
	public static class DeleteGoodsDialogFragment extends DialogFragment {

		@SuppressLint("NewApi")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Choosing yes calls the page's delGoods() and then notifies mListener; choosing no
			// just dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.dialog_delete_goods)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									String javascript = "javascript:delGoods();";
									((GoodsActivity) getActivity()).webview.loadUrl(javascript);
									mListener.onGoodsChanged("");
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	private class GoodsWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links carrying "newActivity=1" open in a new main screen instead of this WebView.
			if (url.contains("newActivity=1")) {
				UiJump.MainGo(GoodsActivity.this, "", url);
				return true;
			} else {
				if (url.indexOf("wpw://OpenActivite?name=GoodsAdd&header=home&footer=visiable&action=add") != -1) {
					UiJump.GoodsGo(GoodsActivity.this, "add", "home", "visiable", "");
					return true;
				} else if(url.indexOf("wpw://OpenActivite?name=GoodsAdd&header=home&footer=visiable&action=edit") != -1){
					Map<String, String> arg = Tool.urlStringToMap(url);
					String id = arg.get("id");
					UiJump.GoodsGo(GoodsActivity.this, "edit", "home", "visiable", id);
					return true;
				}else if(url.indexOf("/egoods/addindex") != -1){
					
				}else if (url.indexOf("/egoods/modifyindex") != -1) {
					
				}else{
					LLimage.setVisibility(View.GONE);
				}
				view.loadUrl(url);
				return true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	private Handler setImageHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			if (bitmap != null && LLimage != null) {
				// Scales to width 512 and keeps the aspect ratio: a 1024x768 bitmap gives rate 0.5
				// and becomes 512x384.
				double rate = 512.0 / bitmap.getWidth();
				int nh = (int) (bitmap.getHeight() * rate);
				Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, 512, nh,
						true);
				String imageName = "or_" + Integer.toString(msg.arg1);
				myImageViewManager.append(scaleBitmap, imageName);
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The back key closes the screen directly and is consumed by returning true.
			this.finish();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	/**
	 * Static, so the listener lasts beyond any single activity instance.
	 */
	public static void setOnGoodsChangedListener(OnGoodsChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void onLoad() {
		
	}
	
	Handler saveGoodsHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// what 1 comes from a save with code 1, and what 2 carries the page's error text.
			case 1:
				GoodsActivity.this.finish();
				break;
			case 2:
				Tool.showToast(GoodsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	
}
