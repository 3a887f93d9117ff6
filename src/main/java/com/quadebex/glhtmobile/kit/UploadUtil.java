/*
 * Sends one file, plus optional text fields, as a multipart/form-data POST. Both public methods
 * check that the path exists and pass the file to post, which writes the whole body and returns
 * the connection with its output closed, so the caller can then read the status. uploadFile does
 * this on a new thread and reports progress and the result through the listener held by the single
 * shared instance, so setOnUploadProcessListener must be called first. uploadLogFile blocks the
 * calling thread and returns only a boolean.
 */
package com.quadebex.glhtmobile.kit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data 上传文件
 */
public class UploadUtil {
	private static UploadUtil uploadUtil;
	/**
	 * Created once at class load, so every request in the process uses the same random boundary in
	 * the Content-Type header and in every body delimiter.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString();
	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";

	/** 上传成功（服务器应答 200），message 为应答内容 */
	public static final int UPLOAD_SUCCESS_CODE = 1;
	/** 文件不存在 */
	public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 3;
	/** 服务器应答不是 200 */
	public static final int UPLOAD_SERVER_ERROR_CODE = 4;
	/** 请求失败 */
	public static final int UPLOAD_REQUEST_ERROR_CODE = 5;

	private OnUploadProcessListener onUploadProcessListener;

	private UploadUtil() {
	}

	public static UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(
			OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/**
	 * 在新线程中上传，结果通过 OnUploadProcessListener 回调（no 取自参数 "no"）
	 */
	public void uploadFile(String filePath, final String fileKey,
			final String requestURL, final Map<String, String> param,
			final String cookie) {
		// Read before the existence check so that every callback, including the missing-file one,
		// carries the caller's "no" value; a map without that key passes null.
		final String no = param.get("no");
		final File file = new File(filePath);
		if (!file.exists()) {
			onUploadProcessListener.onUploadDone(no,
					UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
			return;
		}
		// Connecting, writing and waiting for the status all happen on this worker thread, so the
		// listener's callbacks arrive there rather than on the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = post(file, fileKey, requestURL,
							param, cookie, onUploadProcessListener);
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						String body = readString(conn.getInputStream());
						onUploadProcessListener.onUploadDone(no,
								UPLOAD_SUCCESS_CODE, body);
					} else {
						onUploadProcessListener.onUploadDone(no,
								UPLOAD_SERVER_ERROR_CODE, "上传失败：服务器返回 " + code);
					}
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					onUploadProcessListener.onUploadDone(no,
							UPLOAD_REQUEST_ERROR_CODE, "上传失败，请检查网络");
				}
			}
		}).start();
	}

	/**
	 * 同步上传日志文件，服务器应答 200 时返回 true
	 */
	public boolean uploadLogFile(String filePath, String fileKey,
			String requestURL, Map<String, String> param, String cookie) {
		File file = new File(filePath);
		if (!file.exists()) {
			return false;
		}
		try {
			HttpURLConnection conn = post(file, fileKey, requestURL, param,
					cookie, null);
			// Only the status is read and the response body is left unread; any code other than
			// 200, even another 2xx, counts as failure.
			boolean success = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			conn.disconnect();
			return success;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes, in order, one part per param entry, the file part header, the file bytes in
	 * 1024-byte chunks, then the closing boundary. A null param, cookie or listener just skips
	 * that step. Errors surface as IOException, and the 10-second timeouts apply both here and to
	 * the caller's getResponseCode.
	 */
	private HttpURLConnection post(File file, String fileKey,
			String requestURL, Map<String, String> param, String cookie,
			OnUploadProcessListener listener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(requestURL)
				.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + BOUNDARY);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		OutputStream os = conn.getOutputStream();
		if (param != null) {
			for (Map.Entry<String, String> entry : param.entrySet()) {
				os.write((PREFIX + BOUNDARY + LINE_END
						+ "Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"" + LINE_END + LINE_END
						+ entry.getValue() + LINE_END).getBytes("UTF-8"));
			}
		}
		os.write((PREFIX + BOUNDARY + LINE_END
				+ "Content-Disposition: form-data; name=\"" + fileKey
				+ "\"; filename=\"" + file.getName() + "\"" + LINE_END
				+ "Content-Type: application/octet-stream" + LINE_END
				+ LINE_END).getBytes("UTF-8"));
		if (listener != null) {
			// The length is cast to int to match the int counter below; a 3000-byte file read in
			// full chunks reports 3000 here, then progress of 1024, 2048 and 3000.
			listener.initUpload((int) file.length());
		}
		InputStream is = new FileInputStream(file);
		byte[] buffer = new byte[1024];
		int len;
		int sent = 0;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
			sent += len;
			if (listener != null) {
				listener.onUploadProcess(sent);
			}
		}
		is.close();
		// The leading CRLF ends the file part because the file bytes carry no line ending of their
		// own; the two dashes after the boundary mark the end of the body.
		os.write((LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END)
				.getBytes("UTF-8"));
		os.close();
		return conn;
	}

	/**
	 * Reads the stream to its end into memory, closes it and decodes the bytes as UTF-8, whatever
	 * charset the response declares.
	 */
	static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		is.close();
		return new String(bos.toByteArray(), "UTF-8");
	}

	/**
	 * For uploadFile, initUpload and onUploadProcess fire on the worker thread while the body is
	 * being written, before onUploadDone.
	 */
	public interface OnUploadProcessListener {
		/**
		 * 上传结束：code 1 成功（message 为应答内容），3 文件不存在，4 服务器返回其它状态，5 请求失败
		 */
		void onUploadDone(String no, int code, String message);

		/** 已发送的字节数 */
		void onUploadProcess(int sent);

		/** 文件大小 */
		void initUpload(int size);
	}
}
