/*
 * Turns camera preview frames into a scanned URL returned to the caller. The camera is opened in
 * onResume and released in onPause. Preview starts only when both the camera and the surface
 * exist, so whichever of onResume and surfaceCreated comes second calls startPreview.
 */
package com.quadebex.glhtmobile.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quadebex.glhtmobile.R;
import com.quadebex.glhtmobile.custom.QcodeTask;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.Tool;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * 扫一扫：识别相机预览中的二维码。白名单内域名的 http(s) 网址直接返回；
 * 其他内容作为二维码编号向服务器查询，查到网址则返回，否则提示查询结果。
 * 返回：RESULT_OK，"result" = 网址
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	/** 配置中二维码白名单（逗号分隔）的键：qrcodeswhitelist 下最后一个子元素名 */
	private static final String WHITELIST_KEY = "host";
	Camera camera;
	private Camera.Size previewSize;
	private SurfaceHolder surfaceHolder;
	/**
	 * Kept by the surface callbacks so that onResume can start the preview at once when the
	 * surface has survived a pause.
	 */
	private boolean hasSurface = false;
	private QRCodeReader reader = new QRCodeReader();
	private String lastText; // 上一次识别出的内容，同一码不重复处理

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// Read once per camera open; onPreviewFrame uses it to lay out each frame's bytes, and the
		// crop covers the whole frame.
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.setDisplayOrientation(90);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * 每帧预览（NV21）取亮度识别二维码
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				previewSize.width, previewSize.height, 0, 0,
				previewSize.width, previewSize.height, false);
		String text;
		try {
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return;
		} finally {
			// Done in finally so the shared reader starts clean for the next frame, whether or not
			// this frame decoded.
			reader.reset();
		}
		// lastText changes only on a new text, so a code held in view is handled once. Scanning A
		// and then A again does nothing, while A, B, A handles A twice.
		if (text.equals(lastText)) {
			return;
		}
		lastText = text;
		Uri uri = Uri.parse(text);
		if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
				&& inWhitelist(uri.getHost())) {
			returnResult(text);
			return;
		}
		// 其他内容当作二维码编号，向服务器查询
		String[] results = null;
		try {
			// get() waits for the lookup on the thread that delivers preview frames, so no further
			// frames are decoded until it returns.
			results = new QcodeTask(false, this, text).executeOnExecutor(
					MyAsyncTask.THREAD_POOL_EXECUTOR).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// Element 0 equal to "1" means a URL was found and is in element 1; otherwise element 1
		// holds the message for the toast.
		if (results != null && results[0].equals("1")) {
			returnResult(results[1]);
		} else {
			Tool.showToast(this, results == null ? "二维码查询失败" : results[1],
					Toast.LENGTH_SHORT);
		}
	}

	private boolean inWhitelist(String host) {
		// Each comma-separated entry is trimmed and compared without case, so the list "a, B"
		// matches host "b"; a null host matches no entry.
		for (String white : ConfigProvider.getConfigUrl(WHITELIST_KEY).split(",")) {
			if (white.trim().equalsIgnoreCase(host)) {
				return true;
			}
		}
		return false;
	}

	private void returnResult(String url) {
		Intent intent = new Intent();
		intent.putExtra("result", url);
		setResult(RESULT_OK, intent);
		finish();
	}
}
