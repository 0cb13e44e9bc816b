/*
 * Represents a system notice read from server JSON: id, text, time and url, each set only when its
 * key is present. A parse error is logged and keeps the fields read so far.
 */
package com.zentemex.po;

import android.util.Log;

import org.json.JSONObject;

public class MessageSystemPO {

	public MessageSystemPO() {

	}

	public MessageSystemPO(JSONObject object) {
		if (object != null) {
			try {
				if (object.has("messageId")) {
					this.messageId = object.getString("messageId");
				}
				if (object.has("content")) {
					this.content = object.getString("content");
				}
				if (object.has("utcTime")) {
					this.utcTime = object.getInt("utcTime");
				}
				if (object.has("url")) {
					this.url = object.getString("url");
				}
			} catch (Exception e) {
				Log.e("MessageSystemPO", "\u5f02\u5e38");
			}
		}
	}

	public String messageId;
	public String content;
	public int utcTime;
	public String url;

}
