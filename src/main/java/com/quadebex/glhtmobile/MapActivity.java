/*
 * Location screen. It shows the saved province, city and district, and opens MapSearchActivity to
 * choose a new address. On a successful result it overwrites the saved address fields and closes.
 * The record is read again from CoordinatesSPTask before it is changed, then written back with
 * addOrUpdateCoordinates.
 */
package com.quadebex.glhtmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quadebex.glhtmobile.custom.BaseActivity;
import com.quadebex.glhtmobile.custom.CoordinatesBean;
import com.quadebex.glhtmobile.custom.CoordinatesSPTask;
import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.unit.Header;

/**
 * 选择位置：显示当前保存的地址，点“搜索位置”到搜索页选地址；选好后保存（坐标不变），
 * 置 isCheckMap 让首页重新加载配置，并关闭本页
 */
public class MapActivity extends BaseActivity {
	private static final int SEARCH_ADDRESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// The saved location is read once, when the screen is created; the label is not refreshed,
		// because the screen closes as soon as a new address is saved.
		CoordinatesBean coordinatesBean = CoordinatesSPTask.getCoordinatesBean();
		((TextView) findViewById(R.id.map_address)).setText("当前位置："
				+ coordinatesBean.getProvince() + coordinatesBean.getCity()
				+ coordinatesBean.getDistrict());
		findViewById(R.id.map_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MapActivity.this,
						MapSearchActivity.class), SEARCH_ADDRESS);
			}
		});

		header = new Header(this, args("headerType", "default"));
		header.setTitle(getResources().getString(R.string.location));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other requests, and a cancelled search, leave the stored location untouched
		// and keep the screen open.
		if (resultCode == RESULT_OK && requestCode == SEARCH_ADDRESS) {
			// 所选地点存为区县，其所在区域（搜索提示给出，可能没有）存为省份，城市清空
			CoordinatesBean coordinatesBean = CoordinatesSPTask.getCoordinatesBean();
			String district = data.getStringExtra("district");
			coordinatesBean.setProvince(district == null ? "" : district);
			coordinatesBean.setCity("");
			coordinatesBean.setDistrict(data.getStringExtra("address"));
			// The timestamp comes from this moment, and the auto flag is cleared to mark the
			// address as a manual choice; latitude and longitude are not touched.
			coordinatesBean.setTime(System.currentTimeMillis());
			coordinatesBean.setAuto(false);
			CoordinatesSPTask.addOrUpdateCoordinates(coordinatesBean);
			// The static flag is set before finish, so it is already in place when the previous
			// screen resumes.
			AppConstants.isCheckMap = true;
			finish();
		}
	}
}
