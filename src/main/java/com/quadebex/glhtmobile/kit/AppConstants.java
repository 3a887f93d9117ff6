/*
 * Holds process-wide settings as static fields: fixed names for the database, preference files,
 * config keys and log folders, mutable login and navigation flags, and device details.
 * loadFromContext fills the device fields (OS release, model, maker, app version code, IMEI, SIM
 * serial, operator name, Wi-Fi MAC and screen size) and must run before anything reads them; until
 * then they are null. getPackInfo is a separate lookup that returns the app's PackageInfo, or null
 * if the package is not found.
 */
package com.quadebex.glhtmobile.kit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.quadebex.glhtmobile.MainActivity;

import java.util.ArrayList;

public class AppConstants {
	public static boolean isHaveAc = false;//sqlite是否有acount
	public static boolean isLoginUser = false;//是否登录了用户
	public static String APP_NAME = "glhtmobile";//项目名
	public static String SHOP_POSTFIX = "商城";

	public static final String APP_ID = "YOUR_WECHAT_APP_ID"; //微信开放平台的appid
	public static String successUrlStr = "";
	public static String failUrlStr = "";
	public static String SQLITE_DB_NAME = "quadebex";
	public static String DB_TABLE_USER = "user";
	public static String APK_CONFIG_APIURL = "apiurl";//config表的各字段值
	public static String APK_CONFIG_WEBURL = "weburl";
	public static String APK_CONFIG_SPECIALURL = "specialurl";
	public static String APK_CONFIG_QRCODESWHITELIST = "qrcodeswhitelist";
	public static String APK_CONFIG_APKMESSAGE = "apkmessage";
	public static String USER_INFO = "account";//用户信息
	public static String APP_WEB_CONFIG = "config";//付费接口与首页延时以及其它一些配置
	public static String APP_INFO = "appInformation";//版本信息
	public static String COORDINATES = "coordinates";//经纬度坐标
	
	public static int LIVE_OK = 0;//网络状态
	
	public static String LOG_NAME_MOBILE = "mobile";//文件名
	public static String LOG_NAME_CRASH = "crash";
	/**
	 * Both log paths are built from APP_NAME once, when the class loads, so reassigning APP_NAME
	 * later does not change them.
	 */
	public static String OTHER_LOG_DIR = "/sdcard/" +APP_NAME+ "/log/other/";//文件日志存储路径
	public static String COMMON_LOG_DIR = "/sdcard/" + APP_NAME+ "/log/common/";
	
	public static String th_TabMainStr = "home";//第二个选中的tab
	public static boolean isCheckMap = false;//是否从服务器获取地址
	public static boolean isLogin = false;//是否登录
	public static String th_url = "";
	public static ArrayList<MainActivity> m_MainActivity = new ArrayList<MainActivity>();//平台进入栈
	
	public static String IMEI;
	public static String ICCID;
	public static String MAC;
	public static String APP_VERSION;
	public static String ANDROID_VERSION;
	public static String PHONE_MODEL;
	public static String PHONE_MANUFACTURER;
	public static String PHONE_DISPLAYMETRICS;
	public static String PHONE_SIMOPERATOR;
	
	public static PackageInfo getPackInfo(Context context) {
		PackageInfo packInfo = null;
		try {
			PackageManager pm = context.getPackageManager();
			// Flags of 0 request only the basic package info, which is enough for version fields.
			packInfo = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return packInfo;
	}
	public static void loadFromContext(Context context){
		ANDROID_VERSION = Build.VERSION.RELEASE;
		PHONE_MODEL = Build.MODEL;
		PHONE_MANUFACTURER = Build.MANUFACTURER;
		//版本信息
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // versionCode is stored as a decimal string, so 12 becomes "12"; if the lookup fails,
            // APP_VERSION keeps whatever value it had before.
            APP_VERSION = "" + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		
		TelephonyManager telephonyManager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = telephonyManager.getDeviceId();
		ICCID = telephonyManager.getSimSerialNumber();
		
		String operatorString =  telephonyManager.getSimOperator();
		// The SIM operator code is mapped to a display name: 46000 and 46002 share one name, 46001
		// and 46003 get one each, and any other code, including an empty string, becomes "other".
		if (operatorString.equals("46000") || operatorString.equals("46002")) {
			operatorString = "中国移动";
        }else if (operatorString.equals("46001")) {
        	operatorString = "中国联通";
        }else if (operatorString.equals("46003")) {
        	operatorString = "中国电信";
        }else{
        	operatorString = "other";
		}
		PHONE_SIMOPERATOR = operatorString;
		
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo info = wifi.getConnectionInfo();
    	MAC = info.getMacAddress();
    	
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	// For example, a 1080 by 1920 screen gives "1080X1920px"; the width and height follow the
    	// orientation at the moment of the call.
    	PHONE_DISPLAYMETRICS = ""+dm.widthPixels+"X"+dm.heightPixels+"px";
	}
}
