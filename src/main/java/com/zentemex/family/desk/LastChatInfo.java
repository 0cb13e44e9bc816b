/*
 * Plain holder for a chat's last message, send time, unread count and chat id.
 */
package com.zentemex.family.desk;

import com.zentemex.po.UserPO;

public class LastChatInfo {

	public UserPO userPO;
	public String message;
	public long sendTime;
	/**
	 * 未读消息
	 */
	public int num;
	
	public String chatId;
	
}
