package com.zentemex.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocateBaiduPosService {
	private Context context;
	private Handler handler;

	public LocateBaiduPosService(final Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		mLocClient = new LocationClient(context); // 声明LocationClient类
		mLocClient.registerLocationListener(myListener); // 注册监听函数
		 LocationClientOption option = new
		 LocationClientOption();
		 option.setOpenGps(true); // 打开gps
		 option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
		 option.setProdName("zentemex"); // 设置产品线名称
		 option.setCoorType("bd09ll"); // 设置返回经纬度坐标类型
		 option.setScanSpan(1000); // 定时定位，每隔1秒定位一次
		 option.setTimeOut(5);
		 mLocClient.setLocOption(option);
	}

	public MyLocationListenner myListener = new MyLocationListenner();
	LocationClient mLocClient;
	public void locate() {
		if (!mLocClient.isStarted()) {
			mLocClient.start();
		} else {
			mLocClient.requestLocation();
		}
	}

	public void stop() {
		if (mLocClient != null && mLocClient.isStarted())
			mLocClient.stop();
	}
	
	public  void destroy() {
		if (mLocClient != null && mLocClient.isStarted())
			mLocClient.stop();
	}

	/**
	 * 百度定位侦听
	 * 
	 */
	public class MyLocationListenner implements BDLocationListener {

		public void onReceivePoi(BDLocation poiLocation) {
		}

		@Override
		public void onReceiveLocation(BDLocation BDLocation) {
			int code = BDLocation.getLocType();
			if (code == 61 || 161 == code) { // GPS定位结果
				if (161 == code) { // 网络定位结果
					stop();
				} 
				Message msg = new Message();
				msg.what = 0;
				msg.obj = BDLocation;
				handler.sendMessage(msg);
			}
		}
	}
}
