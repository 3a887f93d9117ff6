/*
 * Adds no behaviour to ImageView; the two-argument constructor is the one that XML layout
 * inflation uses.
 */
package com.quadebex.glhtmobile.unit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片控件：商品图片的缩略图与添加按钮
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
