/*
 * Records one change to a user's remaining times, read field by field from server JSON. getTypeStr
 * picks a fixed display label from type and, for type 2, from the sign of pointDetial.
 */
package com.zentemex.po;

import android.util.Log;

import org.json.JSONObject;

public class CostDetialPO {

	public CostDetialPO() {

	}

	/**
	 * Missing keys leave fields at 0 or null; a wrong-typed value stops parsing and keeps the
	 * fields read so far.
	 */
	public CostDetialPO(JSONObject object) {
		if (object != null) {
			try {
				if (object.has("point")) {
					this.point = object.getInt("point");
				}
				if (object.has("utcTime")) {
					this.utcTime = object.getInt("utcTime");
				}
				if (object.has("pointDetial")) {
					this.pointDetial = object.getInt("pointDetial");
				}
				if (object.has("type")) {
					this.type = object.getInt("type");
				}
				if (object.has("targetPhoneNum")) {
					this.targetPhoneNum = object.getString("targetPhoneNum");
				}
			} catch (Exception e) {
				Log.e("CostDetialPO", "\u5f02\u5e38");
			}
		}
	}

	public int point;
	public int utcTime;
	public int pointDetial;
	public int type;
	public String targetPhoneNum;

	/**
	 * Type 2 with pointDetial 0, or any type outside 0 to 3, gives the empty string.
	 */
	public CharSequence getTypeStr() {
		if (this.type == 0) {
			return "\u5b9a\u4f4d\u6210\u529f\u6d88\u8017\u6b21\u6570";
		} else if (this.type == 1) {
			return "\u5728\u7ebf\u5145\u503c\u6b21\u6570";
		} else if (this.type == 2 && this.pointDetial > 0) {
			return "\u7ba1\u7406\u5458\u6dfb\u52a0\u6b21\u6570";
		} else if (this.type == 2 && this.pointDetial < 0) {
			return "\u7ba1\u7406\u5458\u6263\u9664\u6b21\u6570";
		} else if (this.type == 3) {
			return "\u5728\u7ebf\u5145\u503cVIP";
		}

		return "";
	}
}
