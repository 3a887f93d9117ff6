/*
 * Holds static helpers that build an Intent for one of the app's screens, fill it with string, int
 * or boolean extras, and start it from the caller's context. The receiving screens read keys such
 * as "url", "headerType", "footerIndex", "footerType", "tabindex", "id", "no" and "shopid". Some
 * overloads take an Intent from the caller and only retarget it with setClass, so extras the
 * caller already added travel along. Two helpers start screens for a result, and the exit and
 * introduce helpers add task-clearing flags.
 */
package com.quadebex.glhtmobile.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quadebex.glhtmobile.AvatorActivity;
import com.quadebex.glhtmobile.CropPicActivity;
import com.quadebex.glhtmobile.GoodsActivity;
import com.quadebex.glhtmobile.IntroduceActivity;
import com.quadebex.glhtmobile.MainActivity;
import com.quadebex.glhtmobile.MapActivity;
import com.quadebex.glhtmobile.SelectPicActivity;
import com.quadebex.glhtmobile.ShopPicActivity;
import com.quadebex.glhtmobile.TabMainActivity;
import com.quadebex.glhtmobile.WelcomeActivity;

public class UiJump {
	// 选择图片
	public static void SelectImgGo(Activity context, String pack, int requestCode) {
		Intent intent = new Intent(context, CropPicActivity.class);
		// The pack value travels under the key "no".
		intent.putExtra("no", pack);
		// The cropped image comes back to this activity's onActivityResult with the given
		// requestCode.
		context.startActivityForResult(intent, requestCode);
	}

	// 跳转商家版
	public static void TabMainShopGo(Activity context, int tabindex) {
		Intent intent = new Intent();
		intent.setClass(context, TabMainActivity.class);
		// The extra "shop" marks the tab screen to open in shop mode at the given tab index.
		intent.putExtra("shop", "shop");
		intent.putExtra("tabindex", tabindex);
		context.startActivity(intent);
	}

	public static void TabMainGo(Activity context, Intent intent, String url,
			int footerIndex, String headerType) {
		// setClass keeps the caller's extras and replaces only the target, so values added here
		// overwrite any with the same keys.
		intent.setClass(context, TabMainActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("footerIndex", footerIndex);
		intent.putExtra("headerType", headerType);
		context.startActivity(intent);
	}

	// 跳转到MainActivity
	public static void MainGo(Activity context, String headerType, String url) {
		Intent intent = new Intent(context, MainActivity.class);
		// An empty headerType leaves the extra out entirely, and a null headerType throws
		// NullPointerException at equals.
		if (!headerType.equals(""))
			intent.putExtra("headerType", headerType);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	// 跳转到MainActivity
	public static void MainGo(Context context, String headerType, String url) {
		// This overload takes any Context, and unlike IntroduceGo and ExitGo it adds no task
		// flags.
		Intent intent = new Intent(context, MainActivity.class);
		if (!headerType.equals(""))
			intent.putExtra("headerType", headerType);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	public static void MainGo(Activity context, Intent intent, String url,
			int footerIndex, String headerType) {
		intent.setClass(context, MainActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("footerIndex", footerIndex);
		intent.putExtra("headerType", headerType);
		context.startActivity(intent);
	}

	// 选择图片
	public static void SelectPicGo(Activity context, String pack,
			int requestCode) {
		// Same "no" key and for-result flow as SelectImgGo, but the target is the selection screen
		// without cropping.
		Intent intent = new Intent(context, SelectPicActivity.class);
		intent.putExtra("no", pack);
		context.startActivityForResult(intent, requestCode);
	}

	// 跳转商品
	public static void GoodsGo(Activity context, String action,
			String headerType, String footerType, String id) {
		Intent intent = new Intent(context, GoodsActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("headerType", headerType);
		intent.putExtra("footerType", footerType);
		// The "id" extra is set only when id is not empty, and a null id throws at equals.
		if (!id.equals(""))
			intent.putExtra("id", id);
		context.startActivity(intent);
	}

	// 跳转欢迎
	public static void WelcomeGo(Activity context, String headerType,
			String footerType) {
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.putExtra("headerType", headerType);
		intent.putExtra("footerType", footerType);
		context.startActivity(intent);
	}

	// 跳转TabMainActivity
	public static void TabMainGo(Activity context, String headerType,
			String footerType) {
		Intent intent = new Intent(context, TabMainActivity.class);
		intent.putExtra("headerType", headerType);
		intent.putExtra("footerType", footerType);
		context.startActivity(intent);
	}

	// 跳转TabMainActivity
	public static void TabMainHeaderGo(Context context, Intent intent,
			String headerType, int tabindex) {
		// The caller's Intent is reused, so its existing extras and flags are kept.
		intent.setClass(context, TabMainActivity.class);
		intent.putExtra("headerType", headerType);
		intent.putExtra("tabindex", tabindex);
		context.startActivity(intent);
	}

	// 跳转TabMainActivity
	public static void TabMainGo(Activity context, String url) {
		// Only "url" is set, so the tab screen gets no headerType or tabindex from this path.
		Intent intent = new Intent(context, TabMainActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	public static void IntroduceGo(Context context) {
		Intent intent = new Intent(context, IntroduceActivity.class);
		// NEW_TASK together with CLEAR_TOP lets a non-activity Context start the screen and
		// removes screens above an existing instance of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Exit", true);
		context.startActivity(intent);
	}

	// 退出应用
	public static void ExitGo(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// 设置该标志位CLEAR_TOP，则如果要启动的页面允许被复用（singleTop，singleInstance）
		// 那么则会销毁要启动类所在task中，要启动类之上的所有页面集合
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The "Exit" extra goes to the home-screen intent, so any handler of that intent receives
		// it along with the home request.
		intent.putExtra("Exit", true);
		context.startActivity(intent);
	}

	// 调转到shopPic
	public static void ShopPicGo(Context context) {
		Intent intent = new Intent(context, ShopPicActivity.class);
		context.startActivity(intent);
	}

	// 调转到Avator
	public static void AvatorGo(Context context) {
		Intent intent = new Intent(context, AvatorActivity.class);
		context.startActivity(intent);
	}

	// 跳转地图位置页面
	public static void MapGo(Context context, String headerType, String url) {
		Intent intent = new Intent();
		intent.setClass(context, MapActivity.class);
		intent.putExtra("headerType", headerType);
		// An empty url leaves the "url" extra out, and the map screen gets only headerType.
		if (!url.equals(""))
			intent.putExtra("url", url);
		context.startActivity(intent);
	}
	
	public static void MainGoHaveId(Context context,String headerType,String url,Class<MainActivity> activityClass,String shopid){
		// The generic type accepts only MainActivity.class, and all three extras are set even when
		// empty.
		Intent intent = new Intent(context,activityClass);
		intent.putExtra("headerType", headerType);
		intent.putExtra("url", url);
		intent.putExtra("shopid", shopid);
		context.startActivity(intent);
	}

}
