/*
 * Counts down, then sends a help alert carrying the phone's position. A one-second timer posts
 * ticks to runHandler, which lowers helpSecond, updates the label and vibrates, then calls send
 * once the count runs out. send starts a 30-second timeout and a location request. The fix is
 * cached and uploaded, the returned position time goes into the help message, and success opens
 * the detail screen and sends a push. Location and upload failures call helpPosFaile to send the
 * alert without a position, and every ending path closes the screen.
 */
package com.zentemex.family;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.melvirex.SendPushService;
import com.zentemex.po.MessagePO;
import com.zentemex.service.CacheManager;
import com.zentemex.service.LocateBaiduPosService;
import com.zentemex.service.SendMessageService;
import com.zentemex.service.UpdatePosService;
import com.zentemex.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 倒计时后定位并发送求救消息
 */
public class WarnHelpPosActivity extends TongjiActivity {

	TextView secondTextView;
	Timer timer, // 定位超时计时器
			timeRun;
	/**
	 * Traced from 5: ticks at 1 to 5 seconds show 4, 3, 2, 1, 0 and vibrate each time; the tick at
	 * 6 seconds sees 0 and calls send.
	 */
	int helpSecond = 5;// 倒计时秒数
	SendMessageService sendMessageService;
	UpdatePosService updatePosService;
	LocateBaiduPosService locateBaiduPosService;
	public SharedPreferences userSetting;

	View progressBarView;

	/**
	 * 定位完毕后是否需要上传位置
	 */
	private boolean needUpPos = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warn_pos);
		userSetting = this.getSharedPreferences("userSetting", MODE_PRIVATE);
		findViewById(R.id.buttonLinearLayout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Either timer may still be null, since timer exists only after send has
						// run.
						if (timer != null) {
							timer.cancel();
						}
						if (timeRun != null) {
							timeRun.cancel();
						}
						finish();
					}
				});

		// The overlay gets an empty click listener below so taps while it is visible are consumed
		// instead of reaching the views underneath.
		progressBarView = this.findViewById(R.id.progressBarView);
		// 拦截进度层下方的点击
		progressBarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		secondTextView = (TextView) this.findViewById(R.id.secondTextView);
		locateBaiduPosService = new LocateBaiduPosService(
				getApplicationContext(), locateBaiduHandler);
		updatePosService = new UpdatePosService();
		sendMessageService = new SendMessageService();
		// First tick after one second, then every second; TimerTask runs on a background thread,
		// so it only posts to runHandler, which updates views on the main thread.
		timeRun = new Timer();
		timeRun.schedule(new TimerTask() {
			@Override
			public void run() {
				runHandler.sendEmptyMessage(0);
			}
		}, 1000L, 1000L);

		// When getNetType reports -1, tries to switch mobile data on so locating and sending can
		// use the network.
		if (Utils.getNetType(this) == -1) {
			Utils.setMobileNetEnable(this);
		}
	}

	/**
	 * 开始发送求救信息
	 */
	private void send() {
		// Cancels any earlier timeout so only one is ever pending.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Posts what 1 to locateBaiduHandler after 30000 ms; it is cancelled only on the final
		// reply paths, so locating, uploading and sending must all finish within 30 seconds or the
		// failure path runs.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				locateBaiduHandler.sendEmptyMessage(1);
			}
		}, 30000L);
		locateBaiduPosService.locate();
		// Lets only the first fix after send be uploaded; locateBaiduHandler clears it when it
		// starts the upload.
		needUpPos = true;
		progressBarView.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取位置失败，上传位置失败后的处理
	 */
	private void helpPosFaile() {
		// Sent with no handler and 0 in the last argument, where the success path passes the
		// upload's position time.
		sendMessageService.sendMessage(this, null,
				CacheManager.getPhoneNum(this), "all", "", MessagePO.TYPE_HELP, 0);
		// 发送手机通知
		new SendPushService().sendAll(
				CacheManager.getPhoneNum(this), "HELP",
				null);
	}

	Handler runHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				// The countdown timer is cancelled before send so send runs only once.
				if (helpSecond < 1) {
					timeRun.cancel();
					send();
				} else {
					helpSecond--;
					secondTextView.setText(helpSecond + "");
					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
							.vibrate(500);
				}
				break;
			}
		}
	};
	/**
	 * 位置获取结果回复
	 */
	Handler locateBaiduHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Cached so WarnHelpPosDetialActivity can read this fix when it opens.
				BDLocation lo = (BDLocation) msg.obj;
				CacheManager.setMyBDLocation(lo);
				// Locating stops after the first fix.
				locateBaiduPosService.stop();
				if (needUpPos) {
					updatePosService.update(lo, updatePosHandler,
							CacheManager
							.getPhoneNum(WarnHelpPosActivity.this));
					needUpPos = false;
				}
				break;
			case 1:
				helpPosFaile();
				Toast.makeText(WarnHelpPosActivity.this,
						"获取位置失败，请查看网络状况或者安全软件阻止了获取位置权限",
						Toast.LENGTH_LONG).show();
				timer.cancel();
				progressBarView.setVisibility(View.GONE);
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
	Handler updatePosHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// obj is parsed as an integer position time; text that is not a number throws
				// NumberFormatException.
				int posTime = Integer.valueOf(msg.obj.toString());
				// 发送信息
				sendMessageService.sendMessage(WarnHelpPosActivity.this,
						handler, CacheManager
						.getPhoneNum(WarnHelpPosActivity.this),
						"all", "", MessagePO.TYPE_HELP, posTime);
				break;
			case 1:
				helpPosFaile();
				Toast.makeText(WarnHelpPosActivity.this,
						"上传位置失败，请查看网络状况", Toast.LENGTH_LONG)
						.show();
				timer.cancel();
				progressBarView.setVisibility(View.GONE);
				finish();
				break;
			// Any other code is handled like code 1.
			default:
				helpPosFaile();
				Toast.makeText(WarnHelpPosActivity.this,
						"上传位置失败，请查看网络状况", Toast.LENGTH_LONG)
						.show();
				timer.cancel();
				progressBarView.setVisibility(View.GONE);
				finish();
				break;
			}
		};
	};

	/**
	 * 发送求救消息后的回复
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success: hide the overlay, cancel the timeout, open the detail screen, send the
			// push, then close.
			case 0:
				progressBarView.setVisibility(View.GONE);
				timer.cancel();
				startActivity(new Intent(WarnHelpPosActivity.this,
						WarnHelpPosDetialActivity.class));
				// 发送手机通知
				new SendPushService().sendAll(
						CacheManager.getPhoneNum(WarnHelpPosActivity.this), "HELP",
						null);
				finish();
				break;
			case 1:
				Toast.makeText(WarnHelpPosActivity.this,
						"发送求救消息失败，请查看网络状况", Toast.LENGTH_LONG)
						.show();
				timer.cancel();
				progressBarView.setVisibility(View.GONE);
				finish();
				break;
			default:
				progressBarView.setVisibility(View.GONE);
				Toast.makeText(WarnHelpPosActivity.this,
						"发送求救消息失败，请查看网络状况", Toast.LENGTH_LONG)
						.show();
				timer.cancel();
				finish();
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		if (timeRun != null) {
			timeRun.cancel();
		}
		// Stops locating on every exit, including Cancel during the countdown.
		locateBaiduPosService.stop();
		super.onDestroy();
	}

}
