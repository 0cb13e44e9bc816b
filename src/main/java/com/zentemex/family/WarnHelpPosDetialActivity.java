/*
 * Shows the help position cached by WarnHelpPosActivity: the accuracy radius in metres, a map
 * image and a street address found by reverse geocoding. onCreate creates the GeoCoder and
 * registers this activity as its listener before show sends the query. The address arrives in
 * onGetReverseGeoCodeResult, and onDestroy releases the GeoCoder.
 */
package com.zentemex.family;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.zentemex.map.DemoApplication;
import com.zentemex.service.CacheManager;

/**
 * 弹窗求救位置
 */
public class WarnHelpPosDetialActivity extends TongjiActivity implements
		OnGetGeoCoderResultListener {

	TextView addTextView;// 格式化后的位置

	TextView radusTextView;

	ImageView posImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DemoApplication app = ((DemoApplication) this.getApplication());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warn_pos_detial);
		findViewById(R.id.buttonLinearLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		posImageView = (ImageView) this.findViewById(R.id.posImageView);
		radusTextView = (TextView) this.findViewById(R.id.radusTextView);
		addTextView = (TextView) this.findViewById(R.id.addTextView);
		// Must be created and given its listener before show, which sends the reverse-geocode
		// query.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		show();
	}

	GeoCoder mSearch = null; // 搜索模块，也可去掉地图模块独立使用

	/**
	 * 显示位置
	 */
	private void show() {
		// Reads the fix that WarnHelpPosActivity stored after locating.
		BDLocation load = CacheManager.getMyBDLocation();
		// The radius is rounded to whole metres, for example 35.6 becomes "36米".
		radusTextView.setText(Math.round(load.getRadius()) + "米");
		LatLng latLng;
		latLng = new LatLng(load.getLatitude(), load.getLongitude());
		mSearch.reverseGeoCode(new ReverseGeoCodeOption()
				.location(latLng));
		// 加载地图图片
		CacheManager.loadingMapImage(load, posImageView,
				false);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On a null result or any error the address view keeps its layout text.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {// 反地理编码成功
			addTextView.setText(result.getAddress());
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the GeoCoder before the activity goes away.
		mSearch.destroy();
		super.onDestroy();
	}

}
