/*
 * Keeps a row of 60 dp thumbnails at the front of a LinearLayout, each paired with a name; tapping
 * a thumbnail removes it. After every add or remove, the listener gets the count and the names
 * joined by commas. The view list, the name list and the leading children of the layout must stay
 * in the same order, index for index.
 */
package com.quadebex.glhtmobile.kit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quadebex.glhtmobile.unit.MyImageView;

import java.util.ArrayList;

/**
 * 商品图片缩略图管理：缩略图排在添加按钮前面，点击缩略图即删除
 */
public class MyImageViewManager {
	private Activity activity;
	private LinearLayout layout;
	private OnChangeListner listener;
	private ArrayList<MyImageView> imageViews = new ArrayList<MyImageView>();
	/**
	 * names.get(i) belongs to imageViews.get(i); both lists follow the order of the thumbnails in
	 * the layout.
	 */
	private ArrayList<String> names = new ArrayList<String>();

	public interface OnChangeListner {
		void onChage(int size, String result);
	}

	public MyImageViewManager(Activity activity, LinearLayout layout,
			OnChangeListner listener) {
		this.activity = activity;
		this.layout = layout;
		this.listener = listener;
	}

	public void append(String picPath, String name) {
		int size = Tool.dp2px(activity, 60);
		// Decodes the file already scaled to fit 60 by 60 dp; a file that cannot be decoded gives
		// a null bitmap, and a blank thumbnail is still added.
		append(Tool.getBitmapFromFile(picPath, size, size), name);
	}

	public void append(Bitmap bitmap, String name) {
		final MyImageView imageView = new MyImageView(activity);
		int size = Tool.dp2px(activity, 60);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.rightMargin = Tool.dp2px(activity, 5);
		imageView.setLayoutParams(lp);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remove(imageView);
			}
		});
		// 布局中添加按钮前面只放缩略图
		layout.addView(imageView, imageViews.size());
		// imageViews.size() at insertion was the number of thumbnails already shown, so the new
		// view went after them and ahead of the layout's other children; growing the lists only
		// after addView keeps that index right.
		imageViews.add(imageView);
		names.add(name);
		listener.onChage(names.size(), TextUtils.join(",", names));
	}

	private void remove(MyImageView imageView) {
		// The tapped view's index in imageViews is also the index of its name, so both lists
		// shrink at the same position.
		int index = imageViews.indexOf(imageView);
		layout.removeView(imageView);
		imageViews.remove(index);
		names.remove(index);
		listener.onChage(names.size(), TextUtils.join(",", names));
	}
}
