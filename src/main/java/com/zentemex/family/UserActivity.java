/*
 * Shows the saved user's account screen: phone number, name, remaining count, VIP status and
 * avatar. It also has entries that open editing, family, password, purchase, reward and cost
 * screens, plus logout. onCreate reads the cached user from mApplication, wires the views, then
 * calls refresh, which asks GetUserInfoService for fresh data. getMyUserHandler stores the reply
 * in mApplication, re-reads myUserPO and redraws through show. needRefresh decides whether onStart
 * reloads. isNeedShow lets the out-of-times alert appear only after the top-right refresh button.
 */
package com.zentemex.family;

import android.annotation.SuppressLint;
import android.content.Intent;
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

import com.alipay.sdk.pay.demo.BuyActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentemex.family.desk.CostDetialActivity;
import com.zentemex.po.MyUserPO;
import com.zentemex.po.UserPO;
import com.zentemex.service.GetUserInfoService;
import com.zentemex.utils.Utils;

import java.util.List;

import org.json.JSONObject;

/**
 * 用户页面
 */
public class UserActivity extends BaseActivity {

	/**
	 * Public and static, so it outlives one instance and can be set from other classes to ask for
	 * a reload on the next onStart; refresh sets it back to false as soon as a request is sent.
	 */
	public static boolean needRefresh = true;

	/**
	 * Cached user from mApplication, replaced after each successful reply; when null, refresh does
	 * nothing, show leaves the views as laid out and the buy entry shows a toast instead.
	 */
	MyUserPO myUserPO;
	private TextView phoneNumTextView;
	private TextView userNameTextView;
	private TextView VIPTimeTextView;// vip时间
	private TextView VIPTypeTextView;// vip类型

	// 头像
	View picTextView;
	ImageView picImageView;
	// 次数
	private TextView userTimes_tv;

	/**
	 * Set only by the top-right refresh button and cleared once the alert in show has been
	 * displayed, so ordinary starts do not pop the alert.
	 */
	boolean isNeedShow = false;

	// 图片加载器配置
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar) // 加载当中显示图片
			.showImageForEmptyUri(R.drawable.avatar)// 没有图片资源时显示图片
			.showImageOnFail(R.drawable.avatar) // 加载失败时显示图片
			.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.user);

		// Read before refresh runs, because refresh returns at once when no user is saved.
		myUserPO = mApplication.getMyUser(UserActivity.this);

		initHead();

		phoneNumTextView = (TextView) this.findViewById(R.id.phoneNumTextView);
		userNameTextView = (TextView) this.findViewById(R.id.userNameTextView);
		VIPTimeTextView = (TextView) this.findViewById(R.id.VIPTimeTextView);
		VIPTypeTextView = (TextView) this.findViewById(R.id.VIPTypeTextView);
		picTextView = this.findViewById(R.id.picTextView);
		picImageView = (ImageView) this.findViewById(R.id.picImageView);
		userTimes_tv = (TextView) this.findViewById(R.id.userTimes_tv);

		// 修改资料
		// 跳转到编辑用户信息界面
		this.findViewById(R.id.editorUserLinearLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						// Checks the application's copy rather than myUserPO, so the current saved
						// user decides whether editing opens.
						if (mApplication.getMyUser(UserActivity.this) == null) {
							return;
						}
						Intent it = new Intent(UserActivity.this,
								EditorUserActivity.class);
						startActivity(it);
					}
				});
		// 退出登录
		this.findViewById(R.id.button).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						// Clears application state before opening the start screen, and finish
						// removes this screen so Back cannot return to the logged-out account.
						mApplication.clear();
						startActivity(new Intent(UserActivity.this,
								StartHelpActivity.class));
						finish();
					}
				});
		// 添加家人
		this.findViewById(R.id.addFamilyLinearLayout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						startActivity(new Intent(UserActivity.this,
								BindFamilyActivity.class));
					}
				});
		// 删除家人
		this.findViewById(R.id.deleteFamilyLinearLayout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						List<UserPO> familyList = mApplication
								.getFamilyList();
						// A null list and an empty list both count as having no family and only
						// show the message.
						if (familyList == null || familyList.size() == 0) {
							Utils.show(UserActivity.this, "您还没有添加成功任何家人");
							return;
						}
						startActivity(new Intent(UserActivity.this,
								DeleteFamilyActivity.class));
					}
				});
		// 修改密码
		this.findViewById(R.id.modifyPasswordLinearLayout)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						startActivity(new Intent(UserActivity.this,
								EditPasswordActivity.class));
					}
				});
		// 购买界面
		this.findViewById(R.id.buyLinearLayout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {
							return;
						}
						if(myUserPO==null){
						
							Utils.show(UserActivity.this, "无法获取到用户帐号，请查看网络连接情况或刷新");
							return;
						}
						Intent it = new Intent(
								UserActivity.this,
								BuyActivity.class);
						startActivity(it);
					}
				});
		// 悬赏界面
				this.findViewById(R.id.jiangliLinearLayout).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (Utils.isFastDoubleClick()) {
									return;
								}
								Intent it = new Intent(
										UserActivity.this,
								JiangliActivity.class);
						startActivity(it);
							}
						});
				
			// 消费记录
								this.findViewById(R.id.costDetialLinearLayout).setOnClickListener(
										new OnClickListener() {

											@Override
											public void onClick(View v) {
												if (Utils.isFastDoubleClick()) {
													return;
												}
												Intent it = new Intent(
														UserActivity.this,
								CostDetialActivity.class);
						startActivity(it);
							}
						});
				
		// The first load; because refresh clears needRefresh, the onStart that follows onCreate
		// only calls show and sends no second request, unless myUserPO was null and refresh
		// returned before clearing the flag.
		refresh();
	}

	/**
	 * 刷新
	 */
	private void refresh() {
		if (myUserPO == null) {// 没有保存的用户，无从刷新
			return;
		}
		// Hidden again by getMyUserHandler on whatever reply arrives.
		progressBar.setVisibility(View.VISIBLE);
		new GetUserInfoService().getMyUserData(myUserPO.phoneNum,
				UserActivity.this, getMyUserHandler);
		// Cleared when the request is sent, not when it succeeds, so a failed request is not
		// retried automatically on the next start.
		needRefresh = false;
	}

	/**
	 * 根据用户信息显示界面
	 */
	private void show() {
		if (myUserPO != null) {
			phoneNumTextView.setText(myUserPO.phoneNum);
			userNameTextView.setText(myUserPO.userName);
			// Concatenating with an empty string hands setText text, so a number is shown as
			// digits rather than looked up as a resource id.
			userTimes_tv.setText(myUserPO.timesNum + "");
			// VIP status comes from mApplication, not from a field here; the expiry time is
			// formatted only for VIP users and is blank otherwise.
			boolean v=mApplication.isVIP(this);
			VIPTypeTextView.setText(v? "VIP"
					: "普通用户");
			VIPTimeTextView.setText( v?Utils.UTCTimeToString(
					myUserPO.powerTime, "yyyy-MM-dd HH:mm")
					: "");
			// With no photo URL the placeholder stays visible and nothing is loaded; while loading
			// or on failure, options show the default avatar.
			if (!Utils.isNULL(myUserPO.photoUrl)) {
				picTextView.setVisibility(View.GONE);
				imageLoader.displayImage(myUserPO.photoUrl, picImageView,
						options);
			}
				// Both conditions must hold: on an automatic refresh isNeedShow is false, so no
				// alert appears even when the user has no times left.
				if (mApplication.isNoTimes(getApplicationContext())&&isNeedShow) {
					Utils.showAlertDialog("提醒", R.string.times_up_bug,
							UserActivity.this);
					isNeedShow=false;
				}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// show runs on every start with the cached data, and runs again with fresh data when the
		// reply arrives.
		if (needRefresh) {
			refresh();
		}
		show();
	}

	@SuppressLint("HandlerLeak")
	Handler getMyUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			// 0 means success with a JSONObject in obj; 1 and 2 only show a network toast; any
			// other code just hides the progress bar.
			switch (msg.what) {
			case 0:
				// The JSON is stored first and then read back, so myUserPO matches the form the
				// application keeps.
				mApplication.setMyUser((JSONObject) msg.obj,UserActivity.this);
				myUserPO = mApplication.getMyUser(getApplicationContext());
				show();
				break;
			case 1:
			case 2:
				Toast.makeText(UserActivity.this, "请查看网络状况", Toast.LENGTH_SHORT)
						.show();
				break;	
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("我的帐户");

		rightTopButton.setText("刷新");
		rightTopButton.setVisibility(View.VISIBLE);
		rightTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before refresh so the show triggered by this reply can raise the
				// out-of-times alert.
				isNeedShow=true;
				refresh();
			}
		});
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
