/*
 * Shows the check-in just sent: the accuracy radius, a map image and, once reverse geocoding
 * answers, the address of the location that CacheManager holds from CheckPosActivity. When the
 * "target" extra names a single recipient rather than "all", a line shows the name of the user the
 * position was sent to. The GeoCoder is created and given this listener before show() requests the
 * address, and it is destroyed in onDestroy.
 */
package com.zentemex.family;

import android.content.Intent;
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
import com.zentemex.map.DemoApplication;
import com.zentemex.service.CacheManager;

/**
 * 签到详情界面
 * 
 * 
 */
public class CheckPosDetialActivity extends TongjiActivity implements OnGetGeoCoderResultListener {
	ImageView posImageView;
	TextView addTextView;
	TextView radusTextView;
	TextView targetTextView;

	GeoCoder mSearch = null;
	/**
	 * Stays "all" when no target extra is given.
	 */
	private String target = "all";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DemoApplication application = (DemoApplication) this.getApplication();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_pos_detial);
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		targetTextView = (TextView) findViewById(R.id.targetTextView);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String temp = bundle.getString("target");
				if (temp != null) {
					target = temp;
					// For "all", the target line keeps its layout text; any other value is treated
					// as one user and looked up by name.
					if (!"all".equals(target)) {
						targetTextView.setText("已经把位置发送给" + mApplication.getUserName(target));
					}
				}
			}
		}
		posImageView = (ImageView) findViewById(R.id.posImageView);
		radusTextView = (TextView) findViewById(R.id.radusTextView);
		addTextView = (TextView) findViewById(R.id.addTextView);
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		show();
	}

	private void show() {
		BDLocation location = CacheManager.getMyBDLocation();
		// The radius is rounded to whole metres, so 12.4 becomes "12米".
		radusTextView.setText(String.valueOf(Math.round(location.getRadius())) + "米");
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		// Reverse geocoding is asynchronous; the address arrives in onGetReverseGeoCodeResult.
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
		CacheManager.loadingMapImage(location, posImageView, false);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null or failed lookup leaves the address text unchanged.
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
