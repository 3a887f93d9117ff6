/*
 * Closes itself straight after creation when launched with the Exit extra set to true; otherwise
 * it stays open with no layout set.
 */
package com.quadebex.glhtmobile;

import android.app.Activity;
import android.os.Bundle;

/**
 * 退出应用：UiJump.IntroduceGo 带 Exit=true 启动（清掉其上的页面），本页随即关闭
 */
public class IntroduceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("Exit", false)) {
			finish();
		}
	}
}
