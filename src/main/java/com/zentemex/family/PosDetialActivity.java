/*
 * Shows one family member's profile, online state and last known position, and lets the user
 * refresh it or open related screens. onCreate takes the member's phone number from the "phoneNum"
 * extra and looks the member up in the application cache, and show() draws the member and the
 * matching cached position. getPos() starts three requests: the position, the caller's remaining
 * times count and the member's info. Each reply comes back to its own Handler, which updates the
 * cache or userPO and calls show() again. show() also runs in onStart and whenever the
 * UPDATE_Show_ACTION_Pos broadcast arrives, and the static needRefresh flag makes the next
 * onResume fetch again.
 */
package com.zentemex.family;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvirex.SendPushService;
import com.zentemex.family.desk.MessageActivity;
import com.zentemex.po.PosPO;
import com.zentemex.po.UserPO;
import com.zentemex.service.CacheManager;
import com.zentemex.service.GetPosService;
import com.zentemex.service.GetUserInfoService;
import com.zentemex.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own geocoder listener, so reverse-geocode replies started in show() come
 * back to onGetReverseGeoCodeResult.
 */
public class PosDetialActivity extends BaseActivity implements
		OnGetGeoCoderResultListener {

	ImageView nextImageView;
	TextView lastTimeTextView;
	TextView lngTextView;
	TextView latTextView;
	TextView addTextView;
	TextView radusTextView;
	TextView userNameTextView;
	TextView phoneNumTextView;
	View picTextView;
	ImageView picImageView;
	View offlineLinearLayout;
	TextView onlineTextView;
	ImageView onlineImageView;
	TextView batteryLevelTextView;

	/**
	 * Member being shown. It is null when the extra is missing or the number is not cached.
	 * onCreate then returns early, and show() and getPos() check for null, so both do nothing.
	 */
	private UserPO userPO;
	public SharedPreferences userSetting;

	/**
	 * Created only after userPO is found. show() reaches reverseGeoCode only with a non-null
	 * userPO, so it never runs before this exists.
	 */
	GeoCoder mSearch = null;

	String Tag = "详细位置";

	UpdateShowPosDetialReceiver updateReceiver;
	/**
	 * Any broadcast with this action makes show() redraw from the cache, without a network fetch.
	 */
	public static final String UPDATE_Show_ACTION_Pos = "com.zentemex.family.UPDATE_Show_ACTION_Pos";

	IntentFilter intentFilter;

	/**
	 * Static, so it is shared by every instance. getPos() clears it and onResume fetches only
	 * while it is true.
	 */
	public static boolean needRefresh = false;

	/**
	 * The avatar drawable fills in while loading, when the photo URL is empty and when decoding
	 * fails.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar) // 设置图片下载期间显示的图片
			.showImageForEmptyUri(R.drawable.avatar) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.avatar) // 设置图片加载或解码过程中发生错误显示的图片
			.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
			.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
			.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
			.build();
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);

		setContentView(R.layout.pos_detial);

		phoneNumTextView = (TextView) findViewById(R.id.phoneNumTextView);
		userNameTextView = (TextView) findViewById(R.id.userNameTextView);
		picTextView = findViewById(R.id.picTextView);
		picImageView = (ImageView) findViewById(R.id.picImageView);
		nextImageView = (ImageView) findViewById(R.id.nextImageView);
		batteryLevelTextView = (TextView) findViewById(R.id.batteryLevelTextView);
		onlineTextView = (TextView) findViewById(R.id.onlineTextView);
		onlineImageView = (ImageView) findViewById(R.id.onlineImageView);
		offlineLinearLayout = findViewById(R.id.offlineLinearLayout);
		offlineLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignores a second tap in quick succession so the help page is not opened twice.
				if (Utils.isFastDoubleClick()) {
					return;
				}
				Intent intent = new Intent(PosDetialActivity.this,
						com.zentemex.family.HelpWebActivity.class);
				intent.putExtra("myUrl",
						"http://www.family-locator.example/help/problem.html");

				startActivity(intent);
			}
		});
		lastTimeTextView = (TextView) findViewById(R.id.lastTimeTextView);
		radusTextView = (TextView) findViewById(R.id.radusTextView);
		lngTextView = (TextView) findViewById(R.id.lngTextView);
		latTextView = (TextView) findViewById(R.id.latTextView);
		addTextView = (TextView) findViewById(R.id.addTextView);

		initHead();

		Intent intent = getIntent();

		if (intent != null && intent.getExtras() != null) {
			// The number is read only when the extra is non-empty, and it must match a member in
			// the application cache.
			if (!Utils.isNULL(intent.getExtras().getString("phoneNum"))) {
				String phoneNum = intent.getExtras().getString("phoneNum");
				userPO = mApplication.getUserPo(phoneNum);
			}
		}

		// Returning here leaves the buttons, geocoder and receiver unset. onDestroy checks for
		// null, so tearing down still works.
		if (userPO == null) {
			Utils.showAlertDialog("提示", Tag + "出错了", PosDetialActivity.this);
			return;
		}

		findViewById(R.id.mapButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						PosDetialActivity.this.finish();

					}
				});

		findViewById(R.id.posZhiLingButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						// Members reporting a version below 39 get an upgrade alert instead of the
						// command screen.
						if (userPO.version < 39) {
							Utils.showAlertDialog("提示","家人安装的版本太低了，请给家人安装4.0及以上或最新版本\n 官网下载地址：www.family-locator.example",
									PosDetialActivity.this);
						} else {
						// When no times are left, the alert is shown instead of opening the
						// screen. The track button does the same.
						if (mApplication.isNoTimes(PosDetialActivity.this)) {
							showTimeIsOutAlert();
							return;
						}
						Intent intent = new Intent(PosDetialActivity.this,
								ZLPOSActivity.class);
						intent.putExtra("phoneNum", userPO.phoneNum);
						startActivity(intent);
						}

					}
				});

		findViewById(R.id.getMessageButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						Intent intent = new Intent(PosDetialActivity.this,
								MessageActivity.class);
						// The member's phone number goes in the "selectType" extra of the message
						// screen.
						intent.putExtra("selectType", userPO.phoneNum);
						startActivity(intent);

					}
				});

		findViewById(R.id.trackButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						if (mApplication.isNoTimes(PosDetialActivity.this)) {
							showTimeIsOutAlert();
							return;
						}
						Intent intent = new Intent(PosDetialActivity.this,
								BabyTrackMapActivity.class);
						intent.putExtra("phoneNum", userPO.phoneNum);
						startActivity(intent);

					}
				});
		// The listener and receiver are set up before getPos(), so replies that arrive early still
		// have somewhere to go.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		registerReceiver();
		getPos();
	}

	/**
	 * The receiver and filter are built lazily, and registration happens on every call.
	 * unregisterReceiver nulls the field, so the next call builds a new one.
	 */
	public void registerReceiver() {
		if (updateReceiver == null) {
			updateReceiver = new UpdateShowPosDetialReceiver();
			intentFilter = new IntentFilter();
			intentFilter
					.addAction(PosDetialActivity.UPDATE_Show_ACTION_Pos);
		}
		// This calls the framework's two-argument registerReceiver, not this method.
		registerReceiver(updateReceiver, intentFilter);
	}

	public void unregisterReceiver() {
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver must be unregistered and the geocoder released before the activity goes
		// away.
		unregisterReceiver();
		if (mSearch != null)
			mSearch.destroy();
		super.onDestroy();
	}

	class UpdateShowPosDetialReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			show();
		}
	}

	/**
	 * what 0 carries the times count as text, parsed with Integer.valueOf (for example "5" becomes
	 * 5), stored in the application and then redrawn. Any other code shows a network toast.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler getMyTimesNumHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int timesNum = Integer.valueOf(msg.obj.toString());
				mApplication.updateTimesNum(PosDetialActivity.this, timesNum);
				show();
				break;
			case 1:
				Toast.makeText(PosDetialActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				Toast.makeText(PosDetialActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT)
						.show();
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws from the cache on every start, before any fresh data arrives.
		show();
		if (!PushManager.isPushEnabled(this)) {
			PushManager.resumeWork(this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cached data was already drawn in onStart, so this fetches only when needRefresh was
		// set.
		if (needRefresh) {
			getPos();
		}
	}

	@Override
	protected void initHead() {
		super.initHead();

		headTextView.setText(Tag);

		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightTopButton.setVisibility(View.VISIBLE);
		rightTopButton.setText(R.string.refresh);

		// The refresh button repeats the whole fetch in getPos().
		rightTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getPos();
			}
		});
	}

	private void show() {
		if (userPO != null) {
			phoneNumTextView.setText(userPO.phoneNum);
			userNameTextView.setText(userPO.userName);
			if (!Utils.isNULL(userPO.photoUrl)) {
				picTextView.setVisibility(View.GONE);
				imageLoader
						.displayImage(userPO.photoUrl, picImageView, options);
			}
			// 1 means online and 2 means not installed, and both hide the help row. Any other
			// value counts as offline and shows the row that opens the help page.
			int showIsOn = userPO.getShowIsOn();
			if (showIsOn == 1) {// 在线
				onlineTextView.setText(R.string.online);
				onlineImageView
						.setImageResource(android.R.drawable.presence_online);
				offlineLinearLayout.setVisibility(View.GONE);
			} else if (showIsOn == 2) {// 未安装
				onlineTextView.setText(R.string.un_install);
				onlineImageView
						.setImageResource(android.R.drawable.presence_offline);
				offlineLinearLayout.setVisibility(View.GONE);
			} else {// 离线
				offlineLinearLayout.setVisibility(View.VISIBLE);
				onlineTextView.setText(R.string.offline);
				onlineImageView
						.setImageResource(android.R.drawable.presence_offline);
			}

			PosPO posPO = mApplication.getPosByPhoneNum(userPO.phoneNum);
			if (posPO != null) {
				batteryLevelTextView.setText(posPO.batteryLevel + "");
				String isgps;
				// A label for provider is added to both coordinates. 1 gives "(google)", 2 gives
				// "(高德)" and anything else gives "(百度)", so latitude 39.9 with provider 3 reads
				// "39.9(百度)".
				if (posPO.provider == 1) {
					isgps = "(google)";
				} else if (posPO.provider == 2) {
					isgps = "(高德)";
				} else {
					isgps = "(百度)";
				}

				latTextView.setText(posPO.getLatlng().latitude + isgps);
				lngTextView.setText(posPO.getLatlng().longitude + isgps);
				// Rounded to whole metres, so a radius of 12.6 shows "13米".
				radusTextView.setText(Math.round(posPO.radius) + "米");
				lastTimeTextView.setText(Utils.UTCTimeToString(posPO.utcTime));
				// The lookup is asynchronous, and the address field changes only when the callback
				// reports success.
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(posPO.getLatlng()));
			} else {
				// With no cached position, the fields are cleared and the address reads "未知".
				latTextView.setText("");
				lngTextView.setText("");
				radusTextView.setText("");
				lastTimeTextView.setText("");
				addTextView.setText("未知");
			}
		}
	}

	private void getPos() {
		// Cleared first, so a later onResume does not fetch again unless the flag is set anew.
		needRefresh = false;
		if (userPO != null) {
			GetPosService getPosService = new GetPosService();
			getPosService.get(posHandler, userPO.phoneNum);
			new GetUserInfoService().getMyTimesNum(
					CacheManager.getPhoneNum(PosDetialActivity.this),
					getMyTimesNumHandler);
			new GetUserInfoService().getFamilyInfo(userPO.phoneNum,
					userInfoHandler);
			// Members that are not online, whether offline or not installed, also get a REFRESH
			// push sent from the current user's number.
			if (userPO.getShowIsOn() != 1) {
				SendPushService sendPushService = new SendPushService();
				sendPushService.send(
						CacheManager.getPhoneNum(PosDetialActivity.this),
						userPO.phoneNum, "REFRESH", null);
			}

			// Only posHandler hides this bar. The other two replies leave it as it is.
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler posHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			// Hidden before the switch so every outcome, success or failure, removes it.
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				// The new positions are merged into the shared cache, and show() then picks this
				// member's entry by phone number.
				List<PosPO> posPOs = (List<PosPO>) msg.obj;
				mApplication.updatePos(posPOs);
				show();
				break;
			case 1:
				Toast.makeText(PosDetialActivity.this, "刷新失败，请查看网络状况",
						Toast.LENGTH_SHORT).show();
				break;
			// Code 2 means the member has never uploaded a position, which is not treated as a
			// network failure.
			case 2:
				Toast.makeText(PosDetialActivity.this, "对方还没有上传过位置",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(PosDetialActivity.this, "刷新失败，请查看网络状况",
						Toast.LENGTH_SHORT).show();
				break;
			}

			super.handleMessage(msg);
		}
	};

	public void showTimeIsOutAlert() {
		try {
			AlertDialog.Builder startInfoBuilder = new AlertDialog.Builder(this);
			startInfoBuilder.setTitle(R.string.tixing);
			startInfoBuilder.setMessage(R.string.times_up_bug);
			// Not cancelable, so the dialog closes only through OK, which opens UserActivity.
			// Exceptions from building or showing it are swallowed.
			startInfoBuilder.setCancelable(false);
			startInfoBuilder.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(PosDetialActivity.this,
									UserActivity.class);
							startActivity(intent);
						}
					}).show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null or failed result leaves whatever address text was there before.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
		} else {
			addTextView.setText(result.getAddress());
		}
	}

	@SuppressLint("HandlerLeak")
	Handler userInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// Code 0 merges the member's JSON into userPO. A JSONException is printed, but
				// show() still redraws with whatever was applied. Other codes are ignored without
				// a message.
				JSONObject jsonObject = (JSONObject) msg.obj;
				try {
					userPO.update(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				show();
				break;
			default:

				break;
			}

			super.handleMessage(msg);
		}
	};
}
