/*
 * Receives broadcasts from the push service and turns the JSON commands they carry into app
 * actions. onReceive handles two actions. A delivered message has its JSON passed to doMessage. A
 * bind result has its user id cached and uploaded, with retries when binding fails. doMessage
 * drops commands not addressed to this phone or already handled, then routes them by messageType:
 * reply types found by isBack mark the sender online and may open AlertActivity, and notification
 * types found by isTongZhi post a notification through showNotification and broadcast the sender.
 * The static MediaPlayer, Vibrator and errorNum are shared by every broadcast in the process.
 */
package com.melvirex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.zentemex.family.AlertActivity;
import com.zentemex.family.R;
import com.zentemex.family.desk.DesktopActivity;
import com.zentemex.family.desk.MainMap;
import com.zentemex.family.desk.MessageActivity;
import com.zentemex.map.DemoApplication;
import com.zentemex.po.UserPO;
import com.zentemex.service.CacheManager;
import com.zentemex.service.UpdateBaiduIdService;
import com.zentemex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver{
	public static MediaPlayer mMediaPlayer;
	public static final String TAG = PushMessageReceiver.class.getSimpleName();
	public static final String COM_ZENTEMEX_NEW_MESSAGE = "com.zentemex.new.message";
	public static final int notification_ID_MainActivity = 0 ;
	public static final int notification_ID_MymessageActivity = 1 ;
	public static final int notification_ID_HELP = 2 ;
	public static Vibrator vibrator;
	
	
	/**
	 * Counts consecutive failed bind results; a successful bind resets it to 0, and the push
	 * service is restarted only while it is 2 or less.
	 */
	public static int errorNum =0 ;
	
	/**
	 * 是不是后台处理的
	 * @param type
	 * @return
	 */
	public static String isBack(String type)
	{
		// Matching is by substring in this order and the first hit wins, so a type with extra text
		// around REFRESHBACK still maps to REFRESH_BACK; no match returns an empty string, which
		// doMessage treats as not a reply.
		if(type.contains(SendPushService.REFRESH_BACK)||type.equals(SendPushService.REFRESH_BACK))
			return SendPushService.REFRESH_BACK;
		if(type.contains(SendPushService.BaiduGPSPOS_BACK)||type.equals(SendPushService.BaiduGPSPOS_BACK))
			return SendPushService.BaiduGPSPOS_BACK;
		if(type.contains(SendPushService.BaiduPOS_BACK)||type.equals(SendPushService.BaiduPOS_BACK))
			return SendPushService.BaiduPOS_BACK;
		if(type.contains(SendPushService.GaodePOS_BACK)||type.equals(SendPushService.GaodePOS_BACK))
			return SendPushService.GaodePOS_BACK;
		if(type.contains(SendPushService.GooglePOS_BACK)||type.equals(SendPushService.GooglePOS_BACK))
			return SendPushService.GooglePOS_BACK;
		return "";
	}

	public static String getBaiduIdFrom(String msg)
	{
		int index = msg.indexOf(SendPushService.PART_SIGN);
		// The id is everything after the first PART_SIGN; with no separator indexOf gives -1, so
		// substring(0) returns the whole message.
		String macId = msg.substring(index+1);// 取得百度Id
		if(Utils.isNULL(macId))
			macId = "";
		return macId;
	}
	
	
	/**
	 * 从将服务器发来的指令后去手机号
	 * @return
	 */
	public static String getPhoneNumFromMsg(String msg) {
		int index = msg.indexOf(SendPushService.PART_SIGN);
		// Same split as getBaiduIdFrom: for "X_123" the index is 1 and the result is "123"; a
		// message ending in the separator yields an empty string.
		String phoneNum = msg.substring(index+1);// 取得手机号码
		if (Utils.isNULL(phoneNum)) {
			phoneNum = "";
		}
		return phoneNum;
	}
	
	

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")){
			try{
				// Any failure here, including malformed JSON or a missing field thrown from
				// doMessage, is only logged and the command is dropped.
				String reciveMessage=intent.getExtras().getString("message_string");
				Log.e("百度推送收到指令", reciveMessage);
				doMessage(context,reciveMessage);
			}catch(Exception e)
			{
				Log.e(TAG, "百度推送收到指令出错了");
			}
		}else if(intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")){
			try{
				// An error_msg of 0 means the bind succeeded; any other value counts as a failure.
				int errorCode = intent.getIntExtra("error_msg",0);
				if(errorCode == 0){
					byte[] f = intent.getByteArrayExtra("content");
					String s = new String(f);
					// The content bytes are a JSON object whose response_params.user_id is the id
					// this device is reached by.
					JSONObject json = new JSONObject(s);
					JSONObject json_res =  json.getJSONObject("response_params");
					String userId = json_res.getString("user_id");
					CacheManager.setBaiduId(context, userId);
					errorNum =0;
					// The id is uploaded only once a phone number is cached, because the upload
					// pairs the two.
					if(!Utils.isNULL(CacheManager.getPhoneNum(context)))
					{
						new UpdateBaiduIdService().update(CacheManager.getPhoneNum(context),userId,context);
					}
				}else{
					errorNum++;
					// At most two retries in a row: the first and second failures restart the push
					// service, the third sets errorNum to 3 and stops retrying until a success
					// resets it.
					if(errorNum<=2)
						CacheManager.startPushService(context);
				}
			}catch(Exception e)
			{
				Log.e(TAG, "百度推送绑定结果出错了", e);
			}
		}else if(intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")){
			
		}
	}
	
	
	static public void doMessage(Context context ,String reciveMessage)throws JSONException{
		JSONObject  jsonObject = new JSONObject(reciveMessage);
		if(jsonObject!=null)
		{
			String messageId = jsonObject.getString("messageId");
			String fromPhoneNum = jsonObject.getString("fromPhoneNum");
			String toPhoneNum = jsonObject.getString("toPhoneNum");
			String messageType = jsonObject.getString("messageType");
			String messageContent = jsonObject.getString("message");
			String myPhoneNum = CacheManager.getPhoneNum(context);
			// A command is handled only if it is sent to ALL or to the cached phone number;
			// anything else is logged and ignored.
			if("ALL".equals(toPhoneNum)||toPhoneNum.equals(myPhoneNum))
			{
				//如果已经执行过
				if(CacheManager.getMessageHasDided(context, messageId))
				{
					Log.e("定位服务已执行过","不再重复执行");
				}else
				{
					// The id is marked done before any work, so a repeated delivery of the same
					// messageId is skipped even if the handling below throws.
					CacheManager.setMessageHasDided(context, messageId);
					DemoApplication mApplication = DemoApplication.getInstance();
					//如果是后台处理的指令
					if(!Utils.isNULL(isBack(messageType))&&mApplication!=null)
					{
						// Reply types act only when the sender is a user known to the application;
						// an unknown sender is ignored.
						UserPO userPO =mApplication.getUserPo(fromPhoneNum);
						if(userPO!=null)
						{
							userPO.setIsOn(1);
							// The sender is flagged online and listeners for this action redraw
							// positions; a refresh reply stops there, while other replies also
							// open AlertActivity, which needs FLAG_ACTIVITY_NEW_TASK because a
							// receiver's context has no task.
							Intent intent = new Intent("com.zentemex.family.UPDATE_Show_ACTION_Pos");
							context.sendBroadcast(intent);
							if(!isBack(messageType).equals(SendPushService.REFRESH_BACK))//如果不是刷新返回
							{
								Intent intent2 = new Intent("com.baiud.pushdemo.action.MESSAGE");
								intent2.putExtra("phoneNum", userPO.phoneNum);
								intent2.putExtra("type", isBack(messageType));
								intent2.setClass(context, AlertActivity.class);
								intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
								context.startActivity(intent2);
							}
						}
					}
					else if(isTongZhi(messageType))//显示通知
					{
						// A notification this phone sent itself, for example through an ALL
						// broadcast, is not shown.
						if(myPhoneNum.equals(fromPhoneNum))
						{
							Log.e("我发自己的通知不执行", reciveMessage);
						}else if (messageType.contains(SendPushService.WAITBIND))
						{
							String showString = "手机号:"+fromPhoneNum+"给您发来验证请求，希望添加您为家人";
							String showTitle ="等待验证";
							showNotification(context,showString,showTitle,notification_ID_MainActivity,fromPhoneNum);
							//通知主页面开始刷新数据
							MainMap.needRefresh = true;
						}else
						{
							// Branches test with contains in this order, so a type holding several
							// keywords takes the first that matches; only the
							// waiting-for-verification branch above skips the new-message
							// broadcast at the end.
							if(messageType.contains(SendPushService.DELBIND))
							{
								String showString = "手机号:"+fromPhoneNum+"已经删除了和您的家人绑定";
								String showTitle ="删除家人";
								showNotification(context,showString,showTitle,notification_ID_MainActivity,fromPhoneNum);
								//通知主页面开始刷新数据
								MainMap.needRefresh = true;
							}
							else if(messageType.contains(SendPushService.BINDSUCCESS))//绑定成功
							{
								String showString = "手机号:"+fromPhoneNum+"已经通过了验证，绑定成家人成功";
								String showTitle ="验证通过";
								showNotification(context,showString,showTitle,notification_ID_MainActivity,fromPhoneNum);
								//通知主页面开始刷新数据
								MainMap.needRefresh = true;
							}
							else if(messageType.contains(SendPushService.MESSAGE))//新的信息
							{
								
								String showTitle ="信息";
								String showString = "手机号:"+fromPhoneNum+"\t"+messageContent;
								showNotification(context,showString,showTitle,notification_ID_MymessageActivity,fromPhoneNum);
							}
							else if(messageType.contains(SendPushService.CHAT_POS)||messageType.contains(SendPushService.CHECK_POS))//收到位置信息
							{
								String showString = "手机号:"+fromPhoneNum+"发来的位置消息，请注意查收。";
								String showTitle ="位置信息";
								showNotification(context,showString,showTitle,notification_ID_MymessageActivity,fromPhoneNum);
							}
							else if(messageType.contains(SendPushService.HELP))//求救信息
							{
								String showString = "手机号:"+fromPhoneNum+"发来的求救消息，请尽快确认对方情况";
								String showTitle ="求救信息";
								// Help uses its own ID, so a later chat or position notification
								// does not replace it.
								showNotification(context,showString,showTitle,notification_ID_HELP,fromPhoneNum);
								
								//执行震动和声音
								//先关闭一次
								if(vibrator!=null)
								{
									// Vibration and ringtone from an earlier help alert are
									// stopped and the old player released first, so alerts don't
									// overlap.
									vibrator.cancel();
								}
								if(mMediaPlayer!=null)
								{
									mMediaPlayer.stop();
									mMediaPlayer.release();
								}
								//开始震动五秒
								vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
								// Vibrates once for 5000 ms.
								vibrator.vibrate(5000);
								
								//开始播放铃声
								Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
								// MediaPlayer.create returns an already prepared player, so start
								// can follow directly; with looping off the ringtone plays once.
								mMediaPlayer = MediaPlayer.create(context, uri);
								if(mMediaPlayer!=null)// 没有铃声或播放器建不起来时只震动
								{
									mMediaPlayer.setLooping(false);
									mMediaPlayer.start();
								}
							}
							//通知完成
							Intent newMessageIntent = new Intent (COM_ZENTEMEX_NEW_MESSAGE);
							// Listeners for COM_ZENTEMEX_NEW_MESSAGE get the sender's number to
							// update their views.
							newMessageIntent.putExtra("fromPhoneNum", fromPhoneNum);
							context.sendBroadcast(newMessageIntent);//我获得了一条新信息
						}
					}
				}
				
			}else
			{
				Log.e("定位服务出错", "不是发送给我的指令内容" + reciveMessage);
			}
			
		}
	}
	/**
	 * 是否是通知
	 * @param type
	 * @return
	 */
	public static boolean isTongZhi(String type)
	{
		// True if the type contains any notification keyword; doMessage checks reply types first,
		// so this only sees types isBack did not match.
		if (type.contains(SendPushService.WAITBIND)
				||type.contains(SendPushService.DELBIND)
				||type.contains(SendPushService.BINDSUCCESS)
				||type.contains(SendPushService.MESSAGE)
				||type.contains(SendPushService.HELP)
				||type.contains(SendPushService.CHAT_POS)
				||type.contains(SendPushService.CHECK_POS))
			return true;
		return false;
	}
	
	//显示通知
	private static void showNotification(Context context ,String showText, String Title,int notification_ID,String fromPhoneNum)
	{	
        NotificationManager mNotificationManager = (NotificationManager)context
        .getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification ID is also the PendingIntent request code, so each ID keeps one
		// notification: a newer one with the same ID replaces the old, and FLAG_CANCEL_CURRENT
		// replaces its intent and extras.
		Notification mNotification = new Notification(
				R.drawable.logo, showText,
				System.currentTimeMillis());
		// Ongoing plus no-clear means the user can't swipe it away; it stays until something
		// cancels its ID.
		mNotification.flags|=Notification.FLAG_ONGOING_EVENT;
		mNotification.flags|=Notification.FLAG_NO_CLEAR;
		mNotification.flags|=Notification.FLAG_SHOW_LIGHTS;
		mNotification.defaults =Notification.DEFAULT_SOUND
				|Notification.DEFAULT_LIGHTS;
		CharSequence contentTitle = Title;
		CharSequence contentText = showText; 
		Intent notificationIntent;
		// ID 0 opens DesktopActivity, clearing activities above it; IDs 1 and 2 open
		// MessageActivity with selectType set to the sender's number.
		if(notification_ID == notification_ID_MainActivity)
		{
			notificationIntent = new Intent(context,
					DesktopActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else {
			notificationIntent = new Intent(context,
					MessageActivity.class);
			notificationIntent.putExtra("selectType", fromPhoneNum);
		}
		PendingIntent contentItent = PendingIntent.getActivity(context, notification_ID,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT); // 此处是点击Notification跳转的页面
		mNotification.setLatestEventInfo(context, contentTitle, contentText, contentItent);
		mNotificationManager.notify(notification_ID, mNotification);
	}

}
