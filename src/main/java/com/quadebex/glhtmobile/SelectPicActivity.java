/*
 * Lets the user take a photo or pick one from the gallery, copies the chosen image into the app
 * cache directory, and returns the file path. Both routes end in onPicked, which a subclass can
 * override to add a step before calling the base version. Request codes 1 and 2 are used here, so
 * a subclass that handles its own results must use other codes, as the crop subclass does with 3.
 */
package com.quadebex.glhtmobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.quadebex.glhtmobile.kit.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择图片：拍照或从相册选取，选好后以 RESULT_OK 返回，附 "photo_path"（图片文件路径）与 "no"（原样带回）
 */
public class SelectPicActivity extends Activity implements View.OnClickListener {
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	/**
	 * Set when the camera is launched and read when its result arrives; the camera writes the
	 * image to this location, so the result intent is not needed.
	 */
	private Uri photoUri; // 拍照保存的位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pic);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			photoUri = newImageUri();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, TAKE_PHOTO);
			break;
		case R.id.btn_pick_photo:
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results return here without closing the screen, so the user can
		// choose again.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == TAKE_PHOTO) {
			onPicked(photoUri);
		} else if (requestCode == PICK_PHOTO) {
			// A gallery pick carries the image location in the data of the result intent.
			onPicked(data.getData());
		}
	}

	/**
	 * 在相册中新建一张图片的位置，供相机（或裁剪）写入
	 */
	protected Uri newImageUri() {
		// Only the MIME type is supplied; the media store assigns the rest of the new entry.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		return getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * 图片已选好：复制成本地文件（供上传读取），带回路径与 "no"
	 */
	protected void onPicked(Uri uri) {
		// The millisecond timestamp in the name keeps files from successive picks apart.
		File file = new File(getCacheDir(), "pic" + System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			// If reading or writing fails, the user sees a toast and the screen stays open with no
			// result set.
			e.printStackTrace();
			Tool.showToast(this, "读取图片失败", Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("photo_path", file.getAbsolutePath());
		// Echoes the caller's "no" extra unchanged; it is null if the caller sent none.
		intent.putExtra("no", getIntent().getStringExtra("no"));
		setResult(RESULT_OK, intent);
		finish();
	}
}
