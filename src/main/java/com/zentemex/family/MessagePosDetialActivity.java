/*
 * Shows one message and, when one is attached, its position: battery, coordinates, accuracy
 * radius, time, a map image and a reverse-geocoded address. Callers set the static fields posPo,
 * fromToStr, contentStr and type before starting the screen, and show() reads them once in
 * onCreate. The GeoCoder is created in onCreate, answers asynchronously through
 * onGetReverseGeoCodeResult, and is destroyed in onDestroy. Tapping the map image copies the same
 * values to MessagePosDetialActivity2 and opens it.
 */
package com.zentemex.family;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.zentemex.map.DemoApplication;
import com.zentemex.po.MessagePO;
import com.zentemex.po.PosPO;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.Utils;

public class MessagePosDetialActivity extends BaseActivity implements
		OnGetGeoCoderResultListener {
	GeoCoder mSearch = null; // 搜索模块
	ImageView posImageView;
	/**
	 * These fields are static, so the values last set by any caller stay until they are
	 * overwritten.
	 */
	public static PosPO posPo;
	public static String fromToStr;
	public static String contentStr;
	TextView batteryLevelTextView;
	public static int type;
	TextView radusTextView;
	TextView addTextView;
	TextView fromToTextView;
	TextView contentTextView;
	TextView lastTimeTextView;
	TextView latTextView;
	TextView lngTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DemoApplication app = (DemoApplication) this.getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_pos_detial);
		initHead();
		findViewById(R.id.buttonLinearLayout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		fromToTextView = (TextView) findViewById(R.id.fromToTextView);
		contentTextView = (TextView) findViewById(R.id.contentTextView);
		posImageView = (ImageView) findViewById(R.id.posImageView);
		posImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values travel through the target's static fields rather than intent extras, so
				// all four must be set before startActivity.
				MessagePosDetialActivity2.fromToStr = fromToStr;
				MessagePosDetialActivity2.contentStr = contentStr;
				MessagePosDetialActivity2.type = type;
				MessagePosDetialActivity2.posPo = posPo;
				startActivity(new Intent(MessagePosDetialActivity.this, MessagePosDetialActivity2.class));
			}
		});
		batteryLevelTextView = (TextView) findViewById(R.id.batteryLevelTextView);
		radusTextView = (TextView) findViewById(R.id.radusTextView);
		addTextView = (TextView) findViewById(R.id.addTextView);
		lastTimeTextView = (TextView) findViewById(R.id.lastTimeTextView);
		lngTextView = (TextView) findViewById(R.id.lngTextView);
		latTextView = (TextView) findViewById(R.id.latTextView);

		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		// The listener is registered before show() issues the reverse-geocode request, so the
		// result has a receiver.
		mSearch.setOnGetGeoCodeResultListener(this);
		show();
	}

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("消息和位置详情");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	private void show() {

		fromToTextView.setText(fromToStr);
		contentTextView.setText(contentStr);
		// Messages of type MessagePO.TYPE_HELP are shown in red, all others in black.
		if (type == MessagePO.TYPE_HELP) {
			fromToTextView.setTextColor(Color.RED);
			contentTextView.setTextColor(Color.RED);
		} else {
			fromToTextView.setTextColor(Color.BLACK);
			contentTextView.setTextColor(Color.BLACK);
		}

		if (posPo != null) {
			batteryLevelTextView.setText(posPo.batteryLevel + "");
			// Provider 1 gives google, 2 gives 高德, and any other value keeps 百度. For example,
			// provider 2 with latitude 39.9 shows "39.9(高德)".
			String providerStr = "(百度)";
			if (posPo.provider == 1) {
				providerStr = "(google)";
			} else if (posPo.provider == 2) {
				providerStr = "(高德)";
			}

			latTextView.setText(posPo.getLatlng().latitude + providerStr);
			lngTextView.setText(posPo.getLatlng().longitude + providerStr);
			// The radius is rounded to whole metres; for example, 12.6 shows as "13米".
			radusTextView.setText(Math.round(posPo.radius) + "米");
			lastTimeTextView.setText(Utils.UTCTimeToString(posPo.utcTime));
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(posPo
					.getLatlng()));
		} else {
			latTextView.setText("");
			lngTextView.setText("");
			radusTextView.setText("");
			lastTimeTextView.setText("");
			// Without a position the address shows 未知, and no geocode request is made, so it stays
			// that way.
			addTextView.setText("未知");
		}
		if (posPo != null) {
			CacheManager.loadingMapImage(posPo.getLatlng(), posImageView,
					true);
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A missing or failed lookup leaves the address text as it was.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			return;
		}
		addTextView.setText(result.getAddress());
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {

	}

	@Override
	protected void onDestroy() {
		// Releases the GeoCoder created in onCreate before the activity is torn down.
		mSearch.destroy();
		super.onDestroy();
	}
}
