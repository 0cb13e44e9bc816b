/*
 * Lets the user send one of three stored quick messages, or typed text, to all family members
 * together with a fresh position. Each send first locates the device, then uploads the fix, then
 * posts the chat message with the returned position time. Each step reports to its own Handler, in
 * that order. One Timer gives the whole chain 30 seconds. On success a push goes out and the
 * detail screen opens; a failure or the timeout shows a toast and closes the screen.
 */
package com.zentemex.family;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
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
 * 发送带位置的快捷消息
 * 
 * 
 */
public class ChatPosActivity extends TongjiActivity {

	/**
	 * Hold the three quick messages loaded from preferences; the current text of each is what its
	 * button sends.
	 */
	TextView msgTextView1;
	TextView msgTextView2;
	TextView msgTextView3;
	EditText msgEditText;

	public SharedPreferences userSetting;
	Timer timer;

	View progressBarView;

	LocateBaiduPosService locateBaiduPosService;
	UpdatePosService updatePosService;
	SendMessageService sendMessageService;
	/**
	 * Text of the message being sent, kept here because it is only used later, when the upload
	 * result arrives.
	 */
	String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_pos);

		progressBarView = findViewById(R.id.progressBarView);
		// The empty click listener makes the overlay consume taps, so the buttons underneath
		// cannot start a second send while one is in progress.
		progressBarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		msgTextView1 = (TextView) findViewById(R.id.msgTextView1);
		msgTextView2 = (TextView) findViewById(R.id.msgTextView2);
		msgTextView3 = (TextView) findViewById(R.id.msgTextView3);
		msgEditText = (EditText) findViewById(R.id.msgEditText);

		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		// These defaults apply until the editor screen saves its own values under the same keys.
		String msg1 = userSetting.getString("msg1", "要晚点了,一会儿才到");
		String msg2 = userSetting.getString("msg2", "已经出发，正在路上");
		String msg3 = userSetting.getString("msg3", "去哪吃饭呢？");
		msgTextView1.setText(msg1);
		msgTextView2.setText(msg2);
		msgTextView3.setText(msg3);

		// 发送快捷消息1
		findViewById(R.id.buttonLinearLayout1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = msgTextView1.getText().toString().trim();
				sendMessage(msg);
			}
		});

		// 发送快捷消息2
		findViewById(R.id.buttonLinearLayout2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = msgTextView2.getText().toString().trim();
				sendMessage(msg);
			}
		});

		// 发送快捷消息3
		findViewById(R.id.buttonLinearLayout3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = msgTextView3.getText().toString().trim();
				sendMessage(msg);
			}
		});

		findViewById(R.id.editorButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					Intent intent = new Intent(ChatPosActivity.this, ChatPosEditorActivity.class);
					startActivity(intent);
					// This screen closes, so after saving, the editor returns to the previous
					// screen instead of here.
					finish();
				}
			}
		});

		findViewById(R.id.cancelbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = msgEditText.getText().toString().trim();
				if (Utils.isNULL(msg)) {
					Utils.show(ChatPosActivity.this, "请输入自定义的消息内容");
				}
				else{
					sendMessage(msg);
				}
			}
		});

		locateBaiduPosService = new LocateBaiduPosService(getApplicationContext(), locateBaiduHandler);
		updatePosService = new UpdatePosService();
		sendMessageService = new SendMessageService();

	}

	/**
	 * Set on each send so that only the first location fix afterwards triggers an upload; the
	 * locate handler clears it once used.
	 */
	private boolean needUpPos = false;

	/**
	 * 发送消息
	 */
	private void sendMessage(String msg) {
		if (!Utils.isFastDoubleClick()) {
			// A repeat send replaces the previous timeout, so only the newest request can time
			// out.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			content = msg;
			// The 30-second timeout covers locating, uploading and sending together. It is
			// cancelled only by a send result, an upload failure or onDestroy.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The TimerTask runs on the timer's own thread, so it posts what 1 to the
					// Handler, and the failure is handled on the main thread.
					locateBaiduHandler.sendEmptyMessage(1);
				}
			}, 1000 * 30);
			locateBaiduPosService.locate();
			needUpPos = true;
			progressBarView.setVisibility(View.VISIBLE);
		}
	}

	Handler locateBaiduHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// A fix arrives as what 0 with the BDLocation in obj. It is cached so that
				// ChatPosDetialActivity can show it after the send.
				BDLocation location = (BDLocation) msg.obj;
				CacheManager.setMyBDLocation(location);
				locateBaiduPosService.stop();
				if (needUpPos) {
					updatePosService.update(location, updatePosHandler, CacheManager.getPhoneNum(ChatPosActivity.this));
					needUpPos = false;
				}
				break;
			case 1:
				Toast.makeText(ChatPosActivity.this, "签到失败，请查看网络状况或者安全软件阻止了获取位置权限", Toast.LENGTH_LONG).show();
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
				if (isFinishing()) {// 已按超时报了失败并关闭，不再发送
					break;
				}
				// The upload result carries the position time in obj, and its text must parse as a
				// whole number: "1234" becomes 1234, while anything else makes valueOf throw.
				int posTime = Integer.valueOf(msg.obj.toString());
				// The target "all" sends the text to every member as a chat-type message; the
				// outcome arrives in handler.
				sendMessageService.sendMessage(ChatPosActivity.this, handler, CacheManager.getPhoneNum(ChatPosActivity.this), "all", content, MessagePO.TYPE_CHAT, posTime);
				break;
			case 1:
				progressBarView.setVisibility(View.GONE);
				Toast.makeText(ChatPosActivity.this, "上传位置失败，请查看网络状况", Toast.LENGTH_LONG).show();
				timer.cancel();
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
				timer.cancel();
				progressBarView.setVisibility(View.GONE);
				// Members get the CHATPOS push only after the message itself has been accepted.
				SendPushService sendPushService = new SendPushService();
				sendPushService.sendAll(CacheManager.getPhoneNum(ChatPosActivity.this), "CHATPOS", null);
				Intent intent = new Intent(ChatPosActivity.this, ChatPosDetialActivity.class);
				startActivity(intent);
				finish();
				break;
			case 1:
				Toast.makeText(ChatPosActivity.this, "发送签到消息失败，请查看网络状况", Toast.LENGTH_LONG).show();
				timer.cancel();
				ChatPosActivity.this.finish();
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		// Stopping both here ends the timeout, and any locating still running, when the screen
		// closes early, for example by cancel.
		if (timer != null) {
			// 结束定时器
			timer.cancel();
		}
		locateBaiduPosService.stop();
		super.onDestroy();
	}
}
