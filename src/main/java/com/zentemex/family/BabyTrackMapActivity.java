/*
 * Shows one family member's location history for a chosen date range on a Baidu map, one point at
 * a time. onCreate reads the phone number from the intent and wires the map, the next/previous
 * buttons, the seek bar and marker taps. onStart starts a background HTTP fetch (getPosRunnable)
 * when needRefresh is set, and posHandler stores the result in list on the UI thread. show(index)
 * draws the marker, accuracy circle and info window for one point, then starts a reverse geocode
 * whose reply redraws the window with an address. selectIndex, c1, c2 and needRefresh are static,
 * so the date screen and later onStart calls share them.
 */
package com.zentemex.family;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.zentemex.po.PosPO;
import com.zentemex.po.UserPO;
import com.zentemex.service.CacheManager;
import com.zentemex.service.LocateBaiduPosService;
import com.zentemex.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示轨迹的地图界面
 */
public class BabyTrackMapActivity extends BaseActivity implements
		OnGetGeoCoderResultListener {
	/**
	 * Index of the point currently drawn; static, so it outlives this instance, and onStart
	 * redraws it when no refetch is pending.
	 */
	public static int selectIndex = 0;

	LocateBaiduPosService locateBaiduPosService;
	private Button nextButton, lastButton;
	private View seekBarLinearLayout;
	SeekBar seekBar;

	/**
	 * Track points in server order; null until the first fetch replies, and replaced by an empty
	 * list on failure or when there is no track.
	 */
	List<PosPO> list;
	/**
	 * Start and end days of the range, shared with BabyTrackSelectDateActivity through these
	 * statics; the fetch zeroes their time of day, so only the date counts.
	 */
	public static Calendar c1, c2;
	DatePickerDialog datePickerDialog1, datePickerDialog2;

	MapView mMapView;
	BaiduMap mBaiduMap; // 百度地图相关
	/**
	 * Stays null when onCreate returns early from the catch below; show() checks it and then
	 * touches none of the unbuilt views.
	 */
	GeoCoder mSearch = null; // 搜索模块

	private String phoneNum;
	private UserPO userPo;
	private boolean isMyTrack;

	/**
	 * When true, onStart refetches instead of redrawing; onCreate sets it and posHandler clears it
	 * after any reply.
	 */
	public static boolean needRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_track);
		initHead();
		// If reading the extras or looking up the user throws, an alert is shown and onCreate
		// stops here, before the map, buttons and mSearch are set up.
		try {
			Intent intent = getIntent();
			// Without a non-empty phoneNum extra, phoneNum stays null and the header keeps the
			// text set by initHead.
			if (intent != null && intent.getExtras() != null
					&& !Utils.isNULL(intent.getExtras().getString("phoneNum"))) {
				phoneNum = intent.getExtras().getString("phoneNum");
				isMyTrack = phoneNum.equals(CacheManager.getPhoneNum(this));
				userPo = mApplication.getUserPo(phoneNum);
				headTextView.setText(userPo.getShowName() + getString(R.string.track));
			}
		} catch (Exception e) {
			Utils.showAlertDialog("提示", "出错了，请重新选择家人", this);
			return;
		}
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		nextButton = (Button) findViewById(R.id.nextButton);
		lastButton = (Button) findViewById(R.id.lastButton);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The bound keeps the step inside 0..size-1; show() also disables this button on
				// the last point.
				if (list != null && selectIndex < list.size() - 1) {
					show(selectIndex + 1);
				}
			}
		});
		lastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (list != null && selectIndex > 0) {
					show(selectIndex - 1);
				}
			}
		});
		seekBarLinearLayout = findViewById(R.id.seekBarLinearLayout);
		seekBarLinearLayout.setVisibility(View.GONE);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setKeyProgressIncrement(1);

		// Progress equals the list index because posHandler sets max to size-1. A button or marker
		// tap draws twice: show() calls setProgress, which fires this callback once, and the
		// nested setProgress with the same value fires nothing, so it stops there.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				show(progress);
			}
		});
		findViewById(R.id.dateButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The date screen receives the current range through its own statics;
						// onStart then decides from needRefresh whether to refetch on return.
						if (!Utils.isFastDoubleClick()) {
							BabyTrackSelectDateActivity.c1 = c1;
							BabyTrackSelectDateActivity.c2 = c2;
							startActivity(new Intent(BabyTrackMapActivity.this,
									BabyTrackSelectDateActivity.class));
						}
					}
				});
		track_time_TextView = (TextView) findViewById(R.id.track_time_TextView);
		// Default range runs from three days ago through today, e.g. the 7th to the 10th; the
		// fetch later stretches the end to cover the whole last day.
		c1 = Calendar.getInstance();
		c1.add(Calendar.DATE, -3);
		c2 = Calendar.getInstance();

		ViewGroup baiduMaps = (ViewGroup) findViewById(R.id.mapContainer);
		BaiduMapOptions mapOptions = new BaiduMapOptions();
		mapOptions.zoomControlsEnabled(false);
		mapOptions.scaleControlEnabled(false);
		mMapView = new MapView(this, mapOptions);
		RelativeLayout.LayoutParams params_map = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		baiduMaps.addView(mMapView, params_map);
		mBaiduMap = mMapView.getMap();
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// Location results arrive at locateBaiduHandler on the UI thread.
		locateBaiduPosService = new LocateBaiduPosService(getApplicationContext(), locateBaiduHandler);
		// Zoom 14 either way; the map is also centred on the cached own location when one exists.
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(14);
		BDLocation lastLocation = CacheManager.getMyBDLocation();
		if (lastLocation != null) {
			u = MapStatusUpdateFactory.newLatLngZoom(CacheManager.getLatLng(), 14);
		}
		mBaiduMap.animateMapStatus(u);

		findViewById(R.id.chanageMapButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!Utils.isFastDoubleClick()) {
							if (mBaiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE) {
								mBaiduMap
										.setMapType(BaiduMap.MAP_TYPE_NORMAL);
							} else {
								mBaiduMap
										.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
							}
						}
					}
				});
		// Makes the first onStart fetch the track.
		needRefresh = true;

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {

				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				mBaiduMap.hideInfoWindow();
			}
		});

		// Each marker's title holds its point's index as text (set in show), so parsing it
		// recovers the index; a title that does not parse is ignored. Returning true consumes the
		// tap.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				try {
					String selectIndexStr = marker.getTitle();
					int index = Integer.valueOf(selectIndexStr);
					show(index);
				} catch (Exception e) {
				}

				return true;
			}
		});

	}

	/**
	 * Runs before onCreate reads the intent, so the title set here is replaced when a user is
	 * found.
	 */
	protected void initHead() {
		super.initHead();
		headTextView.setText("轨迹");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightTopButton.setVisibility(View.VISIBLE);
		rightTopButton.setText(R.string.list);
		rightTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					showList();
				}
			}
		});
	}

	private void refresh() {
		getTrackPos();
	}

	/**
	 * The list is handed over through a static field, not through the intent.
	 */
	private void showList() {
		if (list == null || list.size() < 1) {
			Utils.show(this, R.string.notrack);
			return;
		}
		TrackListActivity.data = list;
		startActivity(new Intent(this, TrackListActivity.class));

	}

	/**
	 * On every return to the screen, either refetch or redraw the selected point.
	 */
	protected void onStart() {
		super.onStart();
		if (needRefresh) {
			refresh();
		} else {
			show(selectIndex);
		}
	}

	/**
	 * The network call runs off the UI thread; posHandler hides the progress bar again whatever
	 * the outcome.
	 */
	private void getTrackPos() {
		new Thread(getPosRunnable).start();
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * what 0 carries a BDLocation, and 1 means locating failed. On success the location is cached,
	 * shown as the own-location dot and the service is stopped, so one fix is enough.
	 */
	Handler locateBaiduHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 定位成功
				try {
					BDLocation location = (BDLocation) msg.obj;
					// The null map check drops fixes that arrive after the screen has closed.
					if (location == null || mMapView == null) {// 激活前页面已经关闭，不处理数据
						return;
					}
					CacheManager.setMyBDLocation(location);
					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(location.getRadius()).direction(100)
							.latitude(location.getLatitude())
							.longitude(location.getLongitude()).build();
					mBaiduMap.setMyLocationData(locData);
					locateBaiduPosService.stop();
				} catch (Exception e) {
					Log.e("locateBaiduHandler",e.toString());
				}
				break;
			case 1:// 定位失败
				Toast.makeText(BabyTrackMapActivity.this,
						"定位失败，请查看网络状况或者安全软件阻止了获取位置权限",
						Toast.LENGTH_LONG).show();
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on a worker thread and reports to posHandler only: what 0 with the point list, 2 for no
	 * track, 1 for a bad status or any exception.
	 */
	private Runnable getPosRunnable = new Runnable() {
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpget = new HttpGet();
				// Truncates the shared calendars in place to midnight; milliseconds are left as
				// they are.
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);
				c2.set(Calendar.HOUR_OF_DAY, 0);
				c2.set(Calendar.MINUTE, 0);
				c2.set(Calendar.SECOND, 0);
				// Seconds since the epoch. The end is c2's midnight plus 86400, so the whole end
				// day is included; e.g. c1 = c2 = midnight T gives the window T to T+86400.
				int startTime = (int) (c1.getTime().getTime() / 1000);
				int endTime = (int) (c2.getTime().getTime() / 1000) + 24 * 60
						* 60;
				String url = "http://api.example/jsp/getPhoneTrack.jsp?phoneNum="
						+ phoneNum
						+ "&startTime="
						+ startTime
						+ "&endTime=" + endTime;

				httpget.setURI(new URI(url));
				HttpResponse response = httpClient.execute(httpget);
				// Lines are joined without separators, which the JSON parse below accepts.
				StringBuffer builder = new StringBuffer();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				String resultStr = bufferedReader.readLine();
				while (resultStr != null) {
					builder.append(resultStr);
					resultStr = bufferedReader.readLine();
				}

				// Expects an int status and, when it is 0, a data array whose objects PosPO
				// parses; any parse or network error ends in the catch as code 1.
				JSONObject jsonObject = new JSONObject(builder.toString());
				int status = jsonObject.getInt("status");
				if (status == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					List<PosPO> listData = new ArrayList<PosPO>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						PosPO posPO = new PosPO(phoneNum, object);
						listData.add(posPO);
					}

					Message msg = new Message();
					msg.what = 0;
					msg.obj = listData;
					posHandler.sendMessage(msg);
				} else if (status == 2) {// 无轨迹
					posHandler.sendEmptyMessage(2);
				} else {
					posHandler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				posHandler.sendEmptyMessage(1);
			} finally {
				// Runs on every path so the connection manager is always shut down.
				httpClient.getConnectionManager().shutdown();
			}

		}
	};

	/**
	 * Runs on the UI thread. It returns at once while finishing, so no drawing happens on a
	 * closing screen. Every handled reply clears needRefresh.
	 */
	Handler posHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (isFinishing()) {// 页面已关闭，地图不再画
				return;
			}
			progressBar.setVisibility(View.GONE);
			needRefresh = false;
			switch (msg.what) {
			case 0:
				list = (List<PosPO>) msg.obj;
				seekBar.setKeyProgressIncrement(1);
				// Max of size-1 keeps progress equal to the index. With an empty data array, max
				// becomes -1 and show(-1) just hides the bar.
				seekBar.setMax(list.size() - 1);
				seekBarLinearLayout.setVisibility(View.VISIBLE);
				// Starts on the last point in server order.
				show(list.size() - 1);
				break;
			case 1:
				list = new ArrayList<PosPO>();
				hide();
				Toast.makeText(BabyTrackMapActivity.this, "获取失败，请查看网络状况",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				list = new ArrayList<PosPO>();
				hide();
				Toast.makeText(BabyTrackMapActivity.this, R.string.notrack,
						Toast.LENGTH_LONG).show();
				break;
			default:
				list = new ArrayList<PosPO>();
				hide();
				Toast.makeText(BabyTrackMapActivity.this, "获取失败，请查看网络状况",
						Toast.LENGTH_SHORT).show();
				break;
			}

			super.handleMessage(msg);
		}
	};

	PosPO selectPosPO;
	TextView track_time_TextView;

	/**
	 * An index out of range or a null list only clears the map and hides the bar; the date label
	 * is refreshed either way.
	 */
	private void show(int index) {
		if (mSearch == null) {
			return;
		}
		// Removes the previous marker and circle, so only one point is ever drawn.
		mBaiduMap.clear();
		if (list == null || index <= -1 || list.size() <= index) {
			seekBarLinearLayout.setVisibility(View.GONE);
		} else {
			selectPosPO = list.get(index);
			LatLng latLng = selectPosPO.getLatlng();
			// 构建Marker图标
			BitmapDescriptor bd = BitmapDescriptorFactory
					.fromResource(R.drawable.pos);
			// 构建MarkerOption，用于在地图上添加Marker
			OverlayOptions markerOption = new MarkerOptions().position(latLng)
					.icon(bd).zIndex(9).draggable(false)
					.title(index + "");
			// 在地图上添加Marker，并显示
			mBaiduMap.addOverlay(markerOption);

			// Alpha 40 of 255.
			int strokeColor = Color.argb(40, 0, 0, 255);// 边框为半透明蓝色
			// Fill is ARGB with alpha 0x40. The radius is the point's reported error in metres,
			// the same value shown as 误差值.
			OverlayOptions ooCircle = new CircleOptions()
					.fillColor(0x400000FF).center(latLng)
					.stroke(new Stroke(1, strokeColor))
					.radius(selectPosPO.radius);
			mBaiduMap.addOverlay(ooCircle);

			seekBarLinearLayout.setVisibility(View.VISIBLE);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);

			mBaiduMap.animateMapStatus(u);

			// This first window has no address (addTextView hidden); onGetReverseGeoCodeResult
			// rebuilds the same layout with the address once the lookup answers.
			View popView = getLayoutInflater().inflate(
					R.layout.baby_track_popview, null);
			popView.findViewById(R.id.imageView1).setVisibility(View.GONE);
			TextView addTextView = (TextView) popView
					.findViewById(R.id.addTextView);
			TextView radusTextView = (TextView) popView
					.findViewById(R.id.radusTextView);
			TextView babyNameTextView = (TextView) popView
					.findViewById(R.id.babyNameTextView);
			TextView timeTextView = (TextView) popView
					.findViewById(R.id.timeTextView);
			TextView batteryLevelTextView = (TextView) popView
					.findViewById(R.id.batteryLevelTextView);
			TextView providerTextView = (TextView) popView
					.findViewById(R.id.providerTextView);
			UserPO userPo = mApplication.getUserPo(selectPosPO.phoneNum);
			if (userPo != null) {
				babyNameTextView.setText(userPo.getShowName());
			}
			batteryLevelTextView.setText("电量：" + Math.round(selectPosPO.batteryLevel));
			String providerStr;
			// Provider code 1 is shown as google and 2 as 高德; any other value, including 0, is
			// shown as 百度.
			if (selectPosPO.provider == 1) {
				providerStr = "(google)";
			} else if (selectPosPO.provider == 2) {
				providerStr = "(高德)";
			} else {
				providerStr = "(百度)";
			}
			providerTextView.setText("定位系统：" + providerStr);
			radusTextView.setText("误差值：" + selectPosPO.radius + "米");

			timeTextView.setText("时间："
					+ Utils.UTCTimeToString(selectPosPO.utcTime, "MM-dd HH:mm"));
			addTextView.setVisibility(View.GONE);
			// The y offset of -80 lifts the window above the marker icon.
			InfoWindow infoWindow = new InfoWindow(BitmapDescriptorFactory
					.fromView(popView), selectPosPO
					.getLatlng(), -80, null);

			mBaiduMap.showInfoWindow(infoWindow);
			seekBar.setProgress(index);

			// Asynchronous; the reply reads selectPosPO as it is when the reply arrives.
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
			// Set only for a valid index, so a rejected index keeps the previous selection.
			selectIndex = index;
			// Previous is disabled on the first point and next on the last, matching the bounds
			// checks in the click listeners.
			if (index == 0) {
				lastButton.setEnabled(false);
			} else {
				lastButton.setEnabled(true);
			}
			if (index == list.size() - 1) {
				nextButton.setEnabled(false);
			} else {
				nextButton.setEnabled(true);
			}
		}

		track_time_TextView.setText(Utils.getDateStrByCalendar(c1) + getString(R.string.to)
				+ Utils.getDateStrByCalendar(c2));
	}

	/**
	 * Used after a failed or empty fetch; it also hides the info window and keeps the date label
	 * current.
	 */
	private void hide() {
		mBaiduMap.clear();
		mBaiduMap.hideInfoWindow();
		seekBarLinearLayout.setVisibility(View.GONE);
		track_time_TextView.setText(Utils.getDateStrByCalendar(c1) + getString(R.string.to)
				+ Utils.getDateStrByCalendar(c2));
	}

	/**
	 * Forwards lifecycle calls to the MapView, as the Baidu map view requires.
	 */
	@Override
	protected void onPause() {
		if (mMapView != null)
			mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mMapView != null)
			mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mMapView != null)
			mMapView.onDestroy();
		if (mSearch != null)
			mSearch.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			View popView = getLayoutInflater().inflate(
					R.layout.baby_track_popview, null);
			popView.findViewById(R.id.imageView1).setVisibility(View.GONE);
			TextView addTextView = (TextView) popView
					.findViewById(R.id.addTextView);
			TextView radusTextView = (TextView) popView
					.findViewById(R.id.radusTextView);
			TextView babyNameTextView = (TextView) popView
					.findViewById(R.id.babyNameTextView);
			TextView timeTextView = (TextView) popView
					.findViewById(R.id.timeTextView);
			TextView batteryLevelTextView = (TextView) popView
					.findViewById(R.id.batteryLevelTextView);
			TextView providerTextView = (TextView) popView
					.findViewById(R.id.providerTextView);
			UserPO userPo = mApplication.getUserPo(selectPosPO.phoneNum);
			if (userPo != null) {
				babyNameTextView.setText(userPo.getShowName());
			}
			batteryLevelTextView.setText("电量：" + Math.round(selectPosPO.batteryLevel));
			String providerStr;
			if (selectPosPO.provider == 1) {
				providerStr = "(google)";
			} else if (selectPosPO.provider == 2) {
				providerStr = "(高德)";
			} else {
				providerStr = "(百度)";
			}
			providerTextView.setText("定位系统：" + providerStr);
			radusTextView.setText("误差值：" + selectPosPO.radius + "米");

			timeTextView.setText("时间："
					+ Utils.UTCTimeToString(selectPosPO.utcTime, "MM-dd HH:mm"));
			addTextView.setVisibility(View.VISIBLE);
			addTextView.setText("详细地址：" + result.getAddress());
			InfoWindow infoWindow = new InfoWindow(BitmapDescriptorFactory
					.fromView(popView), selectPosPO.getLatlng(), -80,
					null);

			mBaiduMap.showInfoWindow(infoWindow);

		}

	}

}
