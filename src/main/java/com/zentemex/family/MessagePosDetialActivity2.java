/*
 * Shows one message and, when a position is attached, its battery level, coordinates, accuracy
 * radius, time and a map centred on that point. Callers hand data over by setting the static
 * fields fromToStr, contentStr, type and posPo before starting the activity, because onCreate
 * reads them directly through show(). show() fills the text views at once and starts an
 * asynchronous reverse geocode, whose callback later fills the address view. The map view and
 * geocoder follow the activity lifecycle through onPause, onResume and onDestroy.
 */
package com.zentemex.family;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.zentemex.po.MessagePO;
import com.zentemex.po.PosPO;
import com.zentemex.utils.Utils;

/**
 * 消息和位置详情
 */
public class MessagePosDetialActivity2 extends BaseActivity implements OnGetGeoCoderResultListener{
	/**
	 * Static hand-off values. They stay set after the activity closes until a caller overwrites
	 * them.
	 */
	public static String fromToStr;
	public static String contentStr;
	public static int type;
	public static PosPO posPo;
	
	/**
	 * Created in onCreate with this activity as its result listener, and released in onDestroy.
	 */
	GeoCoder mSearch = null;

	private MapView mMapView = null;
	BaiduMap mBaiduMap;
	
	TextView fromToTextView;
	TextView  contentTextView;
	TextView  batteryLevelTextView;
	TextView  radusTextView;
	TextView  addTextView;
	TextView  lastTimeTextView;
	TextView  lngTextView;
	TextView  latTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_pos_detia2l);
		initHead();
		
		// This layout and the header's left button both just finish the activity.
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				MessagePosDetialActivity2.this.finish();
			}
		});
		
		fromToTextView = (TextView) findViewById(R.id.fromToTextView);
		contentTextView = (TextView ) findViewById(R.id.contentTextView);
		batteryLevelTextView = (TextView) findViewById(R.id.batteryLevelTextView);
	    radusTextView = (TextView) findViewById(R.id.radusTextView);
		addTextView = (TextView) findViewById(R.id.addTextView);
		lastTimeTextView = (TextView) findViewById(R.id.lastTimeTextView);
		lngTextView = (TextView) findViewById(R.id.lngTextView);
		latTextView = (TextView) findViewById(R.id.latTextView);	
		
		// 初始化地图
		mSearch = GeoCoder.newInstance();
		// The listener has to be registered before show() sends its request, so that the result
		// reaches onGetReverseGeoCodeResult.
		mSearch.setOnGetGeoCodeResultListener(this);
		mMapView = (MapView) findViewById(R.id.mapView);
		mBaiduMap = mMapView.getMap();
		
		// Runs last because it writes to every view and to the map set up above.
		show();
	}
	
	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("消息和位置详情");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessagePosDetialActivity2.this.finish();
			}
		});
	}
	
	private void show(){
		fromToTextView.setText(fromToStr);
		contentTextView.setText(contentStr);
		// Help messages are shown in red and all others in black, with the colour set on both
		// branches.
		if(type==MessagePO.TYPE_HELP){
			fromToTextView.setTextColor(Color.RED);
			contentTextView.setTextColor(Color.RED);
		}else{
			fromToTextView.setTextColor(Color.BLACK);
			contentTextView.setTextColor(Color.BLACK);
		}
		
		if(MessagePosDetialActivity2.posPo != null){
			// Concatenating with an empty string turns the number into text.
			batteryLevelTextView.setText(MessagePosDetialActivity2.posPo.batteryLevel+"");
		    String providerStr;
		    // Provider code 1 or 2 picks its own label, and any other value, including 0, falls
		    // through to the third label.
		    if(MessagePosDetialActivity2.posPo.provider==1){
		    	providerStr = "(google)";
			}else if(MessagePosDetialActivity2.posPo.provider==2){
				providerStr = "(高德)";
			}else{
				providerStr = "(百度)";
			}
		    // The provider label is appended to each coordinate: latitude 31.2 with provider 2
		    // shows "31.2(高德)".
		    latTextView.setText(MessagePosDetialActivity2.posPo.getLatlng().latitude+providerStr);
		    lngTextView.setText(MessagePosDetialActivity2.posPo.getLatlng().longitude+providerStr);
			// Radius is rounded to whole metres, so 35.6 displays as "36米".
			radusTextView.setText(Math.round(MessagePosDetialActivity2.posPo.radius) + "米");
			lastTimeTextView.setText(Utils.UTCTimeToString(MessagePosDetialActivity2.posPo.utcTime));
			//根据经纬度查询地址
			mSearch.reverseGeoCode((new ReverseGeoCodeOption()).location(MessagePosDetialActivity2.posPo.getLatlng()));
			// Animates the camera to the point at zoom level 14.
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(MessagePosDetialActivity2.posPo.getLatlng(), 14);
			mBaiduMap.animateMapStatus(u);
		}else{
			// With no position, the fields are cleared and the address shows "未知", while the
			// battery view is left unchanged.
			latTextView.setText("");
			lngTextView.setText("");
			radusTextView.setText("");
			lastTimeTextView.setText("");
			addTextView.setText("未知");
		}
    	
	}
	
	@Override
	protected void onPause() {
		// Forwards the lifecycle to MapView so that map rendering pauses and resumes with the
		// activity.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		// Releases the geocoder after the map view.
		mSearch.destroy();
		super.onDestroy();
	}
	
	 /**
     * 地理编码查询结果回调函数
     * @param result 地理编码查询结果
     */
    public void onGetGeoCodeResult(GeoCodeResult result) {
    	
    }

    /**
     * 反地理编码查询结果回调函数
     * @param result 反地理编码查询结果
     */
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // A null or failed result leaves the address text as it was.
        if (result == null
            || result.error != SearchResult.ERRORNO.NO_ERROR) {
        } else {
        	addTextView.setText(result.getAddress());
        }
    }
}
