/*
 * Crash report that is sent to the server and, when it has to be kept, Java-serialized to a file
 * in the other log directory. CrashLogDao.write marks the bean saved and calls save with a
 * generated name. AppLogService later calls load by file name, and CrashLogTask calls delete once
 * an upload succeeds. All three file operations do nothing unless external storage is mounted, and
 * each builds its path by appending the file name to OTHER_LOG_DIR.
 */
package com.quadebex.glhtmobile.custom;

import android.os.Environment;

import com.quadebex.glhtmobile.kit.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * 手机崩溃日志
 * 
 */
public class CrashLogBean implements Serializable {

	/**
	 * 手机IMEI号
	 */
	private String imei;
	/**
	 * SIM卡ICCID
	 */
	private String iccid; // SIM卡ICCID
	/**
	 * 网卡MAC地址
	 */
	private String mac;
	/**
	 * 异常信息
	 */
	private String errorText; // 异常信息
	/**
	 * 应用类型
	 */
	private int appType;

	/**
	 * True for a bean written to disk through CrashLogDao.write. Because the flag is serialized, a
	 * bean read back by load also reports true.
	 */
	private boolean isSaved;

	/**
	 * Name of the backing file inside OTHER_LOG_DIR; it is null until save runs.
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

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	/**
	 * Failures are only printed, so the caller cannot tell whether the file was written. On
	 * unmounted storage nothing is written and fileName stays unset.
	 */
	public void save(String fileName) {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File saveDir = new File(AppConstants.OTHER_LOG_DIR);
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}
				// remember the file name so delete() can find it later
				this.fileName = fileName;
				File saveFile = new File(saveDir, fileName);
				FileOutputStream outStream = new FileOutputStream(saveFile);
				try {
					ObjectOutputStream os = new ObjectOutputStream(outStream);
					// Writes the whole object, including fileName and isSaved set earlier, so a
					// copy returned by load can still delete its own file.
					os.writeObject(this);
					os.close();
				} finally {
					outStream.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Never returns null. A missing file, unmounted storage or a read error yields a new empty
	 * bean with isSaved false.
	 */
	public static CrashLogBean load(String fileName) {
		CrashLogBean crashLogBean = new CrashLogBean();
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File saveDir = new File(AppConstants.OTHER_LOG_DIR);
				if (saveDir.exists()) {
					File file = new File(AppConstants.OTHER_LOG_DIR + fileName);
					if (file.exists()) {
						FileInputStream inputStream = new FileInputStream(file);
						try {
							// Deserialization accepts only CrashLogBean and String. Any other
							// class named in the stream makes readObject throw
							// InvalidClassException, which the IOException handler below catches.
							ObjectInputStream is = new ObjectInputStream(inputStream) {
								@Override
								protected Class<?> resolveClass(ObjectStreamClass desc)
										throws IOException, ClassNotFoundException {
									if (!CrashLogBean.class.getName().equals(desc.getName())
											&& !String.class.getName().equals(desc.getName())) {
										throw new InvalidClassException(desc.getName(),
												"Unexpected class in crash log");
									}
									return super.resolveClass(desc);
								}
							};
							crashLogBean = (CrashLogBean) is.readObject();
							is.close();
						} finally {
							inputStream.close();
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return crashLogBean;
	}

	public boolean isSaved() {
		return isSaved;
	}

	public void setSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}

	/**
	 * Removes the file named by fileName, as recorded by save and carried through load.
	 */
	public void delete() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File saveDir = new File(AppConstants.OTHER_LOG_DIR);
			if (saveDir.exists()) {
				File file = new File(AppConstants.OTHER_LOG_DIR + fileName);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
}
