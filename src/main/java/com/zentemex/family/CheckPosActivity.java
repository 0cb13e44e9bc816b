/*
 * Sends a check-in as soon as the screen opens: it locates the device, uploads the fix, and sends
 * a check-type message with empty text. The recipient comes from the intent's "target" extra, or
 * is "all" if that extra is absent. Location, upload and send each answer on their own Handler in
 * that order, under one 30-second timeout. On success it pushes to the target or to everyone,
 * marks the message list for refresh and opens the detail screen; failures and the timeout show a
 * toast and close.
 */
package com.zentemex.family;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.melvirex.SendPushService;
import com.zentemex.family.desk.MessageActivity;
import com.zentemex.po.MessagePO;
import com.zentemex.service.CacheManager;
import com.zentemex.service.LocateBaiduPosService;
import com.zentemex.service.SendMessageService;
import com.zentemex.service.UpdatePosService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 签到界面
 * 
 * 
 */
public class CheckPosActivity extends TongjiActivity {

	Timer timer;

	LocateBaiduPosService locateBaiduPosService;
	UpdatePosService updatePosService;
	SendMessageService sendMessageService;

	/**
	 * Set when the user backs out or the screen is destroyed. A send result arriving afterwards
	 * then neither pushes nor opens the detail screen, although the message itself has already
	 * gone.
	 */
	private boolean hasCancel = false;
	/**
	 * Lets only the first location fix trigger an upload.
	 */
	private boolean needUpPos = false;
	private String target = "all";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_pos);
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hasCancel = true;
				finish();
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String temp = bundle.getString("target");
				if (temp != null) {
					target = temp;
				}
			}
		}

		// The timer thread posts what 1 to the locate handler, so a timeout is reported on the
		// main thread. The timer is cancelled by any send result or by an upload failure.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				locateBaiduHandler.sendEmptyMessage(1);
			}
		}, 1000 * 30);

		locateBaiduPosService = new LocateBaiduPosService(getApplicationContext(), locateBaiduHandler);
		locateBaiduPosService.locate();
		needUpPos = true;
		updatePosService = new UpdatePosService();
		sendMessageService = new SendMessageService();

	}

	Handler locateBaiduHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				BDLocation location = (BDLocation) msg.obj;
				CacheManager.setMyBDLocation(location);
				locateBaiduPosService.stop();
				if (needUpPos) {
					updatePosService.update(location, updatePosHandler, CacheManager.getPhoneNum(CheckPosActivity.this));
					needUpPos = false;
				}
				break;
			case 1:
				Toast.makeText(CheckPosActivity.this, "签到失败，请查看网络状况或者安全软件阻止了获取位置权限", Toast.LENGTH_LONG).show();
				timer.cancel();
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
				// The upload gives the position time in obj, and its text must parse as an
				// integer: "1234" becomes 1234.
				int posTime = Integer.valueOf(msg.obj.toString());
				// 如果目标不是all，则发送给特定的人
				sendMessageService.sendMessage(CheckPosActivity.this, handler, CacheManager.getPhoneNum(CheckPosActivity.this), target, "",
						MessagePO.TYPE_CHECK, posTime);
				break;
			case 1:
				Toast.makeText(CheckPosActivity.this, "上传位置失败，请查看网络状况", Toast.LENGTH_LONG).show();
				if (timer != null) {
					timer.cancel();
				}
				finish();
				break;
			}
		}
	};

	// 发送消息的异步处理
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 发送成功
				if (timer != null) {
					timer.cancel();
				}
				if (!hasCancel) {
					SendPushService sendPushService = new SendPushService();
					// Only a target of exactly "all" notifies every member; any other value is
					// passed on as a single recipient.
					if (target.equals("all")) {
						sendPushService.sendAll(CacheManager.getPhoneNum(CheckPosActivity.this), "CHECKPOS", null);
					}
					else{
						sendPushService.send(CacheManager.getPhoneNum(CheckPosActivity.this), target, "CHECKPOS", null);
					}
					Intent intent = new Intent(CheckPosActivity.this, CheckPosDetialActivity.class);
					// The target is passed on so the detail screen can name the recipient.
					intent.putExtra("target", target);
					startActivity(intent);
					MessageActivity.needRefresh = true;
					finish();
				}
				break;
			case 1:
				Toast.makeText(CheckPosActivity.this, "发送签到消息失败，请查看网络状况", Toast.LENGTH_LONG).show();
				if (timer != null) {
					timer.cancel();
				}
				CheckPosActivity.this.finish();
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		if (timer != null) {
			// 结束定时器
			timer.cancel();
		}
		// Marking the screen cancelled here also covers closing by system back or by the timeout,
		// not only by the button.
		hasCancel = true;
		locateBaiduPosService.stop();
		super.onDestroy();
	}
}
