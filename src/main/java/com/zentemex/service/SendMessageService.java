package com.zentemex.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zentemex.po.MessagePO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SendMessageService {
	
	private Context mContext;
	private Handler handler;
	String fromPhoneNum;
	String toPhoneNum;
	String content;
	int type;
	int posTime;
	public void sendMessage(Context context,Handler handler,String fromPhoneNum,String toPhoneNum,String content,int type,int posTime) {
		// 每次发送用自己的一份参数，后台线程读不到下一次发送的值
		SendMessageService send = new SendMessageService();
		send.mContext = context;
		send.handler = handler;
		send.fromPhoneNum = fromPhoneNum;
		send.toPhoneNum = toPhoneNum;
		send.content = content;
		send.type = type;
		send.posTime =posTime;
		new Thread(send.runnable).start();
	}
	
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet();
				// 消息内容需编码，避免空格、&等字符破坏请求参数
				String encodedContent = content == null ? null : URLEncoder.encode(content, "UTF-8");
				String url  = "http://api.example/jsp"
						+"/pos/addMessage.jsp?fromPhoneNum="+fromPhoneNum
						+"&toPhoneNum="+toPhoneNum+"&content="+encodedContent+"&type="+type+"&posTime="+posTime;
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
				if (ret != null ) {
					if(handler!=null){
						Message message=new Message();
						message.what=0;
						MessagePO newMessage = new MessagePO(ret);
						message.obj = newMessage; 
						handler.sendMessage(message);
					}
				} else {
					if(handler!=null){
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				if(handler!=null){
					handler.sendEmptyMessage(1);
				}
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	};
}
