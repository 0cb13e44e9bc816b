/*
 * Represents a message between phone numbers, parsed from server JSON, with display helpers.
 * getContentStr puts fixed texts in place of help and check messages. getFromToStr builds a
 * sender-to-recipient line from the viewer's number and the family names held in DemoApplication.
 */
package com.zentemex.po;

import android.util.Log;

import com.zentemex.map.DemoApplication;

import org.json.JSONObject;

public class MessagePO {

	/**
	 * Values of type; getContentStr treats TYPE_HELP and TYPE_CHECK specially and uses the stored
	 * content for every other type.
	 */
	public static final int TYPE_HELP = 1;
	public static final int TYPE_CHECK = 2;
	public static final int TYPE_CHAT = 3;
	public static final int TYPE_MESSAGE = 4;
	public static final int TYPE_SYSTEM = 10;

	/**
	 * Markers used in place of phone numbers for broadcast and system messages.
	 */
	public static final String USER_ALL = "all";
	public static final String USER_SYSTEM = "system";
	public static final String MESSAGE_HELP_CONTENT = "\u9047\u5230\u4e86\u7d27\u6025\u60c5\u51b5\uff0c\u9700\u8981\u5e2e\u52a9\uff01";
	public static final String MESSAGE_CHECK_CONTENT = "\u7b7e\u5230\u4f4d\u7f6e";
	public static final String MESSAGE1 = "\u8981\u665a\u70b9\u4e86,\u4e00\u4f1a\u513f\u624d\u5230";
	public static final String MESSAGE2 = "\u5df2\u7ecf\u51fa\u53d1\uff0c\u6b63\u5728\u8def\u4e0a";
	public static final String MESSAGE3 = "\u53bb\u54ea\u5403\u996d\u5462\uff1f";

	public MessagePO() {

	}

	/**
	 * Absent keys leave defaults; a wrong-typed value stops parsing there.
	 */
	public MessagePO(JSONObject object) {
		if (object != null) {
			try {
				if (object.has("messageId")) {
					this.messageId = object.getString("messageId");
				}
				if (object.has("fromPhoneNum")) {
					this.fromPhoneNum = object.getString("fromPhoneNum");
				}
				if (object.has("toPhoneNum")) {
					this.toPhoneNum = object.getString("toPhoneNum");
				}
				if (object.has("content")) {
					this.content = object.getString("content");
				}
				if (object.has("type")) {
					this.type = object.getInt("type");
				}
				if (object.has("utcTime")) {
					this.utcTime = object.getInt("utcTime");
				}
				if (object.has("posTime")) {
					this.posTime = object.getInt("posTime");
				}
			} catch (Exception e) {
				Log.e("PosPO", "\u5f02\u5e38");
			}
		}
	}

	/**
	 * Returns true when the viewer sent the message; phoneNum must not be null.
	 */
	public boolean isleft(String phoneNum) {
		if (phoneNum.equals(fromPhoneNum)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A message from system to all gets a fixed label. Otherwise each side has the viewer's
	 * number, then the system and all markers, replaced by fixed words. A result still longer than
	 * four characters is looked up as a family number and swapped for that member's display name
	 * when one exists.
	 */
	public String getFromToStr(String phoneNum,
			DemoApplication application) {
		if (USER_SYSTEM.equals(this.fromPhoneNum)
				&& USER_ALL.equals(this.toPhoneNum)) {
			return "\u7cfb\u7edf\u6d88\u606f";
		}
		String fromStr = this.fromPhoneNum;
		fromStr = fromStr.replace(phoneNum, "\u6211");
		fromStr = fromStr.replace(USER_SYSTEM, "\u7cfb\u7edf");
		fromStr = fromStr.replace(USER_ALL, "\u6240\u6709\u5bb6\u4eba");
		if (fromStr.length() > 4) {
			if (application.getUserName(fromStr) != null) {
				fromStr = application.getUserName(fromStr);
			}
		}

		String toStr = this.toPhoneNum;
		toStr = toStr.replace(phoneNum, "\u6211");
		toStr = toStr.replace(USER_SYSTEM, "\u7cfb\u7edf");
		toStr = toStr.replace(USER_ALL, "\u6240\u6709\u5bb6\u4eba");
		if (toStr.length() > 4) {
			if (application.getUserName(toStr) != null) {
				toStr = application.getUserName(toStr);
			}
		}
		return fromStr + "\u53d1\u7ed9" + toStr;
	}

	public String messageId;
	public String fromPhoneNum;
	public String toPhoneNum;
	public String content;
	public int type;
	public int utcTime;
	public int posTime;

	/**
	 * A null content is set to "" in place, so later reads see the empty string.
	 */
	public String getContentStr() {
		if (this.type == TYPE_HELP) {
			return MESSAGE_HELP_CONTENT;
		} else if (this.type == TYPE_CHECK) {
			return MESSAGE_CHECK_CONTENT;
		} else {
			if (this.content == null) {
				this.content = "";
			}
			return this.content;
		}
	}

	/**
	 * A posTime of 0 means no position is attached.
	 */
	public boolean hasPos() {
		return this.posTime == 0 ? false : true;
	}
}
