package com.zentemex.service;

import android.content.Context;
import android.util.Log;

import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import org.json.JSONObject;

public class SendUrlService {
	private String url;
	
	public void addPosTask(String fromPhoneNum,String toPhoneNum,int type) {
		SendUrlService send = new SendUrlService();// 每次请求用自己的网址
		send.url = "http://api.example/jsp"
				+ "/pos/addPosTask.jsp?fromPhoneNum="+fromPhoneNum+"&toPhoneNum="+toPhoneNum+"&type="+type;
		new Thread(send.runable).start();
	}
	public void updateVerAndIsOpen(String phoneNum,Boolean isExist,Context context) {
		int hasOpne = 0;
		if (isExist == true) {
			hasOpne = 1;
		}
		int version = Utils.getVersionCode(context);
		SendUrlService send = new SendUrlService();
		send.url = "http://api.example/jsp"
				+ "/pos/updateVerAndIsOpen.jsp?phoneNum="+phoneNum+"&hasOpne="+hasOpne+"&version="+version;
		new Thread(send.runable).start();
	}
	private Runnable runable = new Runnable() {
		@Override
		public void run() {
			try {
				String result = CustomerHttpClient.get(url);
				JSONObject ret = new JSONObject(result);
				if (ret.getInt("status") == 0 ) {
					Log.d(url, "成功");
				}else {
					Log.d(url, "失败");
				}
			} catch (Exception e) {
	    		Log.d(url, "失败"+e.toString());
			}
		}
	};
}
