/*
 * Holds a family member's profile merged from server JSON, with a display name and a three-way
 * status from getShowIsOn.
 */
package com.zentemex.po;

import com.zentemex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPO {
	public UserPO() {

	}

	public UserPO(JSONObject myObject) throws JSONException {
		this.update(myObject);
	}

	public void update(UserPO user) {
		
	}

	public void setIsOn(int isOn) {
		this.isOn = isOn;
	}

	/**
	 * Merges only the keys present. photoUrl is set to "" while still null, and version keeps its
	 * default of 1 unless the key is present.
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

			if (object.has("hasOpne")) {
				this.hasOpne = object.getInt("hasOpne");
			}
			
			if (object.has("version")) {
				this.version = object.getInt("version");
			}
		}
	}

	public String phoneNum;
	public String userName;
	public String email;
	public String photoUrl;

	public int powerTime;
	public int timesNum;

	private int isOn = 0;
	public int hasOpne = 0;
	public int version = 1;

	public String getShowName() {
		if (Utils.isNULL(this.userName)) {
			return this.phoneNum;
		}
		return this.userName;
	}

	/**
	 * Returns 1 when isOn is 1, else 2 when hasOpne is 0, else 0. isOn is checked first, so isOn 1
	 * with hasOpne 0 gives 1.
	 */
	public int getShowIsOn() {
		if (this.isOn == 1) {
			return 1;
		}
		if (this.hasOpne == 0) {
			return 2;
		}
		return 0;
	}
}
