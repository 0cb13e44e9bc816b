/*
 * Sends push commands to other phones by calling a server endpoint on a background thread. send
 * stores the sender, recipient, type and optional content in instance fields and starts a thread
 * running runable, which issues a GET. sendAll does the same for every recipient through runable2,
 * which POSTs form fields. Both runnables read the fields when they run and report to the stored
 * Handler: what 0 when the server returns status 0, and what 1 for any other status or error.
 * PushMessageReceiver matches incoming types against the shared type constants.
 */
package com.melvirex;

import android.os.Handler;
import android.util.Log;

import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendPushService {
	private String messageType ="";//指令类型
	private String formPhoneNum = "";	//手机号1
	private String toPhoneNum = ""; //手机号2
	private String messageContent = "";
	/**
	 * Separator between a command and its trailing value; PushMessageReceiver takes everything
	 * after its first occurrence.
	 */
	public final static String PART_SIGN = "_" ;	//分隔符
	
	/**
	 * 地图所有状态
	 */
	public static final String BaiduPOS ="BaiduPOS";
	public static final String GooglePOS ="GooglePOS";
	public static final String GaodePOS ="GaodePOS";
	public static final String BaiduGPSPOS ="BaiduGPSPOS";
	public static final String REFRESH ="REFRESH";
	public static final String CHAT_POS ="CHATPOS";
	public static final String CHECK_POS ="CHECKPOS";
	public static final String where ="在哪";
	/**
	 * 通知服务有什么动作 
	 */
	public static final String WAITBIND ="WAITBIND";// 等待验证
	public static final String BINDSUCCESS ="BINDSUCCESS";//绑定成功
	public static final String DELBIND ="DELBIND";//删除绑定
	public static final String MESSAGE ="MESSAGE";// 我给你发了一条信息
	public static final String HELP ="HELP";// 我有危险
	/**
	 * 返回服务有什么动作
	 */
	public static final String REFRESH_BACK ="REFRESHBACK";
	public static final String BaiduPOS_BACK ="BaiduPOSBACK";
	public static final String GooglePOS_BACK ="GooglePOSBACK";
	public static final String GaodePOS_BACK ="GaodePOSBACK";
	public static final String BaiduGPSPOS_BACK ="BaiduGPSPOSBACK";
	
	public void send(String fromNum,String toNum,String type,Handler mHandler)
	{
		// Nothing is sent and the handler is never called when Utils.isNULL rejects either number.
		if(!Utils.isNULL(fromNum)&&!Utils.isNULL(toNum))
		{
			this.formPhoneNum = fromNum;
			this.toPhoneNum = toNum;
			this.messageType = type;
			this.zhiLinghandler = mHandler;
			Thread chaxunThread = new Thread(runable);
			chaxunThread.start();
		}
	}
	/**
	 * Same as the four-argument send but also sets messageContent; the shorter form leaves
	 * messageContent as it is, empty on a fresh instance.
	 */
	public void send(String fromNum,String toNum,String type,String content,Handler mHandler)
	{
		if(!Utils.isNULL(fromNum)&&!Utils.isNULL(toNum))
		{
			this.formPhoneNum = fromNum;
			this.toPhoneNum = toNum;
			this.messageType = type;
			this.messageContent = content;
			this.zhiLinghandler = mHandler;
			Thread chaxunThread = new Thread(runable);
			chaxunThread.start();
		}
	}
	/**
	 * No recipient is set; the all-recipients endpoint receives only the sender, type and content.
	 */
	public void sendAll(String fromNum,String type,Handler mHandler)
	{
		if(!Utils.isNULL(fromNum))
		{
			this.formPhoneNum = fromNum;
			this.messageType = type;
			this.zhiLinghandler = mHandler;
			Thread chaxunThread = new Thread(runable2);
			chaxunThread.start();
		}
	}
	public void sendAll(String fromNum,String type,String content,Handler mHandler)
	{
		if(!Utils.isNULL(fromNum))
		{
			this.formPhoneNum = fromNum;
			this.messageType = type;
			this.messageContent = content;
			this.zhiLinghandler = mHandler;
			Thread chaxunThread = new Thread(runable2);
			chaxunThread.start();
		}
	}
	

	/**
	 * Receives the send result; when it is null, a failure is only logged.
	 */
	private Handler zhiLinghandler;
	
	private Runnable runable =new Runnable(){
		@Override
		public void run(){
			try{
				// 信息内容是自由文本，需要编码后再放进URL
				String url ="http://push.example/jsp/pos/sendPushZhiling.jsp?fromPhoneNum="+formPhoneNum+"&toPhoneNum="+toPhoneNum+"&messageType="+messageType+"&messageContent="+URLEncoder.encode(String.valueOf(messageContent), "UTF-8");
				
				// String.valueOf above sends a null content as the text null; a null or non-JSON
				// response, or a missing status, throws and is reported as what 1.
				String requestResult = CustomerHttpClient.get(url);
				
				JSONObject json = new JSONObject(requestResult.toString());
				int result = json.getInt("status");
				
				if(result == 0)
				{
					// Handler messages are delivered on the handler's own thread, which is how the
					// result reaches the caller from this worker thread.
					if(zhiLinghandler!= null)
						zhiLinghandler.sendEmptyMessage(0);
				}else
				{
					if(zhiLinghandler!= null)
						zhiLinghandler.sendEmptyMessage(1);
				}
			}catch(Exception e)
			{
				Log.e("BaiduPush", e.toString());
				if(zhiLinghandler!= null)
					zhiLinghandler.sendEmptyMessage(1);
			}
		}
	};
	

	private Runnable runable2 =new Runnable(){
		@Override
		public void run(){
			try{
				String url ="http://push.example/jsp/pos/sendPushZhilingToAll.jsp";
				// Parameters travel as form pairs in a POST body rather than in the query string.
				List<NameValuePair> nParams = new ArrayList<NameValuePair>();
				nParams.add(new BasicNameValuePair("fromPhoneNum",formPhoneNum));
				nParams.add(new BasicNameValuePair("messageType",messageType));
				nParams.add(new BasicNameValuePair("messageContent",messageContent));
				String requestResult = CustomerHttpClient.post(url,nParams);
				
				JSONObject json = new JSONObject(requestResult.toString());
				int result = json.getInt("status");
				
				if(result == 0)
				{
					if(zhiLinghandler!= null)
						zhiLinghandler.sendEmptyMessage(0);
				}else
				{
					if(zhiLinghandler!= null)
						zhiLinghandler.sendEmptyMessage(1);
				}
			}catch(Exception e)
			{
				Log.e("BaiduPush", e.toString());
				if(zhiLinghandler!= null)
					zhiLinghandler.sendEmptyMessage(1);
			}
		}
	};
}
