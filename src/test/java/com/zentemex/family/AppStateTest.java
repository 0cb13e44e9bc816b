/*
 * Checks DemoApplication's in-memory state without any screen: the family list built from a server
 * array, the newest known position per phone, the VIP and remaining-credit rules driven by the
 * server time in CacheManager, and clear at sign-out. json builds objects from key/value pairs and
 * fix builds a PosPO from a phone, a time and a battery level.
 */
package com.zentemex.family;

import static org.junit.Assert.*;

import com.zentemex.map.DemoApplication;
import com.zentemex.po.PosPO;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppStateTest extends AppTest {
	static final String ME = "13800000001", MOM = "13800000002", DAD = "13800000003";
	final DemoApplication app = (DemoApplication) context();

	/**
	 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static JSONObject json(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static PosPO fix(String phone, int utcTime, int battery) throws Exception {
		return new PosPO(json("phoneNum", phone, "utcTime", utcTime, "batteryLevel", battery));
	}

	@Test
	public void familyListLeavesMeOutAndMergesRepeats() throws Exception {
		assertEquals("", app.getFamilyPhoneNumArrayString());
		// My own entry is not listed, yet getMyUser afterwards reports its name; MOM appears twice
		// and the later name wins; DAD has no name, so his number is returned as the name.
		app.updateFamilyList(new JSONArray(Arrays.asList(json("phoneNum", ME, "userName", "我"),
				json("phoneNum", MOM, "userName", "妈"), json("phoneNum", DAD), json("phoneNum", MOM, "userName", "妈妈"))), ME);
		assertEquals(MOM + "," + DAD, app.getFamilyPhoneNumArrayString());
		assertEquals("妈妈", app.getUserName(MOM));
		assertEquals(DAD, app.getUserName(DAD));
		assertEquals("我", app.getMyUser(context()).userName);
		app.deleteUser(MOM);
		assertEquals(DAD, app.getFamilyPhoneNumArrayString());
	}

	@Test
	public void newestFixPerPhoneAndOnlyFamilyFixesListed() throws Exception {
		app.updateFamilyList(new JSONArray(Arrays.asList(json("phoneNum", MOM))), ME);
		// Within one batch the fix with the larger utcTime is kept even though the older one comes
		// after it; DAD's fix is stored although he is not family.
		app.updatePos(Arrays.asList(fix(MOM, 100, 1), fix(MOM, 90, 2), fix(DAD, 50, 3)));
		assertEquals(1, app.getPosByPhoneNum(MOM).batteryLevel);
		// An equal utcTime replaces the stored fix, and a null fix is ignored.
		app.updatePos(fix(MOM, 100, 4));
		app.updatePos((PosPO) null);
		assertEquals(4, app.getPosByPhoneNum(MOM).batteryLevel);
		// Only numbers in the family list are returned, so DAD's stored fix is left out.
		List<PosPO> family = app.getFamilyPosList();
		assertEquals(1, family.size());
		assertEquals(MOM, family.get(0).phoneNum);
	}

	@Test
	public void vipAndCreditsFollowServerTime() throws Exception {
		int now = Utils.getNowTime();
		app.setMyUser(json("phoneNum", ME, "powerTime", now + 60, "timesNum", 0), context());
		// VIP while the server time is below powerTime, and while VIP a timesNum of 0 does not
		// count as out of credits.
		CacheManager.setServiceTime(now);
		assertTrue(app.isVIP(context()));
		assertFalse(app.isNoTimes(context()));
		// At a server time equal to powerTime VIP has ended, and the zero timesNum now counts.
		CacheManager.setServiceTime(now + 60);
		assertFalse(app.isVIP(context()));
		assertTrue(app.isNoTimes(context()));
		app.updateTimesNum(context(), 1);
		assertFalse(app.isNoTimes(context()));
		app.setMyUser(json("powerTime", 0, "timesNum", 0), context());
		CacheManager.setServiceTime(1);
		assertFalse(app.isVIP(context()));
		// Restores the static server time so later tests in the same process start from the
		// present.
		CacheManager.setServiceTime(now);
	}

	@Test
	public void clearEndsTheSession() throws Exception {
		app.setMyUser(json("phoneNum", ME, "userName", "我", "timesNum", 5), context());
		app.updateFamilyList(new JSONArray(Arrays.asList(json("phoneNum", MOM))), ME);
		app.updatePos(fix(MOM, 1, 1));
		List<?> handedOut = app.getFamilyList();
		app.clear();
		assertEquals("", app.getPhoneNum(context()));
		assertNull(app.getMyUser(context()));
		assertEquals("", CacheManager.getPhoneNum(context()));
		assertTrue(app.getFamilyList().isEmpty() && app.getCheckList().isEmpty());
		assertNull(app.getPosByPhoneNum(MOM));
		// The list handed out before clear keeps its entry, so clear replaces the lists rather
		// than emptying them.
		assertEquals(1, handedOut.size());
	}
}
