/*
 * Holds app-wide state for one signed-in user: that user (myUser), family members, check records
 * and the newest position per phone number. Other code reaches it through getInstance once
 * onCreate has run. Server JSON arrays replace familyList and checkList, while updatePos merges
 * positions into posMap by utcTime. setMyUser saves myUser's fields in the "userSetting"
 * preferences file, so getMyUser can rebuild them after a restart; clear blanks those values and
 * resets every collection. onCreate also starts the map SDK, the shared ImageLoader and a
 * background face-text load.
 */
package com.zentemex.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.Log;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zentemex.po.CheckPo;
import com.zentemex.po.MyUserPO;
import com.zentemex.po.PosPO;
import com.zentemex.po.UserPO;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jtyjy.haoapp.utils.face.FaceConversionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoApplication extends FrontiaApplication {

	private static DemoApplication mInstance = null;
	public boolean m_bKeyRight = true;

	/**
	 * Joins family phone numbers with commas and drops the trailing one: members 111 and 222 give
	 * "111,222", and an empty list gives "".
	 */
	public String getFamilyPhoneNumArrayString() {
		StringBuffer s = new StringBuffer();
		if (familyList != null && familyList.size() > 0) {
			for (int i = 0; i < familyList.size(); i++) {
				UserPO user = this.familyList.get(i);
				s.append(user.phoneNum).append(",");
			}
			int index = s.length() - 1;
			return s.substring(0, index);
		}
		return s.toString();
	}

	/**
	 * For each check record, joins the number paired with phoneNum: records (111,222) and
	 * (333,111) with phoneNum 111 give "222,333". Returns "" when there are no records or when
	 * Utils.isNULL(phoneNum) is true.
	 */
	public String getCheckPhoneNum(String phoneNum) {
		if (checkList == null || checkList.size() == 0) {
			return "";
		}
		if (Utils.isNULL(phoneNum)) {
			return "";
		}
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < checkList.size(); i++) {
			CheckPo checkPo = checkList.get(i);
			s.append(checkPo.getShowPhoneNum(phoneNum)).append(",");
		}
		int index = s.length() - 1;
		return s.substring(0, index);
	}

	/**
	 * Returns the first family member whose phoneNum equals the argument, or null; the argument
	 * must not be null.
	 */
	public UserPO getUserPo(String phoneNum) {
		if (this.familyList != null) {
			for (int i = 0; i < familyList.size(); i++) {
				UserPO user = this.familyList.get(i);
				if (phoneNum.equals(user.phoneNum)) {
					return user;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when no member matches, which lets MessagePO.getFromToStr keep the raw number.
	 */
	public String getUserName(String phoneNum) {
		UserPO userPO = getUserPo(phoneNum);
		if (userPO != null) {
			return userPO.getShowName();
		}
		return null;
	}

	/**
	 * Returning right after remove keeps the loop off the shifted list.
	 */
	public void deleteUser(String phoneNum) {
		if (this.familyList != null) {
			for (int i = 0; i < familyList.size(); i++) {
				UserPO user = this.familyList.get(i);
				if (phoneNum.equals(user.phoneNum)) {
					this.familyList.remove(user);
					return;
				}
			}
		}
	}

	/**
	 * Replaced, not cleared, by updateFamilyList and clear, so lists already returned by
	 * getFamilyList keep their old contents.
	 */
	private List<UserPO> familyList = new ArrayList<UserPO>();
	private List<CheckPo> checkList = new ArrayList<CheckPo>();
	private MyUserPO myUser;

	public List<UserPO> getFamilyList() {
		return familyList;
	}

	public List<CheckPo> getCheckList() {
		return checkList;
	}

	/**
	 * Rebuilds checkList; an element that fails to parse is logged and skipped.
	 */
	public void updateCheckList(JSONArray jsonArray) {
		checkList = new ArrayList<CheckPo>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject myObject = jsonArray.getJSONObject(i);
				CheckPo baby = new CheckPo(myObject);
				checkList.add(baby);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares the number on the other side of each pair from akey against phoneNum.
	 */
	private CheckPo getCheckPoByPhoneNum(String akey, String phoneNum) {
		if (this.checkList != null) {
			for (int i = 0; i < checkList.size(); i++) {
				CheckPo checkPo = checkList.get(i);
				if (checkPo.getShowName(akey).equals(phoneNum)) {
					return checkPo;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	public CheckPo getCheckById(String checkId) {
		if (this.checkList != null) {
			for (int i = 0; i < checkList.size(); i++) {
				CheckPo checkPo = checkList.get(i);
				if (checkPo.checkId.equals(checkId)) {
					return checkPo;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Attaches each user to the check record that pairs akey with that user's number; users with
	 * no matching record are skipped.
	 */
	public void updateCheckListUserInfo(List<UserPO> list, String akey) {
		if (list == null) {
			return;
		}
		if (this.checkList != null) {
			for (int i = 0; i < list.size(); i++) {
				UserPO userPO = list.get(i);
				CheckPo checkPo = getCheckPoByPhoneNum(akey, userPO.phoneNum);
				if (checkPo != null) {
					checkPo.userPO = userPO;
				}
			}
		}
	}

	/**
	 * Rebuilds familyList. The entry whose phoneNum equals the given number goes to myUser,
	 * created or updated in place, and every other entry goes to updateFamily. An element without
	 * phoneNum throws, is logged and ends the loop, so only the members parsed before it are kept.
	 */
	public void updateFamilyList(JSONArray jsonArray, String phoneNum) {
		try {
			// Because the list starts empty, a number repeated in the array updates its earlier
			// entry instead of adding a second one.
			familyList = new ArrayList<UserPO>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject myObject = jsonArray.getJSONObject(i);
				String userPhoneNum = myObject.getString("phoneNum");
				if (phoneNum.equals(userPhoneNum)) {
					if (myUser == null) {
						myUser = new MyUserPO(myObject);
					} else {
						myUser.update(myObject);
					}
				} else {
					updateFamily(myObject);
				}
			}
		} catch (Exception e) {
			Log.e("updateBabyList", e.toString());
		}
	}

	private void updateFamily(JSONObject object) {
		try {
			String phoneNum = object.getString("phoneNum");
			UserPO baby = getUserPo(phoneNum);
			if (baby == null) {
				baby = new UserPO(object);
				familyList.add(baby);
			} else {
				baby.update(object);
			}
		} catch (Exception e) {
			Log.e("updateBaby", e.toString());
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		SDKInitializer.initialize(this);
		initImageLoader(getApplicationContext());


		// Face text loads off the main thread so onCreate does not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				FaceConversionUtil.getInstace().getFileText(
						DemoApplication.this);
			}
		}).start();
	}

	public static DemoApplication getInstance() {
		return mInstance;
	}

	/**
	 * Configures the ImageLoader singleton: below-normal thread priority, one cached size per
	 * image, MD5-named disk files, newest requests first and debug logs.
	 */
	@SuppressWarnings("deprecation")
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns the cached user when it has a phone number, else rebuilds it from preferences.
	 * Returns null when Utils.isNULL is true for the stored number, which defaults to "" when
	 * absent.
	 */
	public MyUserPO getMyUser(Context context) {
		if (this.myUser != null && this.myUser.phoneNum != null) {
			return myUser;
		}
		myUser = new MyUserPO();
		SharedPreferences settings = context.getSharedPreferences("userSetting",
				Context.MODE_PRIVATE);
		String phoneNum = settings.getString("phoneNum", "");
		if (Utils.isNULL(phoneNum)) {
			return null;
		} else {
			String email = settings.getString("email", "");
			String photoUrl = settings.getString("photoUrl", "");
			String userName = settings.getString("userName", "");
			int timesNum = settings.getInt("timesNum", 0);
			int powerTime = settings.getInt("powerTime", 0);
			myUser.phoneNum = phoneNum;
			myUser.email = email;
			myUser.photoUrl = photoUrl;
			myUser.userName = userName;
			myUser.timesNum = timesNum;
			myUser.powerTime = powerTime;
			return myUser;
		}
	}

	public void updateTimesNum(Context context, int timesNum) {
		if (myUser != null) {
			myUser.timesNum = timesNum;
		}
		SharedPreferences settings = context.getSharedPreferences("userSetting",
				Context.MODE_PRIVATE);
		Editor e = settings.edit();
		e.putInt("timesNum", myUser.timesNum);
		e.commit();
	}

	/**
	 * Saves all six fields after the merge so getMyUser can restore them. A parse error is logged,
	 * and one thrown during update means nothing is saved.
	 */
	public void setMyUser(JSONObject jsonObject, Context context) {
		try {
			if (myUser != null) {
				myUser.update(jsonObject);
			} else {
				myUser = new MyUserPO(jsonObject);
			}
			SharedPreferences settings = context.getSharedPreferences(
					"userSetting", Context.MODE_PRIVATE);
			Editor e = settings.edit();
			e.putString("phoneNum", myUser.phoneNum);
			e.putString("email", myUser.email);
			e.putString("photoUrl", myUser.photoUrl);
			e.putString("userName", myUser.userName);
			e.putInt("timesNum", myUser.timesNum);
			e.putInt("powerTime", myUser.powerTime);
			e.commit();
		} catch (Exception e) {
			Log.e("setMyUser", e.toString());
		}
	}
	
	/**
	 * Overwrites the stored values with "" and 0 instead of removing the keys.
	 */
	private void exitUser() {
		myUser = new MyUserPO();
		Editor e = this.getSharedPreferences("userSetting",
				Context.MODE_PRIVATE).edit();
		e.putString("phoneNum", "");
		e.putString("email", "");
		e.putString("photoUrl", "");
		e.putString("userName", "");
		e.putInt("powerTime", 0);
		e.putInt("timesNum", 0);
		e.commit();
	}

	/**
	 * A non-VIP user runs out when timesNum is 0 or below; a VIP user never does.
	 */
	public boolean isNoTimes(Context context) {
		myUser = getMyUser(context);
		if (!isVIP(context)) {
			if (myUser.timesNum < 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A user is VIP when powerTime is later than CacheManager.getFuWuQiTime(): powerTime 1700
	 * against 1600 is true, against 1700 false. A powerTime of 0 is never VIP.
	 */
	public boolean isVIP(Context context) {
		myUser = getMyUser(context);
		if (myUser == null || myUser.powerTime == 0) {
			return false;
		}
		if (myUser != null
				&& myUser.powerTime > CacheManager.getFuWuQiTime()) {
			return true;
		}
		return false;
	}

	/**
	 * Falls back to the stored number, or "" if none, without creating myUser.
	 */
	public String getPhoneNum(Context context) {
		if (myUser != null && myUser.phoneNum != null) {
			return myUser.phoneNum;
		}
		SharedPreferences settings = context.getSharedPreferences("userSetting",
				Context.MODE_PRIVATE);
		return settings.getString("phoneNum", "");
	}
	
	private Map<String, PosPO> posMap = new HashMap<String, PosPO>();
	
	/**
	 * Collects the positions whose phone number is a family member's.
	 */
	public List<PosPO> getFamilyPosList() {
			// Result order follows HashMap iteration and is unspecified.
			List<PosPO> list = new ArrayList<PosPO>();
			Iterator<Entry<String, PosPO>> iter = posMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, PosPO> entry = iter.next();
				String key = entry.getKey();
				if (getUserPo(key) != null) {
					PosPO val = entry.getValue();
					list.add(val);
				}
			}
			return list;
	}

	public PosPO getPosByPhoneNum(String phoneNum) {
		return posMap.get(phoneNum);
	}

	public void updatePos(List<PosPO> posList) {
		if (posList == null) {
			return;
		}
		for (int i = 0; i < posList.size(); i++) {
			PosPO tempPosPO = posList.get(i);
			updatePos(tempPosPO);
		}
	}

	/**
	 * Replaces the stored position when none exists for the number or the new utcTime is equal or
	 * later: a stored 100 is replaced by 100 but not by 99.
	 */
	public void updatePos(PosPO tempPosPO) {
		if(tempPosPO!=null){
			PosPO oldPosPO = posMap.get(tempPosPO.phoneNum);
			if (oldPosPO == null) {
				posMap.put(tempPosPO.phoneNum, tempPosPO);
			} else if (oldPosPO != null && tempPosPO.utcTime >= oldPosPO.utcTime) {
				posMap.put(tempPosPO.phoneNum, tempPosPO);
			}
		}
 	}

	/**
	 * Signs out: exitUser blanks the saved user, then all three collections restart empty.
	 */
	public void clear() {
		exitUser();
		familyList = new ArrayList<UserPO>();
		checkList = new ArrayList<CheckPo>();
		posMap = new HashMap<String, PosPO>();
	}
	
}
