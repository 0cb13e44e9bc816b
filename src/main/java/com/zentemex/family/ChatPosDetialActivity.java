/*
 * Shows the position just sent with a quick message: its accuracy radius, a map image, and the
 * street address once reverse geocoding answers. The location comes from CacheManager, where
 * ChatPosActivity cached it before opening this screen. The GeoCoder is created and given this
 * listener before show() asks it for the address, and it is destroyed with the screen.
 */
package com.zentemex.family;

import android.os.Bundle;
import android.view.View;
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
import com.zentemex.service.CacheManager;

/**
 * 聊天签到详情界面
 * 
 * 
 */
public class ChatPosDetialActivity extends TongjiActivity implements
		OnGetGeoCoderResultListener {
	ImageView posImageView;
	TextView addTextView;
	TextView radusTextView;

	/**
	 * Created in onCreate and released in onDestroy.
	 */
	GeoCoder mSearch = null; // 搜索模块

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_pos_detial);
		
		//返回事件
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		posImageView = (ImageView) findViewById(R.id.posImageView);
		radusTextView = (TextView) findViewById(R.id.radusTextView);
		addTextView = (TextView) findViewById(R.id.addTextView);

		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		show();
	}

	private void show() {
		BDLocation location = CacheManager.getMyBDLocation();
		// The radius is rounded to whole metres, so 35.6 becomes "36米".
		radusTextView.setText(String.valueOf(Math.round(location.getRadius())) + "米");

		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		// The address lookup is asynchronous; its text appears in onGetReverseGeoCodeResult.
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));

		CacheManager.loadingMapImage(location, posImageView, false);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On a null or failed result, the address view keeps whatever the layout shows.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			addTextView.setText(result.getAddress());
		}
	}

	@Override
	protected void onDestroy() {
		mSearch.destroy();
		super.onDestroy();
	}
}
