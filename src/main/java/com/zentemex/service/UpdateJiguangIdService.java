package com.zentemex.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UpdateJiguangIdService {
	Context context;
	String phoneNum;
	String jiguangId;
	public void update(String phoneNum, String jiguangId, Context context) {
		this.phoneNum =phoneNum;
		this.jiguangId = jiguangId;
		this.context = context;	
		new Thread(runable).start();
	}
	
	private Runnable runable = new Runnable() {
		@Override
		public void run() {
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet();
				String url  = "http://api.example/jsp"
						+"/updateJiguangId.jsp?phoneNum="+URLEncoder.encode(phoneNum, "UTF-8")+"&jiguangId="+URLEncoder.encode(jiguangId, "UTF-8");
				get.setURI(new URI(url));
				HttpResponse httpResponse = client.execute(get);
				StringBuffer sb = new StringBuffer();
				String result ;
				BufferedReader r = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				for (result = r.readLine(); result != null; result = r
				.readLine()) {
					sb.append(result);
				}
				JSONObject ret = new JSONObject(sb.toString());
				if (ret.getInt("status") == 0 ) {
					Log.d("上传baiduId", "成功");
					handler.sendEmptyMessage(0);
				}else {
					Log.d("上传baiduId", "失败");
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
	    		Log.d("上传baiduId", "失败");
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				break;
			}
			case 1: {
				break;
			}
			}
		}
	};
}
