/*
 * Static helpers for toasts, Base64 and URL decoding, query parsing, network checks,
 * SharedPreferences access, HTTP image streams and bitmap sizing. Helpers that take no Context
 * reach the application through MyApplication.getInstance, so they work only after
 * MyApplication.onCreate has run.
 */
package com.quadebex.glhtmobile.kit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.Toast;

import com.quadebex.glhtmobile.custom.MyApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * 常用工具方法
 */
public class Tool {

	public static void showToast(Activity activity, String msg, int duration) {
		Toast.makeText(activity, msg, duration).show();
	}

	/**
	 * UTF-8 字节的 Base64 编码（登录接口使用）
	 */
	public static String encryptBase64(String str) {
		// NO_WRAP keeps the output on one line with no trailing newline.
		return Base64.encodeToString(str.getBytes(Charset.forName("UTF-8")),
				Base64.NO_WRAP);
	}

	/**
	 * URL 解码（UTF-8）；无法解码时原样返回
	 */
	public static String decodeString(String str) {
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {
			// A malformed escape such as "%zz" throws IllegalArgumentException, which lands here.
			return str;
		}
	}

	/**
	 * 取 "?" 后的参数，值保持编码状态
	 */
	public static Map<String, String> urlStringToMap(String url) {
		Map<String, String> map = new HashMap<String, String>();
		int index = url.indexOf("?");
		if (index == -1) {
			return map;
		}
		// For "p?a=1&b&=c&d=x=y" the map gets a="1", b="", ""="c" and d="x=y": the limit of 2
		// keeps later equals signs in the value, and only an empty bare name is skipped.
		String[] params = url.substring(index + 1).split("[&]");
		for (String param : params) {
			String[] keyValue = param.split("[=]", 2);
			if (keyValue.length > 1) {
				// A repeated key keeps its last value.
				map.put(keyValue[0], keyValue[1]);
			} else if (!keyValue[0].equals("")) {
				map.put(keyValue[0], "");
			}
		}
		return map;
	}

	public static boolean isEmptyString(String str) {
		// Text made only of whitespace counts as empty.
		return str == null || str.trim().equals("");
	}

	public static boolean isWiFi() {
		ConnectivityManager cm = (ConnectivityManager) MyApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 第一个非回环的 IPv4 地址，没有时返回 ""
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			// Interfaces and addresses are walked in the order the system lists them, so with
			// several IPv4 addresses the first one found is returned.
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement()
						.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress()
							&& address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 按值的类型保存到名为 spName 的 SharedPreferences
	 */
	public static void saveData(String key, Object data, String spName) {
		SharedPreferences.Editor editor = MyApplication.getInstance()
				.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
		// Only Boolean keeps its type; numbers and other objects are stored as their
		// String.valueOf text, and null is stored as "null".
		if (data instanceof Boolean) {
			editor.putBoolean(key, (Boolean) data);
		} else {
			editor.putString(key, String.valueOf(data));
		}
		// commit writes to storage on the calling thread before returning.
		editor.commit();
	}

	/**
	 * 按默认值的类型读取
	 */
	public static Object getData(String key, Object defValue, String spName) {
		SharedPreferences sp = MyApplication.getInstance()
				.getSharedPreferences(spName, Context.MODE_PRIVATE);
		if (defValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defValue);
		}
		// Any default that is not a Boolean is cast to String, so it must be a String or null, and
		// values saved by saveData always come back as text, numbers included.
		return sp.getString(key, (String) defValue);
	}

	/**
	 * 把登录的账号存为 "accountnumber"（网页 cookie 中的账号列表，逗号分隔），本次账号排在最前
	 */
	public static void saveUsernameData(SharedPreferences sp, String username,
			String cookieUsername) {
		// Username "b" with cookie "a,b,,c" gives "b,a,c": the current name leads, blanks and
		// repeats of it are dropped, and the other names keep their order.
		String accounts = username;
		for (String name : cookieUsername.split(",")) {
			if (!name.equals("") && !name.equals(username)) {
				accounts += "," + name;
			}
		}
		sp.edit().putString("accountnumber", accounts).commit();
	}

	/**
	 * 打开网络图片的输入流，应答不是 200 时返回 null
	 */
	public static InputStream getImageStream(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path)
				.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// The connection stays open while the caller reads, so the caller is responsible for
		// closing the returned stream.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return conn.getInputStream();
		}
		return null;
	}

	/**
	 * 读取图片文件，缩小到 width x height 以内（保持比例）
	 */
	public static Bitmap getBitmapFromFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass reads only the dimensions, without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while the halved size still covers the target in both directions; a
		// 1000x800 image with a 100x100 target gets sample 8 and decodes at 125x100.
		while (options.outWidth / (sample * 2) >= width
				&& options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// Null when the file is missing or is not a decodable image.
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min((float) width / bitmap.getWidth(),
				(float) height / bitmap.getHeight());
		// Continuing the example, scale = min(100/125, 100/100) = 0.8 gives 100x80; an image
		// already inside the box is returned as it is and never enlarged.
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap,
				Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}

	public static int dp2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel for positive values: 20 dp at density 1.5 is 30
		// px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * #RRGGBB 或 #AARRGGBB
	 */
	public static boolean isColorValue(String color) {
		// matches requires the whole string to fit, so "#FFF" and "FFFFFF" are both rejected.
		return color.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
	}
}
