/*
 * Holds the signed-in user's profile and balance (powerTime, timesNum), created or merged from
 * server JSON. The user is shown by name, or by phone number when the name is empty.
 */
package com.zentemex.po;

import com.zentemex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUserPO {
	public MyUserPO() {

	}

	public MyUserPO(JSONObject myObject) throws JSONException {
		this.update(myObject);
	}

	/**
	 * Merges only the keys present, so a partial object keeps the other fields. photoUrl is never
	 * left null, and a wrong-typed value throws JSONException midway.
	 */
	public void update(JSONObject object) throws JSONException {
		if (object != null) {
			if (object.has("phoneNum")) {
				this.phoneNum = object.getString("phoneNum");
			}
			if (object.has("userName")) {
				this.userName = object.getString("userName");
			}
			if (object.has("email")) {
				this.email = object.getString("email");
			}
			if (object.has("photoUrl")) {
				this.photoUrl = object.getString("photoUrl");
			}
			if (this.photoUrl == null) {
				this.photoUrl = "";
			}

			if (object.has("powerTime")) {
				this.powerTime = object.getInt("powerTime");
			}
			if (object.has("timesNum")) {
				this.timesNum = object.getInt("timesNum");
			}
		}
	}

	public String phoneNum;
	public String userName;
	public String email;
	public String photoUrl;

	public int powerTime;
	public int timesNum;

	public String getShowName() {
		if (Utils.isNULL(this.userName)) {
			return this.phoneNum;
		}
		return this.userName;
	}

}
