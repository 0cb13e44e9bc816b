/*
 * Holds a pair of phone numbers (phoneNumA, phoneNumB) under a checkId, parsed from server JSON.
 * Given one number of the pair, its helpers return the other number or tell which side it is on.
 * DemoApplication may attach a UserPO for the other side.
 */
package com.zentemex.po;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckPo {

	public String checkId;
	public String phoneNumA;
	public String phoneNumB;
	
	public UserPO userPO;

	public CheckPo(JSONObject myObject) throws JSONException {
		if (myObject.has("checkId")) {
			this.checkId = myObject.getString("checkId");
		}
		if (myObject.has("phoneNumA")) {
			this.phoneNumA = myObject.getString("phoneNumA");
		}
		if (myObject.has("phoneNumB")) {
			this.phoneNumB = myObject.getString("phoneNumB");
		}
		if (myObject.has("hasChecked")) {
			this.hasChecked = myObject.getInt("hasChecked");
		}
	}

	/**
	 * Returns 0 when akey is phoneNumA, else 1, even when akey matches neither.
	 */
	public int getAorB(String akey) {
		return (akey.equals(this.phoneNumA)) ? 0 : 1;
	}

	public String getShowName(String akey) {
		return (akey.equals(this.phoneNumA)) ? this.phoneNumB : this.phoneNumA;
	}

	public String getShowPhoneNum(String akey) {
		return (akey.equals(this.phoneNumA)) ? this.phoneNumB : this.phoneNumA;
	}

	int hasChecked;

}
