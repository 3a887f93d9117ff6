/*
 * Parses an XML configuration string from InitConfigDao and stores selected values in the
 * SharedPreferences file named by AppConstants.APP_WEB_CONFIG, from which getConfigUrl reads them.
 * initApiUrl has to run first; until then every lookup returns "". Each configuration section is
 * the first element with a given tag, and all elements nested under it are written as name-to-text
 * pairs, except the QR whitelist section, whose values are joined under one key.
 */
package com.quadebex.glhtmobile.kit;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadebex.glhtmobile.custom.InitConfigDao;
import com.quadebex.glhtmobile.custom.MyApplication;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 获取和保存系统配置信息数据
 */
public class ConfigProvider {
	private static Context mContext;

	/**
	 * 获取一条有效配置信息
	 * @param key 键
	 * @return 获取value
	 */
	public static String getConfigUrl(String key) {
		// An empty or null key, a missing entry, or any exception all yield "".
		String result = "";
		if (key != null && !key.equals("")) {
			try {
				mContext = MyApplication.getInstance();
				
				SharedPreferences sp = mContext.getSharedPreferences(AppConstants.APP_WEB_CONFIG,  Context.MODE_PRIVATE);
				result = sp.getString(key, "");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 本地获取并加载初始化XML文件的所有数据进入本地配置文件中
	 */
	public static boolean initApiUrl() {
		boolean isInit = false;
		mContext = MyApplication.getInstance();
		
		SharedPreferences sp = mContext.getSharedPreferences(AppConstants.APP_WEB_CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		// If any section tag is missing, item(0) is null and the cast call throws, so nothing is
		// committed and false is returned.
		try {
			Element root = getUrlConfigRootElement();
			NodeList apiUrlNodes = getUrlConfigListByTagName(root, AppConstants.APK_CONFIG_APIURL);
			NodeList webUrlNodes = getUrlConfigListByTagName(root, AppConstants.APK_CONFIG_WEBURL);
			NodeList specialNodes = getUrlConfigListByTagName(root,AppConstants.APK_CONFIG_SPECIALURL);
			NodeList apkMessageNodes = getUrlConfigListByTagName(root,AppConstants.APK_CONFIG_APKMESSAGE);
			NodeList apkQrcodesWhiteList = getUrlConfigListByTagName(root,AppConstants.APK_CONFIG_QRCODESWHITELIST);

			// The whitelist is written first; a later section with an element of the same name
			// overwrites that key before commit.
			putElementValueToEditors(editor,apkQrcodesWhiteList);
			putElementValueToEditor(editor,apiUrlNodes);
			putElementValueToEditor(editor,specialNodes);
			putElementValueToEditor(editor,webUrlNodes);
			putElementValueToEditor(editor,apkMessageNodes);
			editor.commit();
			isInit = true;
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInit;
	}

	/**
	 * 以流方式读取XML配置内容并返回根元素
	 */
	private static Element getUrlConfigRootElement() throws Exception {
		String result = new InitConfigDao().getConfig();
	
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.parse(new ByteArrayInputStream(result.getBytes("utf-8")));

		return document.getDocumentElement();
	}

	
	/**
	 * 根据标签名获取标签下的所有子元素
	 * @param root 根元素
	 * @param tag 标签名
	 * @return 子元素列表
	 */
	private static NodeList getUrlConfigListByTagName(Element root,String tag) {
		// getElementsByTagNameNS("*", "*") returns every descendant element, not only direct
		// children, in document order.
		NodeList elementNodes = ((Element) root.getElementsByTagName(tag).item(0)).getElementsByTagNameNS("*", "*");
		return elementNodes;
	}

	
	/**
	 * 将元素名与值加入到SharedPreferences.Editor中
	 * @param editor SharedPreferences.Editor
	 * @param nodes 元素列表
	 */
	private static void putElementValueToEditor(
			SharedPreferences.Editor editor, NodeList nodes) {
		if (nodes.getLength() > 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element childrenElement = (Element) nodes.item(i);
				// Elements without child nodes are skipped, and a repeated element name keeps the
				// value of the last one seen.
				String key = childrenElement.getNodeName();
				if (childrenElement.hasChildNodes()) {
					String value = childrenElement.getFirstChild()
							.getNodeValue();
					editor.putString(key, value);
				}
			}
		}
	}
	/**
	 * 将元素的值以逗号连接后，以最后一个元素名为键加入到SharedPreferences.Editor中
	 * @param editor SharedPreferences.Editor
	 * @param nodes 元素列表
	 */
	private static void putElementValueToEditors(
			SharedPreferences.Editor editor, NodeList nodes) {
		// key ends as the last element's name. For example, <a>x</a><a>y</a> stores "a" mapped to
		// "x,y"; an empty list writes nothing.
		String key = "",values="";
		if (nodes.getLength() > 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element childrenElement = (Element) nodes.item(i);
				key = childrenElement.getNodeName();
				if (childrenElement.hasChildNodes()) {
					if(i == nodes.getLength()-1){
						values+=childrenElement.getFirstChild().getNodeValue();
					}
					else{
						values+=childrenElement.getFirstChild().getNodeValue()+",";
					}
				}
			}
			editor.putString(key, values);
		}
	}
	
	
	// 定义接口对象用于回调
	private OnChangeListener mListener;

	public interface OnChangeListener {
		void onChange();
	}

	// 设置回调监听
	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}
}
