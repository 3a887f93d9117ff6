/*
 * Adds a square-crop step to picture selection. The URI chosen by the parent is sent to an
 * activity that answers the crop action, with a 1:1 aspect ratio and JPEG output written to a new
 * media entry. When that crop succeeds, the new entry goes through the parent's copy-and-return
 * path.
 */
package com.quadebex.glhtmobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 选择图片并裁剪成正方形后返回（返回内容同 SelectPicActivity）
 */
public class CropPicActivity extends SelectPicActivity {
	private static final int CROP_PHOTO = 3;
	private Uri cropUri; // 裁剪结果的位置

	@Override
	protected void onPicked(Uri uri) {
		cropUri = newImageUri();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, CROP_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CROP_PHOTO) {
			if (resultCode == RESULT_OK) {
				// Passes the cropped entry, not the original picture, to the parent, so the cached
				// file holds the square result.
				super.onPicked(cropUri);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
