/*
 * Checks the app's plain data objects and helpers without opening screens. Each test builds an
 * object from a JSON object made by AppStateTest.json and asserts what its display methods return
 * for chosen inputs. Only messageLabels touches app state: it loads MOM as the family member 妈妈,
 * so labels can show the name in place of the number.
 */
package com.zentemex.family;

import static org.junit.Assert.*;

import com.baidu.mapapi.model.LatLng;
import com.qiniu.auth.DigestAuth;
import com.qiniu.auth.Mac;
import com.zentemex.map.DemoApplication;
import com.zentemex.po.CheckPo;
import com.zentemex.po.CostDetialPO;
import com.zentemex.po.MessagePO;
import com.zentemex.po.PosPO;
import com.zentemex.po.UserPO;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

public class RulesTest extends AppTest {
	static final String ME = AppStateTest.ME, MOM = AppStateTest.MOM;

	static MessagePO msg(String from, String to, int type, String content, int posTime) throws Exception {
		return new MessagePO(AppStateTest.json("fromPhoneNum", from, "toPhoneNum", to, "type", type,
				"content", content, "posTime", posTime));
	}

	@Test
	public void checkSides() throws Exception {
		CheckPo check = new CheckPo(AppStateTest.json("checkId", "7", "phoneNumA", ME, "phoneNumB", MOM));
		// getAorB gives 0 for phoneNumA, and 1 for phoneNumB as well as for an unknown number.
		assertEquals(0, check.getAorB(ME));
		assertEquals(1, check.getAorB(MOM));
		assertEquals(1, check.getAorB("13800000009"));
		// getShowPhoneNum gives the number on the other side of the check.
		assertEquals(MOM, check.getShowPhoneNum(ME));
		assertEquals(ME, check.getShowPhoneNum(MOM));
	}

	@Test
	public void messageLabels() throws Exception {
		DemoApplication app = (DemoApplication) context();
		app.updateFamilyList(new JSONArray(Arrays.asList(AppStateTest.json("phoneNum", MOM, "userName", "妈妈"))), ME);
		// Labels read as sender 发给 receiver. The signed-in user shows as 我, a family member by
		// name and an unknown number as itself. A system message to all gets the single label
		// 系统消息.
		assertEquals("系统消息", msg("system", "all", 10, "x", 0).getFromToStr(ME, app));
		assertEquals("我发给妈妈", msg(ME, MOM, 4, "x", 0).getFromToStr(ME, app));
		assertEquals("妈妈发给所有家人", msg(MOM, "all", 3, "x", 0).getFromToStr(ME, app));
		assertEquals("系统发给我", msg("system", ME, 10, "x", 0).getFromToStr(ME, app));
		assertEquals("13800000009发给我", msg("13800000009", ME, 4, "x", 0).getFromToStr(ME, app));

		// Help and check messages show fixed content whatever their content field holds; a chat
		// shows its own text, and an empty MessagePO gives "".
		MessagePO help = msg(MOM, ME, MessagePO.TYPE_HELP, "x", 5);
		assertEquals(MessagePO.MESSAGE_HELP_CONTENT, help.getContentStr());
		assertEquals(MessagePO.MESSAGE_CHECK_CONTENT, msg(MOM, ME, MessagePO.TYPE_CHECK, "x", 0).getContentStr());
		assertEquals("hi", msg(MOM, ME, MessagePO.TYPE_CHAT, "hi", 0).getContentStr());
		assertEquals("", new MessagePO().getContentStr());
		// The help message with posTime 5 has a position, while the chat with posTime 0 has none.
		// isleft is true for what ME sent and false for what was sent to ME.
		assertTrue(help.hasPos());
		assertFalse(msg(MOM, ME, 4, "x", 0).hasPos());
		assertTrue(msg(ME, MOM, 4, "x", 0).isleft(ME));
		assertFalse(help.isleft(ME));
	}

	@Test
	public void memberStatusAndName() throws Exception {
		// An empty name falls back to the phone number, and status is 2. After an update with
		// hasOpne 1 and a name, status is 0 and the name shows.
		UserPO user = new UserPO(AppStateTest.json("phoneNum", MOM, "userName", ""));
		assertEquals(2, user.getShowIsOn());
		assertEquals(MOM, user.getShowName());
		user.update(AppStateTest.json("hasOpne", 1, "userName", "妈妈"));
		assertEquals(0, user.getShowIsOn());
		assertEquals("妈妈", user.getShowName());
	}

	@Test
	public void costLabels() throws Exception {
		// For type 2 the sign of pointDetial decides the label: 5 gives 添加, -5 gives 扣除, and 0
		// gives an empty label. Type 9 has no label either.
		String[] expected = { "0:定位成功消耗次数", "1:在线充值次数", "2:管理员添加次数", "2:管理员扣除次数", "2:", "3:在线充值VIP", "9:" };
		int[][] cases = { { 0, 0 }, { 1, 10 }, { 2, 5 }, { 2, -5 }, { 2, 0 }, { 3, 30 }, { 9, 1 } };
		for (int i = 0; i < cases.length; i++) {
			CostDetialPO cost = new CostDetialPO(AppStateTest.json("type", cases[i][0], "pointDetial", cases[i][1]));
			assertEquals(expected[i], cases[i][0] + ":" + cost.getTypeStr());
		}
	}

	@Test
	public void baiduFixesAreNotConverted() throws Exception {
		// Coordinates are stored in millionths of a degree: 39915000 comes back as 39.915, with no
		// shift for provider 0.
		PosPO baidu = new PosPO(MOM, AppStateTest.json("lat", 39915000, "lng", 116404000, "provider", 0));
		LatLng plain = baidu.getLatlng();
		assertEquals(39.915, plain.latitude, 1e-9);
		assertEquals(116.404, plain.longitude, 1e-9);
	}

	@Test
	public void digestSignsWithHmacSha1() throws Exception {
		// Checks the whole signature, the access key, a colon and the encoded digest, against a
		// fixed known value.
		byte[] data = "what do ya want for nothing?".getBytes(StandardCharsets.UTF_8);
		assertEquals("ak:7_zfauXrL6LSdBbV8YTfnCWafHk=", DigestAuth.sign(new Mac("ak", "Jefe"), data));
	}
}
