/*
 * Device details for a log entry, saved to and read from a file in AppConstants.OTHER_LOG_DIR with
 * Java object serialization. save writes the whole object, including its file name, so an instance
 * returned by load can later remove its own file through delete. Each of the three file methods
 * skips the file when external storage is not mounted, and neither save nor load reports a failure
 * to its caller.
 */
package com.quadebex.glhtmobile.custom;

import android.os.Environment;

import com.quadebex.glhtmobile.kit.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * 手机信息日志（与 CrashLogBean 一样保存在 OTHER_LOG_DIR 中）
 */
public class MobileLogBean implements Serializable {
	private String imei; // 手机IMEI号
	private String iccid; // SIM卡ICCID
	private String mac; // 网卡MAC地址
	private String edition; // 软件版本
	private int theirApp; // 所属应用
	private String mobileType; // 手机型号
	private String resolution; // 手机分辨率
	private int systemType; // 手机系统类型
	private String systemEdition; // 手机系统版本
	private String network; // 联网方式
	private String operators; // 运营商
	private int country; // 国家码
	private int province; // 省码
	private int city; // 市码
	private double lng; // 经度
	private double lat; // 纬度
	private String ip; // IP地址

	/**
	 * Not changed by save, load or delete; only the setter changes it, and it is serialized with
	 * the other fields.
	 */
	private boolean isSaved;

	/**
	 * save sets this before writing, so the stored copy carries the name and a loaded bean can
	 * pass it to delete.
	 */
	private String fileName;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getIccid() {
		return iccid;
	}

	public void setIccid(String iccid) {
		this.iccid = iccid;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public int getTheirApp() {
		return theirApp;
	}

	public void setTheirApp(int theirApp) {
		this.theirApp = theirApp;
	}

	public String getMobileType() {
		return mobileType;
	}

	public void setMobileType(String mobileType) {
		this.mobileType = mobileType;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public int getSystemType() {
		return systemType;
	}

	public void setSystemType(int systemType) {
		this.systemType = systemType;
	}

	public String getSystemEdition() {
		return systemEdition;
	}

	public void setSystemEdition(String systemEdition) {
		this.systemEdition = systemEdition;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getOperators() {
		return operators;
	}

	public void setOperators(String operators) {
		this.operators = operators;
	}

	public int getCountry() {
		return country;
	}

	public void setCountry(int country) {
		this.country = country;
	}

	public int getProvince() {
		return province;
	}

	public void setProvince(int province) {
		this.province = province;
	}

	public int getCity() {
		return city;
	}

	public void setCity(int city) {
		this.city = city;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isSaved() {
		return isSaved;
	}

	public void setSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}

	public void save(String fileName) {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File saveDir = new File(AppConstants.OTHER_LOG_DIR);
				if (!saveDir.exists()) {
					// mkdirs also creates missing parent directories; its result is not checked,
					// so a failure shows up as the exception from opening the stream below.
					saveDir.mkdirs();
				}
				this.fileName = fileName;
				FileOutputStream outStream = new FileOutputStream(new File(saveDir, fileName));
				try {
					// Closing the object stream flushes it; if writeObject throws, the finally
					// block still closes the file stream.
					ObjectOutputStream os = new ObjectOutputStream(outStream);
					os.writeObject(this);
					os.close();
				} finally {
					outStream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取失败时返回空的 MobileLogBean
	 */
	public static MobileLogBean load(String fileName) {
		// The default result has null strings, zero numbers and false flags, so callers never
		// receive null.
		MobileLogBean mobileLogBean = new MobileLogBean();
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// The path is built by string concatenation, so it reaches the file that save
				// wrote only when OTHER_LOG_DIR ends with a path separator.
				File file = new File(AppConstants.OTHER_LOG_DIR + fileName);
				if (file.exists()) {
					FileInputStream inputStream = new FileInputStream(file);
					try {
						// A file that names any class outside the allowed pair fails with
						// InvalidClassException; it is caught below, and the default bean is
						// returned.
						ObjectInputStream is = new ObjectInputStream(inputStream) {
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc)
									throws IOException, ClassNotFoundException {
								// 只允许 MobileLogBean 与 String
								if (!MobileLogBean.class.getName().equals(desc.getName())
										&& !String.class.getName().equals(desc.getName())) {
									throw new InvalidClassException(desc.getName(),
											"Unexpected class in mobile log");
								}
								return super.resolveClass(desc);
							}
						};
						mobileLogBean = (MobileLogBean) is.readObject();
						is.close();
					} finally {
						// Runs even when readObject throws, so the file handle is released on
						// every path.
						inputStream.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return mobileLogBean;
	}

	public void delete() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Uses the name from the last save, or the name restored by load; if neither ran,
			// fileName is null and the path ends in the text "null".
			File file = new File(AppConstants.OTHER_LOG_DIR + fileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}
}
