/*
 * Lets a user view, replace and delete a shop logo and up to six shop images, each held in a fixed
 * slot: 0 for the logo and 1 to 6 for the others. On creation a background thread fetches the
 * existing image URLs and bitmaps, then posts to initHandler, which fills the slots on the main
 * thread. Tapping an empty slot opens a photo picker. Its result goes through picResultHandler to
 * UploadUtil, whose progress and completion callbacks come back as handler messages that drive
 * that slot's progress bar, percentage and final thumbnail. Deleting sends the slot number to the
 * server and resets the slot when the reply reports success.
 */
package com.quadebex.glhtmobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadebex.glhtmobile.custom.AccountBean;
import com.quadebex.glhtmobile.custom.AccountDBTask;
import com.quadebex.glhtmobile.custom.BaseActivity;
import com.quadebex.glhtmobile.custom.MyApplication;
import com.quadebex.glhtmobile.kit.AsyncHttpGet;
import com.quadebex.glhtmobile.kit.AsyncHttpRequest;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.ErrorCode;
import com.quadebex.glhtmobile.kit.Tool;
import com.quadebex.glhtmobile.kit.UploadUtil;
import com.quadebex.glhtmobile.start.UiJump;
import com.quadebex.glhtmobile.unit.Header;
import com.quadebex.glhtmobile.unit.MyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopPicActivity extends BaseActivity implements UploadUtil.OnUploadProcessListener {
	/**
	 * Request code passed to the picker and checked in onActivityResult. The other four constants
	 * are Message.what values switched on by picResultHandler, so they must stay distinct from one
	 * another.
	 */
	public static final int TO_SELECT_PHOTO = 3;
	private static final int TO_UPLOAD_FILE = 1;
	protected static final int UPLOAD_FILE_DONE = 2;
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;
	private String accessToken;
	/**
	 * shopLogo is slot 0 and broadcastingOne to broadcastingSix are slots 1 to 6 in imageArray.
	 */
	private ImageView shopLogo,
					  broadcastingOne,
					  broadcastingTwo,
					  broadcastingThree,
					  broadcastingFour,
					  broadcastingFive,
					  broadcastingSix;

	/**
	 * progressWrap holds the logo's progress views. Each of the six frames holds its slot's
	 * progress bar (child 0), percentage text (child 1) and delete icon (child 2). The handlers
	 * reach these children by position, so the layout's child order must not change.
	 */
	private FrameLayout progressWrap,
						frameLayoutOne,
						frameLayoutTwo,
						frameLayoutThree,
						frameLayoutFour,
						frameLayoutFive,
						frameLayoutSix;
	
	// 初始化得到的店铺图片bitmap数组
	private ArrayList<Bitmap> bitmapArray = new ArrayList<Bitmap>();
    // 加载图片的数组
    private ArrayList<ImageView> imageArray = new ArrayList<ImageView>();
    // 图片的可见view的数组
    private ArrayList<FrameLayout> frameArray = new ArrayList<FrameLayout>();

	/**
	 * Slot picked most recently, set by the click listeners. The upload start and progress
	 * messages read it to choose which slot's views to update.
	 */
	private int imageNo;
	private String requestURL;
	private String cookie;
	/**
	 * Path returned by the picker. Both the upload and the thumbnail decoded after a successful
	 * upload read it.
	 */
	private String picPath;
    private String errorMsg;
    
    private ImageView home, goback;
	
	// 文件大小
	private int mFileSize;
	
	private LinearLayout progress_wrap_layout;
	// 初始化时的进度dialog
	private MyProgressDialog progressDialog;
    // 初始化成功还是失败的状态
	private boolean initState;
	// 初始化得到的logo图片bitmap
	private Bitmap logoImageBitmap;
	private String initErrorMsg = "获取图片失败";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_pic);
		MyApplication.getInstance().addActivity(this);
		
		this.initView();
		
		String cookieDomain = ConfigProvider.getConfigUrl("maindomain");
		requestURL = ConfigProvider.getConfigUrl("storeimg");
		AccountBean account = AccountDBTask.getAccountBean();
		accessToken = account.getAccessToken();
		// For example, token abc and domain d give "token=abc;domain=d", which is passed to
		// UploadUtil with each upload.
		cookie = "token=" + accessToken + ";domain=" + cookieDomain;
		
		// The dialog is null on first creation. initHandler dismisses it and sets it back to null.
		if(progressDialog == null){
			progressDialog = MyProgressDialog.createDialog(this);  
			progressDialog.setMessage("");
			progressDialog.show(); 
		}
		
	    // Network calls and bitmap decoding run off the main thread. The thread ends by posting to
	    // initHandler so view changes happen on the thread that created the handler. toInitImage
	    // catches its own exceptions, so the message is still sent after a failure there; only an
	    // interrupted sleep skips it.
	    new Thread(){
	    	public void run() {
	    		try {
	    			Thread.sleep(1000);
	    			toInitImage(accessToken);
					initHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} 
	    	}
	    }.start();
	}

	private boolean isMainTab;
	private void initView(){
		this.isMainTab = this.getIntent().getBooleanExtra("isMainTab", false);
		String headerType = args("headerType", "default");
		
		header = new Header(this, headerType);
		header.setTitle(this.getResources().getString(R.string.shop_logo_and_shop_bar));
		
		shopLogo = (ImageView)findViewById(R.id.shop_logo_add);
		progressWrap = (FrameLayout)findViewById(R.id.logo_progress_wrap);
		broadcastingOne = (ImageView)findViewById(R.id.broadcastingOne);
		broadcastingTwo = (ImageView)findViewById(R.id.broadcastingTwo);
		broadcastingThree = (ImageView)findViewById(R.id.broadcastingThree);
		broadcastingFour = (ImageView)findViewById(R.id.broadcastingFour);
		broadcastingFive = (ImageView)findViewById(R.id.broadcastingFive);
		broadcastingSix = (ImageView)findViewById(R.id.broadcastingSix);
		
		// Explicit positions make the list index equal the slot number, so every later
		// imageArray.get(n) addresses slot n.
		imageArray.add(0, shopLogo);
		imageArray.add(1, broadcastingOne);
		imageArray.add(2, broadcastingTwo);
		imageArray.add(3, broadcastingThree);
		imageArray.add(4, broadcastingFour);
		imageArray.add(5, broadcastingFive);
		imageArray.add(6, broadcastingSix);
		
		frameLayoutOne = (FrameLayout)findViewById(R.id.frameLayout_wrapOne);
		frameLayoutTwo = (FrameLayout)findViewById(R.id.frameLayout_wrapTwo);
		frameLayoutThree = (FrameLayout)findViewById(R.id.frameLayout_wrapThree);
		frameLayoutFour = (FrameLayout)findViewById(R.id.frameLayout_wrapFour);
		frameLayoutFive = (FrameLayout)findViewById(R.id.frameLayout_wrapFive);
		frameLayoutSix = (FrameLayout)findViewById(R.id.frameLayout_wrapSix);
		// frameArray index 0 is the logo's progressWrap, so frameArray.get(n) and
		// imageArray.get(n) always refer to the same slot.
		frameArray.add(0, progressWrap);
		frameArray.add(1, frameLayoutOne);
		frameArray.add(2, frameLayoutTwo);
		frameArray.add(3, frameLayoutThree);
		frameArray.add(4, frameLayoutFour);
		frameArray.add(5, frameLayoutFive);
		frameArray.add(6, frameLayoutSix);
		
		progress_wrap_layout = (LinearLayout)findViewById(R.id.progress_wrap_layout);
		// The logo slot is fixed at 0. The other six share one listener class that works out its
		// slot from the tapped view.
		shopLogo.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				imageNo = 0;
				UiJump.SelectImgGo(ShopPicActivity.this, "0", TO_SELECT_PHOTO);
			}
		});
		broadcastingOne.setOnClickListener(new BroadcastIngOnClickListener());
		broadcastingTwo.setOnClickListener(new BroadcastIngOnClickListener());		
		broadcastingThree.setOnClickListener(new BroadcastIngOnClickListener());
		broadcastingFour.setOnClickListener(new BroadcastIngOnClickListener());
		broadcastingFive.setOnClickListener(new BroadcastIngOnClickListener());
		broadcastingSix.setOnClickListener(new BroadcastIngOnClickListener());
	}
	
	/**
	 * Runs on the background thread. Only a result of 1 sets initState and returns true. Any other
	 * result, or any exception, returns false with initState left false. For the listed result
	 * codes initErrorMsg is replaced by a matching message; any other code keeps the default.
	 */
	private boolean toInitImage(String token){
		try {
			boolean success = true;
	    	JSONObject jsonObj = initQuery(token);
	    	int result = jsonObj.getInt("result");
			if (result == 1) {
				String uri = jsonObj.getString("entityshoplogo");
				// An empty logo URL leaves logoImageBitmap null, so initHandler keeps the
				// placeholder.
				if(!uri.equals("")){
					logoImageBitmap = BitmapFactory.decodeStream(Tool.getImageStream(uri));
				}

				// The server may send an empty string in place of an array. get compares the raw
				// value, so an array goes on to the loop and "" skips it.
				if(!jsonObj.get("entityshopimg").equals("")){
					JSONArray jsonArray = jsonObj.getJSONArray("entityshopimg");
					int len = jsonArray.length();
					for(int i = 0; i < len; i++){
						String imageUrl = jsonArray.getString(i);
						// Empty URLs store null so that bitmapArray index i still lines up with
						// slot i + 1. For example, ["a", "", "c"] gives [bitmapA, null, bitmapC],
						// which fills slots 1 and 3 and leaves slot 2 empty.
						if(!imageUrl.equals("")){
							bitmapArray.add(i, BitmapFactory.decodeStream(Tool.getImageStream(imageUrl)));
						}else{
							bitmapArray.add(i, null);
						}
					}
				}
				
				initState = true;
				return success;
			}else{
				initState = false;
				switch (result) {
				case 3:
					initErrorMsg = "无法连接到服务器，请检查你的网络或稍后再试";
					break;
				case 4:
					initErrorMsg = "接收数据超时，请检查你的网络或稍后再试";
					break;
				case 2:
					initErrorMsg = "网络连接不可用，请稍后重试";
					break;
				case ErrorCode.EXPIRED_TOKEN:
					initErrorMsg = "登录已经失效";
					break;
				case 10601:
					initErrorMsg = "用户不存在";
					break;
				case 10602:
					initErrorMsg = "该用户未开通实体店铺";
					break;
				case 10018:
					initErrorMsg = "系统异常";
					break;
				case 10600:
					initErrorMsg = "登录已经失效";
					break;
				default:
					break;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null when token is null; toInitImage's getInt then throws, and the exception is
	 * caught there. get() blocks the calling background thread until the request finishes. If the
	 * request fails, response stays null and is handed to the parser, and toInitImage catches
	 * whatever is thrown.
	 */
	private JSONObject initQuery(String token) throws JSONException{
		if(token == null){
    		return null;
    	}
		
		AsyncHttpGet asyncHttpGet = new AsyncHttpGet();
		String path = ConfigProvider.getConfigUrl("tgentityshopimg");
		path = path + "?token=" + token;
		
		String response = null;
		try {
			response = asyncHttpGet.execute(path).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		JSONObject jsonObj = new JSONObject(response);
		return jsonObj;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful picker result is handled. The "no" extra is forwarded in the message
		// bundle as the slot number for this upload.
		if (resultCode == RESULT_OK && requestCode == TO_SELECT_PHOTO) {
			picPath = intent.getStringExtra("photo_path");

			if (picPath != null) {
				// Handing off through picResultHandler starts the upload from the handler's
				// message loop rather than inside onActivityResult.
				Message msg = new Message();
				msg.what = TO_UPLOAD_FILE;
				Bundle data = new Bundle();
				String no = intent.getStringExtra("no");
				data.putString("no", no);
				msg.setData(data);
				picResultHandler.sendMessage(msg);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private void toUploadFile(String no) {
		String fileKey = "input_file";
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("no", no);
		// fileKey names the form field that carries the file, and the "no" parameter tells the
		// server which slot the picture belongs to.
		uploadUtil.uploadFile(picPath, fileKey, requestURL, params, cookie);
	}
	@Override
	public void onUploadDone(String no, int responseCode, String message) {
		// Each UploadUtil callback packs its values into a Message so that picResultHandler
		// applies them on the thread that created it. Message.obtain reuses pooled messages.
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		Bundle data = new Bundle();
		data.putString("no", no);
		msg.setData(data);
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
		// fileSize arrives in arg1 and becomes mFileSize, the divisor for later progress messages,
		// so this callback must come before onUploadProcess.
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		picResultHandler.sendMessage(msg);
		
	}
	
	/**
	 * One switch over Message.what covers the whole upload: starting it, showing the progress
	 * views, updating the percentage and showing the result.
	 */
	private Handler picResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TO_UPLOAD_FILE :
				String no = msg.getData().getString("no");
				toUploadFile(no);
				break;
			case UPLOAD_INIT_PROCESS :
				switch (imageNo) {
				case 0:
					progressWrap.setVisibility(View.VISIBLE);
					break;
				default:
					progress_wrap_layout.setVisibility(View.VISIBLE);
					FrameLayout itemFrameLayout = frameArray.get(imageNo);
					itemFrameLayout.setVisibility(View.VISIBLE);
					
					// The delete listener is attached when the upload starts, but the icon only
					// becomes visible after a successful upload.
					ImageView deleteIcon = (ImageView)itemFrameLayout.getChildAt(2);
					deleteIcon.setOnClickListener(new DeleteImageOnClickListener(imageNo));
					break;
				}
				mFileSize = msg.arg1;
				break;
			case UPLOAD_IN_PROCESS :
				// Float division keeps the fraction; integer division would show 0% until the file
				// finished. For example, 512 of 2048 bytes gives 0.25 × 100 = 25%. If mFileSize is
				// still 0, the float result is Infinity and the cast gives Integer.MAX_VALUE
				// instead of throwing.
				int progress = (int) (((float) msg.arg1) / mFileSize * 100);
				switch (imageNo) {
				case 0:
					TextView txt = (TextView) progressWrap.findViewById(R.id.text_progress);
					txt.setText(progress + "%");
					break;
				default:
					FrameLayout itemFrameLayout = frameArray.get(imageNo);
					TextView textView = (TextView)itemFrameLayout.getChildAt(1);
					textView.setText(progress + "%");
					break;
				}
				break;
			case UPLOAD_FILE_DONE :
				// A non-success code shows the message text as a toast. A success code whose
				// array's first element is not "success" changes nothing on screen.
				if (msg.arg1 == UploadUtil.UPLOAD_SUCCESS_CODE) {
					try {
						JSONArray jsonArray = new JSONArray(msg.obj.toString());
						String responseJson = jsonArray.getString(0);
						if (responseJson.equals("success")) {
							int dpValue = 100;
							// The thumbnail is decoded from the local file, with 100dp converted
							// to device pixels used for both requested dimensions.
							Bitmap bitmap = Tool.getBitmapFromFile(picPath, Tool.dp2px(
									ShopPicActivity.this, dpValue), Tool.dp2px(
											ShopPicActivity.this, dpValue));
							// The slot comes from the "no" that returned with the upload, not from
							// imageNo, which a later tap may have changed.
							int slot = Integer.parseInt(msg.getData().getString("no"));
							
							switch (slot) {
							case 0:
								shopLogo.setImageBitmap(bitmap);
								progressWrap.getChildAt(0).setVisibility(View.INVISIBLE);
								progressWrap.getChildAt(1).setVisibility(View.INVISIBLE);
								break;
							default:
								ImageView itemImageView = imageArray.get(slot);
								itemImageView.setImageBitmap(bitmap);
								// A filled slot stops opening the picker. onDeleted later sets a
								// click listener again, which in Android makes the view clickable
								// once more.
								itemImageView.setClickable(false);
								
								FrameLayout itemFrameLayout = frameArray.get(slot);
								itemFrameLayout.getChildAt(0).setVisibility(View.INVISIBLE);	//隐藏进度条
								itemFrameLayout.getChildAt(1).setVisibility(View.INVISIBLE);	//隐藏百分比文字
								
								ImageView deleteIcon = (ImageView)itemFrameLayout.getChildAt(2);
								deleteIcon.setVisibility(View.VISIBLE);  //显示删除图标
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Tool.showToast(ShopPicActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
			}
		}
	};
	
	// 初始化完成后关闭dialog并显示已有的图片
	private Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissing and clearing the dialog lets the null check in onCreate create a fresh
			// one next time.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// On failure only a toast with initErrorMsg is shown, and every slot keeps its
			// placeholder.
			if (initState) {
				progress_wrap_layout.setVisibility(View.VISIBLE);
				int len = bitmapArray.size();
				// Slot i + 1 receives bitmapArray entry i. Null entries are skipped, so those
				// slots keep their placeholder and stay tappable.
				for (int i = 0; i < len; i++) {
					Bitmap bitmap = bitmapArray.get(i);
					if (bitmap != null) {
						ImageView itemImageView = imageArray.get(i + 1);
						itemImageView.setImageBitmap(bitmap);
						itemImageView.setClickable(false);
						
						FrameLayout itemFrameLayout = frameArray.get(i + 1);
						itemFrameLayout.setVisibility(View.VISIBLE);
						itemFrameLayout.getChildAt(0).setVisibility(View.INVISIBLE);
						itemFrameLayout.getChildAt(1).setVisibility(View.INVISIBLE);
						
						ImageView deleteIcon = (ImageView)itemFrameLayout.getChildAt(2);
						// Each delete listener carries its slot number, which is also the index
						// the server is asked to delete.
						deleteIcon.setOnClickListener(new DeleteImageOnClickListener(i + 1));
					}
				}
				if (logoImageBitmap != null) {
					shopLogo.setImageBitmap(logoImageBitmap);
				}
				return;
			}
			Tool.showToast(ShopPicActivity.this, initErrorMsg, Toast.LENGTH_SHORT);
		}
	};
	
    /**
     * Each instance is bound to one slot number at construction. That number is both the index
     * sent to the server and the view position reset on success.
     */
    private class DeleteImageOnClickListener implements View.OnClickListener{
    	private int index;
    	public DeleteImageOnClickListener(int index){
    		this.index = index;
    	}
		@Override
		public void onClick(View v) {
			deleteImage(index, this);
		}

		// deleteImage 在后台发出删除请求，应答回到UI线程后由这里处理
		void onDeleted(String response) {
			try {
				JSONObject jsonObj = new JSONObject(response);
		    	int result = jsonObj.getInt("result");
				if (result == 1) {
					// Slot 0 gets a fresh picker listener. Other slots get a new
					// BroadcastIngOnClickListener, which works out its slot from the tapped view.
					switch (index) {
					case 0:
						shopLogo.setImageResource(R.drawable.image_add);
						shopLogo.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								imageNo = 0;
								UiJump.SelectImgGo(ShopPicActivity.this, "0", TO_SELECT_PHOTO);
							}
						});
						break;
					default:
						ImageView itemImageView = imageArray.get(index);
						itemImageView.setImageResource(R.drawable.image_add);
						itemImageView.setOnClickListener(new BroadcastIngOnClickListener());
						
						FrameLayout itemFrameLayout = frameArray.get(index);
						ImageView deleteIcon = (ImageView)itemFrameLayout.getChildAt(2);
						deleteIcon.setVisibility(View.INVISIBLE);
						break;
					}
				}else{
					// Default message, replaced only for result codes 2, 3 and 4.
					errorMsg = "删除图片失败";
					switch (result) {
					case 3:
						errorMsg = "无法连接到服务器，请检查你的网络或稍后再试";
						break;
					case 4:
						errorMsg = "接收数据超时，请检查你的网络或稍后再试";
						break;
					case 2:
						errorMsg = "网络连接不可用，请稍后重试";
						break;
					default:
						break;
					}
					
					Tool.showToast(ShopPicActivity.this, errorMsg, Toast.LENGTH_SHORT);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    private class BroadcastIngOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// indexOf returns the view's position in imageArray, so broadcastingOne gives 1. That
			// number is also passed to the picker as the slot string.
			imageNo = imageArray.indexOf(v);
			UiJump.SelectImgGo(ShopPicActivity.this, String.valueOf(imageNo), TO_SELECT_PHOTO);
		}
    }

	// 请求服务器删除指定序号的图片，不等待应答；应答交给 listener.onDeleted
	private void deleteImage(int index, final DeleteImageOnClickListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The slot number is sent as the "index" form parameter.
		params.put("index", String.valueOf(index));

		AsyncHttpRequest httpRequest = new AsyncHttpRequest(params) {
			@Override
			protected void onPostExecute(String response) {
				listener.onDeleted(response);
			}
		};
		httpRequest.setHttpRequestMethod("post");
		// The token goes as a cookie scoped to the main domain and the root path, the same token
		// used in the upload cookie.
		httpRequest.setCookie("token", accessToken);
		httpRequest.setCookieDomain(ConfigProvider.getConfigUrl("maindomain"));
		httpRequest.setCookiePath("/");
		String path = ConfigProvider.getConfigUrl("storeimgdel");

		httpRequest.execute(path);
	}
}
