/*
 * Stores the signed-in user's profile as eight string entries in the private SharedPreferences
 * file named by AppConstants.USER_INFO, reads them back into a UserBean, and blanks them on
 * sign-out. All three methods use the same key names, so a key added to one must be added to the
 * other two.
 */
package com.quadebex.glhtmobile.custom;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadebex.glhtmobile.kit.AppConstants;

public class UserSPTask {
	public static void addOrUpdateUser(UserBean user) {
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(AppConstants.USER_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", user.getUserName());
		editor.putString("domain", user.getDomain());
		editor.putString("IsOpenEntityShop", user.getIsOpenEntityShop());
		editor.putString("UserId", user.getUserId());
		editor.putString("IsOpenWpMall", user.getIsOpenWpMall());
		editor.putString("mobile", user.getMobile());
		editor.putString("shopname", user.getShopname());
		editor.putString("shopurl", user.getShopurl());
		// commit() writes synchronously, so the values are saved before the method returns.
		editor.commit();
	}

	public static UserBean getUserBean() {
		// Missing keys read as empty strings, so a user that was never saved or was deleted yields
		// a bean whose fields are all "" rather than null.
		UserBean userBean = new UserBean();
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(AppConstants.USER_INFO, Context.MODE_PRIVATE);
		
		userBean.setDomain(sp.getString("domain", ""));
		userBean.setIsOpenEntityShop(sp.getString("IsOpenEntityShop", ""));
		userBean.setIsOpenWpMall(sp.getString("IsOpenWpMall", ""));
		userBean.setMobile(sp.getString("mobile", ""));
		userBean.setUserId(sp.getString("UserId", ""));
		userBean.setUserName(sp.getString("username", ""));
		userBean.setShopname(sp.getString("shopname", ""));
		userBean.setShopurl(sp.getString("shopurl", ""));
		return userBean;
	}

	public static void deleteUser() {
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(AppConstants.USER_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Entries are overwritten with "" rather than removed; getUserBean treats both cases the
		// same because its default is also "".
		editor.putString("username", "");
		editor.putString("domain", "");
		editor.putString("IsOpenEntityShop", "");
		editor.putString("UserId", "");
		editor.putString("IsOpenWpMall", "");
		editor.putString("mobile", "");
		editor.putString("shopname", "");
		editor.putString("shopurl", "");
		editor.commit();
	}
}
