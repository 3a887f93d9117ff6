/*
 * Exposes methods to JavaScript running in a WebView: oAuth starts an OAuthTask on the shared
 * thread pool, receivePic loads bitmaps from a comma-separated URL list, and receiveResult parses
 * a JSON status. receiveResult passes that status to a Handler so that finishing the activity or
 * showing a toast happens on the Handler's thread.
 */
package com.quadebex.glhtmobile.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.quadebex.glhtmobile.custom.OAuthTask;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.Tool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LifeInterfaceWebView {
	Activity th_activity;

	public LifeInterfaceWebView(Activity activity) {
		this.th_activity = activity;

	}

	@JavascriptInterface
	public void oAuth() {// 授权登录。
		OAuthTask oauthTask = new OAuthTask();
		oauthTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
	}
	@JavascriptInterface
	public void receivePic(String picUrl) {

		// Expects a trailing separator: "a.jpg,b.jpg," loses its last character and splits into
		// two URLs; an empty string makes substring throw.
		picUrl = picUrl.substring(0,picUrl.length()-1);
		String[] urls = picUrl.split(",");
		final List<Bitmap> picThumbs = new ArrayList<Bitmap>();
		for (String url : urls) {// 取得Bitmap
			try {
				// A URL whose stream or decoding throws is logged and skipped.
				InputStream thumbStream = Tool.getImageStream(url);
				Bitmap bitmap = BitmapFactory.decodeStream(thumbStream);
				if (thumbStream != null) thumbStream.close();
				picThumbs.add(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for(final Bitmap bitmap:picThumbs){
		new Thread() {

			@Override
			public void run() {
				try {
					Message mess = Message.obtain();
					mess.obj = bitmap;
					mess.arg1=  picThumbs.indexOf(bitmap)+1;// 用于定位该图片是第几张
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		}
	}

	/**
	 * 上传商品Handler
	 */
	 private Handler saveGoodsHandlerWebView = new Handler(){
		 // Created without an explicit Looper, so it runs on the thread that built this object,
		 // while JavaScript interface calls arrive on a WebView background thread.
		 public void handleMessage(Message msg){
			 switch(msg.what){
			 case 1:
					th_activity.finish();// 操作成功
				 
				break;
			 case 2:
				 Toast.makeText(th_activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				 break;
			 }
		 }
	 };
	
	@JavascriptInterface
	public void receiveResult(String result) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(result);
			// Code 1 finishes the activity; any other code shows the "msg" field as a toast; a
			// missing field or invalid JSON is only logged.
			int code = jsonObj.getInt("code");
			switch (code) {
			case 1:
				Message msg = Message.obtain();
				msg.what = 1;
				saveGoodsHandlerWebView.sendMessage(msg);
				break;
			default:
				Message msgError = Message.obtain();
				msgError.what = 2;
				msgError.obj = jsonObj.getString("msg");
				saveGoodsHandlerWebView.sendMessage(msgError);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
