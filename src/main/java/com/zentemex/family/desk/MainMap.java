/*
 * Builds and drives the desktop's map page: it inflates main_map, embeds a map view and binds the
 * toolbar buttons to activities or map actions. Data arrives through asynchronous services that
 * answer via Handlers. A family fetch (from init(), the refresh button, or onResume() when
 * positions are missing) rebuilds the horizontal member list, saves the family phone string and
 * requests positions, which posHandler stores in the application before showPos() draws a marker
 * and accuracy circle per member. Marker taps, list taps and checkFamily all open the info window
 * through showPopUpWindow, which records selectIndex so later redraws reopen it. The host must
 * forward onPause, onResume and onDestroy to keep the map view's lifecycle in step.
 */
package com.zentemex.family.desk;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvirex.PushMessageReceiver;
import com.melvirex.SendPushService;
import com.zentemex.family.BindFamilyActivity;
import com.zentemex.family.BindFamilyAgainActivity;
import com.zentemex.family.BindFamilyPassActivity;
import com.zentemex.family.ChatPosActivity;
import com.zentemex.family.CheckPosActivity;
import com.zentemex.family.PosDetialActivity;
import com.zentemex.family.R;
import com.zentemex.family.StartHelpActivity;
import com.zentemex.family.WarnHelpPosActivity;
import com.zentemex.map.DemoApplication;
import com.zentemex.po.CheckPo;
import com.zentemex.po.PosPO;
import com.zentemex.po.UserPO;
import com.zentemex.service.CacheManager;
import com.zentemex.service.GetMyFamilyService;
import com.zentemex.service.GetPosService;
import com.zentemex.service.GetUserInfoService;
import com.zentemex.service.LocateBaiduPosService;
import com.zentemex.service.StartService;
import com.zentemex.utils.HorizontalListView;
import com.zentemex.utils.Utils;

import java.util.List;

/**
 * Hosted by the desktop as a page through DeskBaseInterface: getView hands out the inflated
 * layout, and setOnOpenListener supplies the callback the top-left button fires.
 */
public class MainMap implements DeskBaseInterface {

	// 百度地图
	MapView mMapView = null;
	BaiduMap mBaiduMap;

	// UI相关
	RadioGroup.OnCheckedChangeListener radioButtonListener = null;
	Button requestLocButton = null;
	/**
	 * Set by the locate button so the next fix recenters the map; locateBaiduHandler clears it
	 * after recentering.
	 */
	boolean isRequest = false;// 是否手动触发请求定位
	/**
	 * Makes the very first fix recenter the camera without a button press; any fix turns it false.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	/**
	 * Zoom floor used when centering on a member: the map zooms in to this level only when it is
	 * currently below it, and is never zoomed out.
	 */
	final int locZoomLevel = 16;

	LocateBaiduPosService locateBaiduPosService;

	private DemoApplication mApplication;
	private Context mContext;
	private DesktopActivity mActivity;

	private HorizListAdapter mListAdapter;
	private HorizontalListView mListView;
	private View mainView;
	private View hasNoSettingImageView;
	View showRunningServiceLinearLayout;
	View progressBarView;
	private SharedPreferences userSetting;
	private FlipperLayout.OnOpenListener mOnOpenListener;

	/**
	 * Every avatar load falls back to R.drawable.avatar while loading, on an empty URI or on
	 * failure; RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar) // 设置图片在下载期间显示的图片
			.showImageForEmptyUri(R.drawable.avatar)// 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.avatar) // 设置图片加载/解码过程中错误时候显示的图片
			.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
			.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
			.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
			.build();// 构建完成
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Index into posList of the member whose info window was last shown, -1 for none; only
	 * showPopUpWindow sets it, and it survives map taps and redraws so showPos can reopen the
	 * window.
	 */
	private int selectIndex = -1;
	/**
	 * Snapshot of mApplication.getFamilyPosList() taken by showPos; it stays null until the first
	 * showPos, and checkFamily reports no location while it is null.
	 */
	List<PosPO> posList;

	/**
	 * The signed-in user's number, reread in initMyFamily; the adapter compares check entries
	 * against it.
	 */
	private String phoneNum;

	/**
	 * findViewById must run before setListener because it creates the map, mBaiduMap and the
	 * location service that setListener then wires up.
	 */
	public MainMap(DemoApplication application, Context context,
			DesktopActivity activity) {
		mApplication = application;
		mContext = context;
		mActivity = activity;
		mainView = LayoutInflater.from(mContext).inflate(R.layout.main_map,
				null);

		userSetting = mContext.getSharedPreferences("userSetting",
				Context.MODE_PRIVATE);
		phoneNum = CacheManager.getPhoneNum(mContext);
		findViewById();
		setListener();
	}

	@Override
	public View getView() {
		return mainView;

	}

	@Override
	public void setOnOpenListener(FlipperLayout.OnOpenListener onOpenListener) {
		mOnOpenListener = onOpenListener;

	}

	/**
	 * Opens PosDetialActivity for the member at selectIndex; the range check ignores taps while
	 * nothing is selected or the index no longer fits the list.
	 */
	private InfoWindow.OnInfoWindowClickListener popUpListener = new InfoWindow.OnInfoWindowClickListener() {
		public void onInfoWindowClick() {
			if (Utils.isFastDoubleClick()) {
				return;
			}
			// An entry with an empty phone number opens nothing.
			if (posList.size() > selectIndex && selectIndex > -1) {
				PosPO posPO = posList.get(selectIndex);
				String selectPhoneNum = posPO.phoneNum;
				if (!Utils.isNULL(selectPhoneNum)) {
					Intent intent = new Intent(mActivity,
							PosDetialActivity.class);
					intent.putExtra("phoneNum", selectPhoneNum);
					mContext.startActivity(intent);
				}
			}
		}
	};

	/**
	 * Loads the family, refreshes the service banner and starts one location request;
	 * locateBaiduHandler stops the service after the first fix.
	 */
	public void init() {
		initMyFamily();
		showIsExistService();
		locateBaiduPosService.locate();
	}

	@Override
	public void findViewById() {
		showRunningServiceLinearLayout = mainView
				.findViewById(R.id.showRunningServiceLinearLayout);
		// 地图初始化
		ViewGroup mapContainer = (ViewGroup) mainView
				.findViewById(R.id.mapContainer);
		// Zoom and scale controls are turned off, and the map view is built in code and added to
		// mapContainer filling it.
		BaiduMapOptions options = new BaiduMapOptions();
		options.zoomControlsEnabled(false);
		options.scaleControlEnabled(false);

		mMapView = new MapView(mContext, options);
		RelativeLayout.LayoutParams params_map = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mapContainer.addView(mMapView, params_map);

		mBaiduMap = mMapView.getMap();
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		// Location results come back as messages to locateBaiduHandler; the service gets the
		// application context, not the activity.
		locateBaiduPosService = new LocateBaiduPosService(
				mContext.getApplicationContext(), locateBaiduHandler);

		mListView = (HorizontalListView) mainView.findViewById(R.id.listview);
		hasNoSettingImageView = mainView
				.findViewById(R.id.hasNoSettingImageView);
	}

	@Override
	public void setListener() {
		// 需要打开设置
		showRunningServiceLinearLayout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						mActivity.startSettingApkIntent();
					}
				});
		// The loading overlay starts hidden; its empty click handler makes it clickable, so taps
		// on it are consumed instead of passing through.
		progressBarView = mainView.findViewById(R.id.progressBarView);
		progressBarView.setVisibility(View.GONE);
		progressBarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		mainView.findViewById(R.id.btn_leftTop).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						if (mOnOpenListener != null) {
							mOnOpenListener.open();
						}
					}
				});

		mainView.findViewById(R.id.btn_alert).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						mActivity.startActivity(new Intent(mActivity,
								WarnHelpPosActivity.class));
					}
				});
		mainView.findViewById(R.id.btn_chat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						mActivity.startActivity(new Intent(mActivity,
								ChatPosActivity.class));
					}
				});

		mainView.findViewById(R.id.btn_check).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						mActivity.startActivity(new Intent(mActivity,
								CheckPosActivity.class));
					}
				});

		mainView.findViewById(R.id.addBabyImageView).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						mActivity.startActivity(new Intent(mActivity,
								BindFamilyActivity.class));
					}
				});

		// 定位图标监听
		mainView.findViewById(R.id.locbutton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						// Marks the request as manual so the coming fix recenters even after the
						// first one.
						isRequest = true;
						locateBaiduPosService.locate();
						Utils.show(mContext.getApplicationContext(), "正在定位…");
					}
				});

		// 切换地图
		mainView.findViewById(R.id.chanageMapButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						// Toggles satellite and normal; any type other than satellite switches to
						// satellite.
						if (mBaiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE) {
							mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
						} else {
							mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
						}
						Toast.makeText(mActivity, "切换地图…", Toast.LENGTH_SHORT)
								.show();
					}
				});

		mainView.findViewById(R.id.refreshButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						// Refresh reloads the user's own data through the activity's handler as
						// well as the family and their positions.
						new GetUserInfoService().getMyUserData(phoneNum,
								mActivity, mActivity.getMyUserHandler);
						initMyFamily();
						Toast.makeText(mActivity, "刷新我的家人信息…",
								Toast.LENGTH_SHORT).show();
					}
				});
		View settingButton = mainView.findViewById(R.id.settingButton);
		// The CacheManager test flag hides the settings button; it stays clickable in code either
		// way.
		if (CacheManager.isTestForXiaoMi(mContext)) {
			settingButton.setVisibility(View.GONE);
		} else {
			settingButton.setVisibility(View.VISIBLE);
		}
		settingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				}
				mActivity.startSettingApkIntent();
			}
		});

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			/**
			 * 地图单击事件回调函数
			 * 
			 * @param point
			 *            点击的地理坐标
			 */
			public void onMapClick(LatLng point) {
				// Only hides the window; selectIndex is kept, so the next showPos reopens it.
				mBaiduMap.hideInfoWindow();
			}

			/**
			 * 地图内 Poi 单击事件回调函数
			 * 
			 * @param poi
			 *            点击的 poi 信息
			 */
			public boolean onMapPoiClick(MapPoi poi) {
				// Returning false leaves POI taps to the map's default handling.
				return false;
			}
		});

		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			/**
			 * 地图 Marker 覆盖物点击事件监听函数
			 * 
			 * @param marker
			 *            被点击的 marker
			 */
			public boolean onMarkerClick(final Marker marker) {
				// Each marker's title is its index in posList, so title "2" opens the window for
				// posList.get(2); a non-numeric title is swallowed, and returning true consumes
				// the tap either way.
				try {
					String title = marker.getTitle();
					int index = Integer.valueOf(title);
					showPopUpWindow(index);
				} catch (Exception e) {

				}
				return true;
			}
		});
	}

	/**
	 * Shows the reminder icon when the package named by StartService.ctrtrte is missing, or
	 * installed with a version code below CacheManager.posVersion (installed 3, required 5 gives
	 * visible). When installed, the banner is hidden and the background service is started. The
	 * CacheManager test flag hides both views regardless.
	 */
	private void showIsExistService() {
		boolean needShowTixing = false;
		boolean isExistService = Utils.isExistPackage(mActivity,
				StartService.ctrtrte);
		if (isExistService) {
			showRunningServiceLinearLayout.setVisibility(View.GONE);
			Utils.isServiceRunning(mActivity,
					"com.zentemex.pos.BackService");
			StartService.startBackService(mContext);
			int currentVersion = Utils.getVersionCode(mContext,
					StartService.ctrtrte);

			if (currentVersion < CacheManager.posVersion) {
				needShowTixing = true;
			}

		} else {
			showRunningServiceLinearLayout.setVisibility(View.VISIBLE);
			needShowTixing = true;
		}
		hasNoSettingImageView
				.setVisibility(needShowTixing ? View.VISIBLE : View.GONE);
		if (CacheManager.isTestForXiaoMi(mContext)) {
			showRunningServiceLinearLayout.setVisibility(View.GONE);
			hasNoSettingImageView.setVisibility(View.GONE);
		}

	}

	/**
	 * Public and static, so any code can ask for a reload; onResume reloads the family when it is
	 * true, and initMyFamily resets it once the request is sent.
	 */
	public static Boolean needRefresh = false;

	/**
	 * Without a stored phone number the user is sent to StartHelpActivity and the desktop
	 * finishes; otherwise the family fetch replies to getMyFamilyHandler while the loading overlay
	 * shows.
	 */
	private void initMyFamily() {
		phoneNum = CacheManager.getPhoneNum(mActivity);
		if (Utils.isNULL(phoneNum)) {
			mActivity.startActivity(new Intent(mActivity,
					StartHelpActivity.class));
			mActivity.finish();
		} else {
			new GetMyFamilyService().getData(mActivity, getMyFamilyHandler,
					mApplication);
			if (progressBarView != null) {
				progressBarView.setVisibility(View.VISIBLE);
			}
			needRefresh = false;
		}
	}

	/**
	 * A fresh adapter is built on each call because HorizListAdapter reads the check and family
	 * lists from the application only in its constructor.
	 */
	private void showList() {
		mListAdapter = new HorizListAdapter(mContext);
		mListView.setAdapter(mListAdapter);

	}

	/**
	 * Redraws from the application's cached positions, so it can run both after a fetch and on
	 * resume without network.
	 */
	private void showPos() {
		if (mMapView == null || mBaiduMap == null) {
			return;
		}
		try {
			// Removes all earlier overlays so a redraw never doubles markers or circles.
			mBaiduMap.clear();
			posList = mApplication
					.getFamilyPosList();
			if (posList != null && posList.size() > 0) {
				for (int i = 0; i < posList.size(); i++) {
					PosPO posPO = posList.get(i);
					if (posPO != null) {
						boolean isReal = false;
						// A position is fresh when its utcTime is less than 600 behind
						// CacheManager.getFuWuQiTime(): with server time 10000 and utcTime 9500
						// the gap is 500, giving the pos icon; a gap of 600 or more gives pos_hui.
						if (CacheManager.getFuWuQiTime()
								- posPO.utcTime < 600) {
							isReal = true;
						}

						LatLng latLng = posPO.getLatlng();
						BitmapDescriptor bitmap = isReal ? BitmapDescriptorFactory
								.fromResource(R.drawable.pos) : BitmapDescriptorFactory
								.fromResource(R.drawable.pos_hui);
						OverlayOptions ooA = new MarkerOptions()
								.position(latLng).icon(bitmap).zIndex(9)
								.draggable(false).title("" + i);
						mBaiduMap.addOverlay(ooA);

						// Grey stroke by default, switched to blue by the same freshness test that
						// picks the marker icon.
						int strokeColor = Color.argb(40, 96, 96, 96);
						if (CacheManager.getFuWuQiTime()
								- posPO.utcTime < 600) {
							strokeColor = Color.argb(40, 0, 0, 255);
						}

						// Circle radius is the entry's radius, the same value the info window
						// shows as the error in metres.
						OverlayOptions ooCircle = new CircleOptions()
								.fillColor(0x400000FF).center(latLng)
								.stroke(new Stroke(1, strokeColor))
								.radius(posPO.radius);
						mBaiduMap.addOverlay(ooCircle);
					}
				}
				// Reopens the window and recenters on the previously selected member after every
				// redraw, when that index still fits the new list.
				if (posList.size() > selectIndex && selectIndex > -1) {
					PosPO posPO = posList.get(selectIndex);
					if (posPO != null) {
						showPopUpWindow(selectIndex);
						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLng(posPO.getLatlng());
						// Keeps the current zoom when it is already 16 or more; otherwise pans and
						// zooms to 16 in one animation.
						if (mBaiduMap.getMapStatus().zoom < locZoomLevel) {
							u = MapStatusUpdateFactory
									.newLatLngZoom(posPO.getLatlng(),
											locZoomLevel);
						}
						mBaiduMap.animateMapStatus(u);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Index -1 hides the window; an out-of-range index does nothing and keeps selectIndex. A valid
	 * one becomes selectIndex and fills babypopview with the member's name (only when the
	 * application knows that number), radius and last update time, then renders it as a bitmap
	 * anchored at the position with popUpListener attached.
	 */
	private void showPopUpWindow(int index) {
		if (mBaiduMap != null) {
			if (index == -1) {
				mBaiduMap.hideInfoWindow();
			} else {
				if (posList != null && posList.size() > 0
						&& posList.size() > index) {
					selectIndex = index;
					PosPO posPO = posList.get(index);
					View popView = mActivity.getLayoutInflater().inflate(
							R.layout.babypopview, null);
					TextView radusTextView = (TextView) popView
							.findViewById(R.id.radusTextView);
					TextView babyNameTextView = (TextView) popView
							.findViewById(R.id.babyNameTextView);
					TextView timeTextView = (TextView) popView
							.findViewById(R.id.timeTextView);
					if (mApplication.getUserPo(posPO.phoneNum) != null) {
						babyNameTextView.setText(mApplication.getUserPo(
								posPO.phoneNum).getShowName());
					}
					radusTextView.setText("误差值：" + posPO.radius + "米");
					timeTextView.setText("更新于" + CacheManager
							.getLateTime2(posPO.utcTime));

					InfoWindow infoWindow = new InfoWindow(
							(BitmapDescriptorFactory.fromView(popView)),
							posPO.getLatlng(), -80, popUpListener);
					mBaiduMap.showInfoWindow(infoWindow);
				}
			}
		}
	}

	/**
	 * Shows the check_pos layout in a cancelable dialog; any exception while building or showing
	 * it is ignored.
	 */
	public void showTimeOutAlert() {
		try {
			View check_open_error = mActivity.getLayoutInflater().inflate(
					R.layout.check_pos, null);
			// 设定弹出框的显示属性
			AlertDialog.Builder startInfoBuilder = new AlertDialog.Builder(
					mActivity);
			startInfoBuilder.setView(check_open_error);
			startInfoBuilder.setCancelable(true);
			AlertDialog startInfoAlertDialog = startInfoBuilder.create();
			startInfoAlertDialog.show();

		} catch (Exception e) {
		}

	}

	/**
	 * Finds the member by phone number in posList, opens its window and centers on it. An entry
	 * with batteryLevel and radius both 0 counts as having no location, and no match also ends in
	 * the "no location" message.
	 */
	public void checkFamily(String phoneNum) {
		UserPO userPO = mApplication.getUserPo(phoneNum);
		if (userPO == null || posList == null) {
			// Falls back to the raw phone number when the application has no user for it.
			Utils.show(mActivity, "没有获取到" + (userPO == null ? phoneNum : userPO.userName) + "位置");
			return;
		}
		for (int i = 0; i < posList.size(); i++) {
			PosPO posPo = posList.get(i);
			if (posPo != null) {
				// Stops at the first entry with a matching number, so a duplicate later in the
				// list is never shown.
				if (userPO.phoneNum.equals(posPo.phoneNum)) {
					if (posPo.batteryLevel == 0 && posPo.radius == 0) {
						Utils.show(mActivity, "没有获取到" + userPO.userName
								+ "位置");
						return;
					} else {
						showPopUpWindow(i);
						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLng(posPo.getLatlng());
						// Same zoom rule as showPos: zoom in to locZoomLevel only from below.
						if (mBaiduMap.getMapStatus().zoom < locZoomLevel) {
							u = MapStatusUpdateFactory.newLatLngZoom(
									posPo.getLatlng(), locZoomLevel);
						}
						mBaiduMap.animateMapStatus(u);
						return;
					}
				}
			}
		}
		Utils.show(mActivity, "没有获取到" + userPO.userName + "位置");
	}

	/**
	 * Always hides the loading overlay first; what 0 is success, what 1 shows the no-network
	 * message, others are ignored.
	 */
	private Handler getMyFamilyHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			progressBarView.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				// The list is redrawn right away with the new family, before any pending check's
				// user details arrive.
				showList();
				// When the application reports a check for this user, that user's details are
				// fetched for getCheckUserHandler.
				String phoneNum = mApplication.getCheckPhoneNum(CacheManager
						.getPhoneNum(mActivity));
				if (!Utils.isNULL(phoneNum)) {
					new GetUserInfoService().getData(phoneNum, mActivity,
							getCheckUserHandler);
				}

				// Sends a REFRESH push for the user's number through SendPushService.sendAll.
				new SendPushService().sendAll(
						CacheManager.getPhoneNum(mActivity), "REFRESH",
						null);
				String familyPhoneNumArrayString = mApplication
						.getFamilyPhoneNumArrayString();
				// Saves the family number string under familyPhoneNumArrayString in userSetting.
				SharedPreferences.Editor e = userSetting.edit();
				e.putString("familyPhoneNumArrayString",
						familyPhoneNumArrayString);
				e.commit();
				// Positions are fetched only when there are family numbers; otherwise showPos
				// draws whatever the application already holds, and the overlay is shown again
				// while the fetch runs.
				if (!Utils.isNULL(familyPhoneNumArrayString)) {
					new GetPosService().get(posHandler,
							familyPhoneNumArrayString);
					progressBarView.setVisibility(View.VISIBLE);
				} else {
					showPos();
				}
				break;
			case 1:
				Utils.show(mActivity, R.string.no_net_show);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * On success merges the fetched users into the application's check list and rebuilds the list
	 * so their photos and names appear; other results do nothing.
	 */
	Handler getCheckUserHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				List<UserPO> list = (List<UserPO>) msg.obj;

				mApplication.updateCheckListUserInfo(list,CacheManager.getPhoneNum(mActivity));
				showList();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * what 0 carries a BDLocation fix, what 1 reports failure; exceptions are logged, not thrown.
	 */
	Handler locateBaiduHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			try {
				switch (msg.what) {
				case 0:
					BDLocation location = (BDLocation) msg.obj;
					// map view 销毁后不在处理新接收的位置
					if (location == null || mMapView == null) {
						return;
					}
					// Caches the fix in CacheManager before drawing it.
					CacheManager.setMyBDLocation(location);
					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(location.getRadius())
							// 此处设置开发者获取到的方向信息，顺时针0-360
							.direction(100).latitude(location.getLatitude())
							.longitude(location.getLongitude()).build();
					mBaiduMap.setMyLocationData(locData);
					// Recenters only for the first fix or a manual request, keeping the user's own
					// panning otherwise.
					if (isRequest || isFirstLoc) {
						isRequest = false;
						LatLng ll = new LatLng(location.getLatitude(),
								location.getLongitude());
						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLng(ll);
						mBaiduMap.animateMapStatus(u);
					}
					isFirstLoc = false;
					// One fix per request: the service stops after each success, and the locate
					// button restarts it.
					locateBaiduPosService.stop();
					break;
				case 1:
					Toast.makeText(mActivity, "定位失败，请查看网络状况或者安全软件阻止了获取位置权限",
							Toast.LENGTH_LONG).show();
					break;
				}

			} catch (Exception e) {
				Log.e("locateBaiduHandler", e.toString());
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * what 0 stores the new list and redraws; what 2 redraws the cached positions; what 1 and any
	 * other value show the refresh-failed toast.
	 */
	Handler posHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			progressBarView.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				// This local list only feeds the application; the field posList is refreshed by
				// showPos.
				List<PosPO> posList = (List<PosPO>) msg.obj;
				mApplication.updatePos(posList);
				showPos();
				break;
			case 1:
				Toast.makeText(mActivity, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				showPos();
				break;
			default:
				Toast.makeText(mActivity, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Cancels the notification posted under PushMessageReceiver.notification_ID_MainActivity.
	 */
	private void clearNotification(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(PushMessageReceiver.notification_ID_MainActivity);
	}

	public void onPause() {
		mMapView.onPause();
	}

	/**
	 * Reloads the family when positions or the family list are missing or needRefresh is set,
	 * otherwise just redraws the cached positions. It also restarts push work if it is off and
	 * clears the notification. Any exception is swallowed.
	 */
	public void onResume() {
		try {

			mMapView.onResume();
			List<PosPO> posList = mApplication
					.getFamilyPosList();
			if (posList == null || posList.size() == 0
					|| mApplication.getFamilyList() == null || needRefresh) {
				initMyFamily();
			} else {
				showPos();
			}
			if (!PushManager.isPushEnabled(mContext)) {
				PushManager.resumeWork(mContext);
			}
			clearNotification(mContext);
			showIsExistService();

		} catch (Exception e) {
		}
	}

	/**
	 * Destroys the location service before the map view.
	 */
	public void onDestroy() {

		if (locateBaiduPosService != null) {
			locateBaiduPosService.destroy();
		}
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
	}

	/**
	 * Caches one row's views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView picImageView;
		ImageView smallImageView;
		TextView textView;
	}

	/**
	 * Shows pending check entries first, then family members. With 2 checks and 3 members getCount
	 * gives 5, position 3 maps to familyList.get(1), and position 5 yields null.
	 */
	private class HorizListAdapter extends BaseAdapter {

		private Context mContext;
		private List<CheckPo> checkList;
		private List<UserPO> familyList;

		public HorizListAdapter(Context context) {
			mContext = context;
			checkList = mApplication.getCheckList();
			familyList = mApplication.getFamilyList();
		}

		@Override
		public int getCount() {
			int count1 = 0;
			int count2 = 0;
			if (checkList != null) {
				count1 = checkList.size();
			}
			if (familyList != null) {
				count2 = familyList.size();
			}
			return count1 + count2;
		}

		@Override
		public Object getItem(int position) {
			int count1 = 0;
			int count2 = 0;
			if (checkList != null) {
				count1 = checkList.size();
			}
			if (familyList != null) {
				count2 = familyList.size();
			}
			// The count1 > 0 test keeps an empty checkList from being read.
			if (position < count1 && count1 > 0) {
				return checkList.get(position);
			} else if (position >= count1 && position < count1 + count2) {
				return familyList.get(position - count1);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.list_item_family_pic, null);
				holder = new ViewHolder();
				holder.picImageView = (ImageView) convertView
						.findViewById(R.id.picImageView);
				holder.smallImageView = (ImageView) convertView
						.findViewById(R.id.smallImageView);
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Object object = getItem(position);
			// A check row shows the photo without text, or the default avatar with the check's
			// name. Its badge is need_new_check1 when getAorB for the user's number is 0,
			// otherwise need_new_check2.
			if (object instanceof CheckPo) {
				CheckPo checkPo = (CheckPo) object;
				UserPO userPO = checkPo.userPO;
				if (userPO != null && !Utils.isNULL(userPO.photoUrl)) {
					imageLoader.displayImage(userPO.photoUrl,
							holder.picImageView, options);
					holder.textView.setText("");
				} else {
					holder.picImageView.setImageResource(R.drawable.avatar);
					holder.textView.setText(checkPo.getShowName(phoneNum));
				}
				holder.smallImageView.setVisibility(View.VISIBLE);
				if (checkPo.getAorB(phoneNum) == 0) {
					holder.smallImageView
							.setImageResource(R.drawable.need_new_check1);
				} else {
					holder.smallImageView
							.setImageResource(R.drawable.need_new_check2);
				}
			} else {
				// Every view is reset here because a recycled row may come from a check row with a
				// visible badge and old text.
				UserPO userPO = (UserPO) object;
				holder.picImageView.setImageResource(R.drawable.avatar);
				holder.smallImageView
						.setImageResource(R.drawable.has_new_message);
				holder.smallImageView.setVisibility(View.GONE);
				if (!Utils.isNULL(userPO.photoUrl)) {
					imageLoader.displayImage(userPO.photoUrl,
							holder.picImageView, options);
					holder.textView.setText("");
				} else {
					holder.textView.setText(userPO.getShowName());
				}
			}

			// A new listener is set on each bind because a recycled view's position changes.
			convertView.setOnClickListener(new LineListener(position));
			return convertView;
		}

		/**
		 * Keeps the row position so a tap resolves the item through getItem at click time.
		 */
		class LineListener implements View.OnClickListener {
			private int position;

			LineListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				Object object = getItem(position);
				if (object instanceof CheckPo) {
					CheckPo checkPo = (CheckPo) object;
					// getAorB 0 opens BindFamilyAgainActivity with checkId and phoneNumB; any
					// other value opens BindFamilyPassActivity with checkId and phoneNumA.
					if (checkPo.getAorB(phoneNum) == 0) {
						Intent myIntent = new Intent(mContext,
								BindFamilyAgainActivity.class);
						myIntent.putExtra("checkId", checkPo.checkId);
						myIntent.putExtra("phoneNumB", checkPo.phoneNumB);
						mActivity.startActivity(myIntent);
					} else {
						Intent myIntent = new Intent(mContext,
								BindFamilyPassActivity.class);
						myIntent.putExtra("checkId", checkPo.checkId);
						myIntent.putExtra("phoneNumA", checkPo.phoneNumA);
						mActivity.startActivity(myIntent);
					}

				} else {
					// A family row tap centers the map on that member through checkFamily.
					UserPO userPO = (UserPO) object;
					checkFamily(userPO.phoneNum);
				}

			}
		}
	}

}
