/*
 * Fetches the server's pending push messages for the saved phone number on a worker thread. Each
 * array item is sent as a JSON string to PushMessageReceiver.doMessage on the main looper, one
 * Message per item, in array order.
 */
package com.zentemex.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melvirex.PushMessageReceiver;
import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取还没收到的推送消息，逐条交给PushMessageReceiver处理(已处理过的消息它会跳过)
 */
public class GetMessageService {
	private Context mContext;
	private String phoneNum;

	public void getMessage(Context context) {
		// Keeps the application context, so the worker thread holds no reference to an activity.
		mContext = context.getApplicationContext();
		phoneNum = CacheManager.getPhoneNum(mContext);
		// Nothing is requested until a phone number has been saved.
		if (Utils.isNULL(phoneNum)) {
			return;
		}
		new Thread(runnable).start();
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				String result = CustomerHttpClient.get("http://api.example/jsp"
						+ "/pos/getPushMessage.jsp?phoneNum=" + phoneNum);
				JSONObject ret = new JSONObject(result);
				// A non-zero status, or any network or parse error, ends without posting anything;
				// the error is only logged.
				if (ret.getInt("status") == 0) {
					JSONArray data = ret.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						Message message = new Message();
						message.obj = data.getJSONObject(i).toString();
						handler.sendMessage(message);
					}
				}
			} catch (Exception e) {
				Log.e("getPushMessage", e.toString());
			}
		}
	};

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				// An exception from one message is caught here, so the messages after it are still
				// processed.
				PushMessageReceiver.doMessage(mContext, (String) msg.obj);
			} catch (Exception e) {
				Log.e("getPushMessage", e.toString());
			}
		}
	};
}
