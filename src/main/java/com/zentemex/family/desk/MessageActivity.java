/*
 * A chat screen for messages between the current user and one family member, whose phone number
 * arrives in the "selectType" extra. onCreate resolves that contact, builds the views and calls
 * refresh(), which fetches history on a background thread and posts the parsed list to a
 * main-thread Handler that sorts and binds it. Pulling from the top runs getMore, which merges
 * older messages into saveListData. Sending goes through SendMessageService; its reply appends the
 * message and sends a push. A receiver is registered only between onResume and onPause and reloads
 * when this contact sends a new message, and tapping a row that has a position fetches it and
 * opens a detail screen.
 */
package com.zentemex.family.desk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvirex.PushMessageReceiver;
import com.melvirex.SendPushService;
import com.zentemex.family.CheckPosActivity;
import com.zentemex.family.MessagePosDetialActivity;
import com.zentemex.family.R;
import com.zentemex.family.TongjiActivity;
import com.zentemex.po.MessagePO;
import com.zentemex.po.MyUserPO;
import com.zentemex.po.PosPO;
import com.zentemex.po.UserPO;
import com.zentemex.service.CacheManager;
import com.zentemex.service.GetPosService;
import com.zentemex.service.SendMessageService;
import com.zentemex.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jtyjy.haoapp.utils.face.FaceConversionUtil;
import jtyjy.haoapp.utils.face.FaceRelativeLayout;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/** 主题消息聊天 */
public class MessageActivity extends TongjiActivity {
	/**
	 * Static, so one flag serves every instance; onResume reloads when it is set, and refresh()
	 * clears it.
	 */
	public static boolean needRefresh=false;//刷新标志
	private PullToRefreshListView mPullRefreshListView;//刷新类
	SendMessageService sendMessageService;//发送消息类
	ComparatorMessagePO comparator;
	ListView listView; //列表，用于定位到最后一行
	View progressBarView;
	/**
	 * Holds the peer's number and goes out as the "type" query value; it stays empty until
	 * onCreate reads the extra, and Utils.isNULL on it tells whether the page was set up.
	 */
	String selectType="";//用户号码
	/**
	 * When mApplication has no entry for the number, this is a bare UserPO with only phoneNum; it
	 * is used as the push target, the position-check target and the right-hand avatar.
	 */
	private UserPO toUserPO;//目标用户
	private MyUserPO myUserPO;
	public SharedPreferences userSetting;
	/**
	 * Created as a field on the UI thread, so results from getHistoryRunnable run here on the main
	 * thread: what 0 carries the list, 1 means failure, 2 means server status 2 and hides the
	 * list.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressBarView.setVisibility(View.GONE);
			if (mPullRefreshListView != null)
				mPullRefreshListView.onRefreshComplete();
			switch (msg.what) {
			case 0:
				List<MessagePO> list = (List<MessagePO>) msg.obj;
				// An empty result still reaches show(), which then hides the list view.
				if(list.size()==0){
					   Utils.show(MessageActivity.this, "没有历史消息");
				}
				// show() sorts the list and adopts it as saveListData, replacing what was loaded
				// before.
				show(list);
				break;
			case 1:
				Toast.makeText(MessageActivity.this, "刷新失败，请查看网络状况",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				mPullRefreshListView.setVisibility(View.GONE);
				break;

			default:
				mPullRefreshListView.setVisibility(View.GONE);
				Toast.makeText(MessageActivity.this, "刷新失败，请查看网络状况",
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}

	};

	Handler morehandler = new Handler() {// 处理加载更多历史消息的结果
		@Override
		public void handleMessage(Message msg) {
			progressBarView.setVisibility(View.GONE);
			if (mPullRefreshListView != null) {
				mPullRefreshListView.onRefreshComplete();
			}
			switch (msg.what) {
			case 0:
				List<MessagePO> list = (List<MessagePO>) msg.obj;
				// If nothing was loaded earlier, saveListData is null, the page is not kept, and
				// showMore(null) leaves the view unchanged.
				if (saveListData != null) {
					saveListData.addAll(list);
				}
				showMore(saveListData);
				// A page of fewer than 10 is treated as the last one: 7 results disable pulling,
				// while 10 keep pull-from-start so another page can be asked for.
				if (list.size() < 10) {
					Utils.show(MessageActivity.this, "没有更多数据了");
					mPullRefreshListView.setMode(Mode.DISABLED);
				} else
					mPullRefreshListView.setMode(Mode.PULL_FROM_START);
				break;
			case 1:
				Toast.makeText(MessageActivity.this, "刷新失败，请查看网络状况",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				mPullRefreshListView.setVisibility(View.GONE);
				break;

			default:
				mPullRefreshListView.setVisibility(View.GONE);
				Toast.makeText(MessageActivity.this, "刷新失败，请查看网络状况",
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}

	};
	/**
	 * Reply from SendMessageService: what 0 carries the sent MessagePO, and what 1 reports a send
	 * failure.
	 */
	Handler sendMessageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
		    switch (msg.what){
		    case 0:
		    	MessagePO messagePO=(MessagePO) msg.obj;
		    	if(saveListData==null){
		    		saveListData=new ArrayList<MessagePO>();
		    	}
		    	// The new message is appended and the whole list is re-shown, so it is sorted into
		    	// place and the view scrolls to the last row.
		    	saveListData.add(messagePO);
		    	show(saveListData);
		    	progressBarView.setVisibility(View.GONE);
		    	et_sendmessage.setText("");
		    	//发推送
		    	SendPushService sendPushService=new SendPushService();
		    	// The push goes from the own number to the peer's number with type "MESSAGE".
		    	sendPushService.send(CacheManager.getPhoneNum(MessageActivity.this), toUserPO.phoneNum, "MESSAGE", null);
		         break;
		    case 1:
		    	Utils.show(MessageActivity.this, "发送消息失败，请查看网络状况");
		    	break;

		    }
		}
		
	};
	
	//使用httpGet方式获取历史消息
	private Runnable getHistoryRunnable = new Runnable() {
		@Override
		public void run() {
			// Each run builds its own client and shuts its connection manager down in finally, so
			// connections are released even when the read or the JSON parse fails.
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet();
				// The query sends the own number, the peer number as type, and the family number
				// string from mApplication.
				String path = "http://msg-server.example/jsp/pos/getMessage.jsp?phoneNum="
						+ CacheManager.getPhoneNum(MessageActivity.this)
						+ "&type=" + selectType + "&familyPhoneNum="
						+ mApplication.getFamilyPhoneNumArrayString();
				get.setURI(new URI(path));
				HttpResponse response = client.execute(get);
				StringBuffer sb = new StringBuffer();
				String str;
				BufferedReader inputStream = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				// All lines are joined without separators before parsing, which leaves the JSON
				// text intact.
				str = inputStream.readLine();
				while (str != null) {
					sb.append(str);
					str = inputStream.readLine();
				}

				JSONObject jsonObject = new JSONObject(sb.toString());
				// Only status 0 carries a "data" array; status 2 becomes code 2, and every other
				// status becomes code 1.
				int status = jsonObject.getInt("status");
				if (status == 0) {// 查询成功返回信息列表
					Message msg = new Message();
					JSONArray arrays = jsonObject.getJSONArray("data");
					List<MessagePO> results = new ArrayList<MessagePO>();
					for (int i = 0; i < arrays.length(); i++) {
						JSONObject items = arrays.getJSONObject(i);
						MessagePO messagePO = new MessagePO(items);
						results.add(messagePO);
					}
					msg.what = 0;
					msg.obj = results;
					handler.sendMessage(msg);
				} else {
					if (status == 2)
						handler.sendEmptyMessage(2);
					else
						// 其他错误
						handler.sendEmptyMessage(1);
				}

			} catch (Exception e) {
				// Any exception, whether URI, network or JSON, reaches the handler as code 1.
				handler.sendEmptyMessage(1);// 异常
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	};
	private Runnable getMoreRunnable = new Runnable() {// 使用httpGet方式更多历史消息
		@Override
		public void run() {
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet();
				// Since show() sorts by ascending utcTime, index 0 is the oldest loaded message,
				// and its messageId is sent as the paging point; with nothing loaded, get(0)
				// throws and the catch reports code 1.
				String path = "http://msg-server.example/jsp/pos/getMessage.jsp?phoneNum="
						+ CacheManager.getPhoneNum(MessageActivity.this)
						+ "&type=" + selectType + "&familyPhoneNum="
						+ mApplication.getFamilyPhoneNumArrayString()
						+ "&messageId="
						+ saveListData.get(0).messageId;
				get.setURI(new URI(path));
				HttpResponse response = client.execute(get);
				StringBuffer sb = new StringBuffer();
				String str;
				BufferedReader inputStream = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));

				str = inputStream.readLine();
				while (str != null) {
					sb.append(str);
					str = inputStream.readLine();
				}
				JSONObject jsonObject = new JSONObject(sb.toString());
				int status = jsonObject.getInt("status");
				if (status == 0) {// 查询成功返回信息列表
					Message msg = new Message();
					JSONArray arrays = jsonObject.getJSONArray("data");
					List<MessagePO> results = new ArrayList<MessagePO>();
					for (int i = 0; i < arrays.length(); i++) {
						JSONObject items = arrays.getJSONObject(i);
						MessagePO messagePO = new MessagePO(items);
						results.add(messagePO);
					}
					msg.what = 0;
					msg.obj = results;
					morehandler.sendMessage(msg);
				} else {

					if (status == 2)
						morehandler.sendEmptyMessage(2);

					else// 其他错误
						morehandler.sendEmptyMessage(1);

				}

			} catch (Exception e) {
				morehandler.sendEmptyMessage(1);// 异常
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	};
	private IntentFilter intentFilter;
	private MessageReceiver messageReceiver;// 新消息广播接收

	/** 页面初始化 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which the framework requires for
		// window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题栏
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 界面切换时,隐藏软键盘
		userSetting = getSharedPreferences("userSetting",
				Context.MODE_PRIVATE);

		setContentView(R.layout.my_message);
		// 得到传过来的值
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			// This local shadows the field, so the field changes only when the extra is present.
			String selectType =intent.getExtras().getString("selectType");
			if(selectType!=null){
				this.selectType = selectType;
				toUserPO=super.mApplication.getUserPo(this.selectType);
				if(toUserPO==null){// 家人列表未加载时，只用号码
					toUserPO=new UserPO();
					toUserPO.phoneNum=this.selectType;
				}
				// The own user supplies the avatar in the left-hand bubbles of the adapter.
				myUserPO=super.mApplication.getMyUser(this);
			}
		}
		// Without a number only a toast is shown and no views are wired; onResume checks the same
		// condition before refreshing.
		if (Utils.isNULL(selectType)) {
			Utils.show(MessageActivity.this, "出错了");
		} else {
			sendMessageService = new SendMessageService();
			comparator=new ComparatorMessagePO();
			// Order matters: initHead reads selectType, findView must assign progressBarView and
			// mPullRefreshListView before refresh() uses them, and initEvent's buttons read
			// et_sendmessage and toUserPO.
			initHead();
			findView();// 初始化页面
			initEvent();// 页面事件设置
			refresh();

		}

	}
	private void initEvent() {
		findViewById(R.id.btn_send).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!Utils.isFastDoubleClick()){//防快速双击
				String message=et_sendmessage.getText().toString().trim();
				if(TextUtils.isEmpty(message))
					Utils.show(MessageActivity.this, "请输入聊天内容");
				else{
					// The progress view stays up until sendMessageHandler handles the reply.
					sendMessageService.sendMessage(MessageActivity.this, sendMessageHandler,CacheManager.getPhoneNum(MessageActivity.this), toUserPO.phoneNum, message,MessagePO.TYPE_MESSAGE,0);
					progressBarView.setVisibility(View.VISIBLE);
				}
				}
			}
		});
		// ===按钮"查看"的响应事件---->>查看当前查看人的位置
		findViewById(R.id.btn_check).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!Utils.isFastDoubleClick()){
					Intent i = new Intent(MessageActivity.this, CheckPosActivity.class);
					// CheckPosActivity receives the peer number under the "target" extra.
					i.putExtra("target", toUserPO.phoneNum);
					startActivity(i);
				}
			}

		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means new-message broadcasts are handled
		// only while the screen is in front.
		registerReceiver();
		if(needRefresh&&!Utils.isNULL(selectType)){// 没有选中的家人时页面没有初始化
			refresh();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver();
	}
	private void findView() {
		// 刷新列表
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only the top edge can be pulled, and a pull loads older messages through getMore rather
		// than reloading everything.
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
		listView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The current date and time, abbreviated, become the header's last-updated
						// label before the fetch starts.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						getMore();
					}
				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {// 滚动到底部
					}
				});
		
		
		faceRelativeLayout=(FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		et_sendmessage=(EditText) findViewById(R.id.et_sendmessage);
		progressBarView = findViewById(R.id.progressBarView);
		// An empty listener makes the progress view clickable, so taps that land on it while it is
		// visible are consumed there.
		progressBarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}	
		});
	}
	private FaceRelativeLayout faceRelativeLayout;
	private EditText et_sendmessage;
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen clears the pending notifications and
		// alerts.
		this.clearNotification(this);
	}

	protected void initHead() {
		findViewById(R.id.btn_leftTop).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		TextView headTextView = (TextView) findViewById(R.id.tv_head);
		// When the contact is not in mApplication, the title keeps its layout default.
		if (Utils.isNULL(selectType)) {
			headTextView.setText("消息出错了");
		} else {
			UserPO userPO = super.mApplication.getUserPo(selectType);
			if(userPO!=null){
				headTextView.setText("与"+userPO.getShowName()+"的消息");	
			}
		}
	}
	// 消息按时间排序
	class ComparatorMessagePO implements Comparator {
		/**
		 * Orders messages by ascending utcTime: times 100 and 200 compare as -1, so the older
		 * message comes first and the newest ends up at the bottom.
		 */
		public int compare(Object arg0, Object arg1) {
			MessagePO message0 = (MessagePO) arg0;
			MessagePO message1 = (MessagePO) arg1;
			// 按时间从小到大排序，小的前面
			return message0.utcTime > message1.utcTime ? 1 : message0.utcTime < message1.utcTime ? -1 : 0;
		}
	}

	private List<MessagePO> saveListData;
	/**
	 * Both the first load and later reloads come through here; the thread starts before the
	 * progress view is shown, and the handler hides it again.
	 */
	private void refresh() {
		new Thread(getHistoryRunnable).start();
		progressBarView.setVisibility(View.VISIBLE);
		needRefresh=false;
	}
	/** 获取历史更多消息 */
	private void getMore() {
		new Thread(getMoreRunnable).start();
	}

	/**
	 * Sorts the list in place, makes it saveListData and binds a fresh adapter, then selects the
	 * last row so the newest message is in view; null or empty hides the list.
	 */
	private void show(List<MessagePO> list) {
		if (list!=null&&list.size() > 0) {
			mPullRefreshListView.setVisibility(View.VISIBLE);
			Collections.sort(list, comparator);//按时间排序
			saveListData = list;
			mPullRefreshListView.setAdapter(new EfficientAdapter(this, list));
			//这里加一句，让界面至最后一行
			listView.setSelection(list.size()-1);
		} else {
			mPullRefreshListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Like show() but with no setSelection, so the new adapter starts at its first row, where the
	 * merged older messages now sit; null or empty leaves the current view untouched.
	 */
	private void showMore(List<MessagePO> list) {
		
		if (list!=null&&list.size() > 0) {
			mPullRefreshListView.setVisibility(View.VISIBLE);
			Collections.sort(list, comparator);//按时间排序
			saveListData = list;
			mPullRefreshListView.setAdapter(new EfficientAdapter(this, list));
			
		} 
	}
	// 历史消息数据显示类
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<MessagePO> list;
		Context context;
		String phoneNum;

		public EfficientAdapter(Context context, List<MessagePO> list) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			// Keeps a reference to the passed list, which is saveListData itself, not a copy.
			this.list=list;
			// The own number is read once per adapter and decides each row's side and its from/to
			// text.
			phoneNum=CacheManager.getPhoneNum(context);
		}

		public int getCount() {
			return list.size();
		}

		public MessagePO getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are inflated once and their views cached in the tag; recycled rows keep their
			// old state, so every visibility, text and colour is set again below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_message2,
						null);

				holder = new ViewHolder();
				// left =========
				holder.leftLinearLayout=convertView.findViewById(R.id.leftLinearLayout);
				holder.leftImageView=(ImageView) convertView
						.findViewById(R.id.leftImageView);
				holder.leftMessageTextView = (TextView) convertView
						.findViewById(R.id.leftMessageTextView);
				holder.dateTimeTextView = (TextView) convertView
						.findViewById(R.id.dateTimeTextView);

				// right surface===========
				holder.rightLinearLayout = convertView
						.findViewById(R.id.message_rightlinear);
				holder.rightImageView = (ImageView) convertView
						.findViewById(R.id.rightImageView);
				holder.rightMessageTextView = (TextView) convertView
						.findViewById(R.id.rightMessageTextView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MessagePO item = getItem(position);
			holder.dateTimeTextView.setText(Utils.UTCTimeToString(
					item.utcTime, "MM-dd HH:mm:ss"));
			
			if(myUserPO==null){
				// 重新获取当前用户
				myUserPO=mApplication.getMyUser(MessageActivity.this);
			}
			
			// isleft decides the side: the left bubble shows the own user's photo, the right
			// bubble the peer's.
			if (item.isleft(phoneNum)) {
				// left =========
				
				holder.leftLinearLayout.setVisibility(View.VISIBLE);
				holder.rightLinearLayout.setVisibility(View.GONE);				
				SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(context,item.getContentStr());
				
				holder.leftMessageTextView.setText(spannableString);
				// Colour is set in both cases because a recycled row may still carry red from a
				// TYPE_HELP message.
				if(item.type==MessagePO.TYPE_HELP){
					holder.leftMessageTextView.setTextColor(Color.RED);
				}else holder.leftMessageTextView.setTextColor(Color.BLACK);
				// A position marker is appended after the content text when the message has a
				// position.
				if(item.hasPos()){
					holder.leftMessageTextView.append(FaceConversionUtil.getInstace().addFace(context, R.drawable.pos, "[pos]"));
				}
				ImageLoader.getInstance().displayImage(myUserPO.photoUrl, holder.leftImageView,
						CacheManager.touXiangImageOptions);
			} else {
				// right surface===========
				holder.leftLinearLayout.setVisibility(View.GONE);
				holder.rightLinearLayout.setVisibility(View.VISIBLE);

				if(toUserPO.photoUrl!=null){
					ImageLoader.getInstance().displayImage(toUserPO.photoUrl, holder.rightImageView,
							CacheManager.touXiangImageOptions);
				}
				
				SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(context,item.getContentStr());
				holder.rightMessageTextView.setText(spannableString);
				if(item.hasPos()){
					holder.rightMessageTextView.append(FaceConversionUtil.getInstace().addFace(context, R.drawable.pos, "[pos]"));
				}
				if(item.type==MessagePO.TYPE_HELP){
					holder.rightMessageTextView.setTextColor(Color.RED);
				}else holder.rightMessageTextView.setTextColor(Color.BLACK);
			}

			// 每行都有的点击事件
			convertView.setOnClickListener(new LineListener(position));
			return convertView;
		}

		class LineListener implements OnClickListener {
			private int position;
			LineListener(int position) {
				this.position = position;
			}

			//获取到位置数据后，显示该位置
			Handler posHandler=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					progressBarView.setVisibility(View.GONE);
				    switch(msg.what){
				    case 0:

						// The message is looked up again by the stored position when the reply
						// arrives.
						MessagePO message=getItem(position);
						PosPO posPO=(PosPO) msg.obj;
						// Data reaches MessagePosDetialActivity through its static fields, which
						// are filled before startActivity so they are set when it starts.
						MessagePosDetialActivity.posPo=posPO;
						MessagePosDetialActivity.fromToStr=message.getFromToStr(phoneNum,mApplication);
				    	MessagePosDetialActivity.contentStr=message.getContentStr();
				    	MessagePosDetialActivity.type=message.type;
				    	startActivity(new Intent(context, MessagePosDetialActivity.class));
				    	break;
				    case 1:
				    	Toast.makeText(context, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT).show();
				    	break;
				    case 2:
				    	// Code 2 from GetPosService means no position data came back.
				    	Toast.makeText(context, "没有能获取到位置数据",Toast.LENGTH_SHORT).show();
				    	break;
				    
					default:
						Toast.makeText(context, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT).show();
						break;
					
				    }
					super.handleMessage(msg);
				}
				
			};
			@Override
			public void onClick(View v) {
				if(!Utils.isFastDoubleClick()){//防快速双击
					MessagePO message=getItem(position);
					if(message.hasPos()){//有地理位置的点击后，显示该位置
						// The position is requested by sender number and posTime, and the reply
						// goes to posHandler; the progress view stays up until that handler runs.
						new GetPosService().get(posHandler, message.fromPhoneNum, message.posTime);
						progressBarView.setVisibility(View.VISIBLE);
					}
				}
			}

		}//lineListener 类用来处理每行的点击事件
	}//消息列表数据显示类结束

	/**
	 * One holder per inflated row, shared by both bubble sides and the timestamp.
	 */
	static class ViewHolder {
		public View leftLinearLayout;
		public ImageView leftImageView;
		public TextView leftMessageTextView;
		public TextView dateTimeTextView;
		public View rightLinearLayout;
		public ImageView rightImageView;
		public TextView rightMessageTextView;
	}

	/** 移除通知 */
	private void clearNotification(Context context) {
		// 启动后删除之前我们定义的通知
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels both notification ids, then stops any vibration or sound left running by
		// PushMessageReceiver's static fields.
		notificationManager.cancel(PushMessageReceiver.notification_ID_HELP);
		notificationManager.cancel(PushMessageReceiver.notification_ID_MymessageActivity);
		// 取消震动和提示音
		if (PushMessageReceiver.vibrator != null)
			PushMessageReceiver.vibrator.cancel();
		if (PushMessageReceiver.mMediaPlayer != null)
			PushMessageReceiver.mMediaPlayer.stop();
	}
	
	/** 回退键监听处理 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the face panel is open, Back only closes it and is consumed; otherwise it falls
		// through to super, which by default finishes the activity.
		if (faceRelativeLayout!=null&&keyCode == KeyEvent.KEYCODE_BACK) {//监听back键
			if(faceRelativeLayout.isShowFase()){
				
				faceRelativeLayout.hideFace();
				return true;
			}
			
		}else {
			// Reached only when faceRelativeLayout is null or the key is not Back; it finishes
			// only for Back.
			if(keyCode == KeyEvent.KEYCODE_BACK) finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * 广播接收消息
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {		
				String action =intent.getAction();				
				// Only new-message broadcasts from this screen's contact trigger a reload; a
				// missing extra throws and is just logged.
				if("com.zentemex.new.message".equals(action)&&intent!=null){		
				
					String fromPhoneNum = intent.getExtras().getString("fromPhoneNum");	
					if(fromPhoneNum.equals(toUserPO.phoneNum)){
						// 刷新数据
   	                    refresh();
					}
				}
			} catch (Exception e) {
				Log.d("error", e.toString());
			}
		}
	}
	public void registerReceiver() {
		// onPause clears messageReceiver, so each resume builds a new receiver and filter.
		if (null == messageReceiver) {
			messageReceiver = new MessageReceiver();
			intentFilter = new IntentFilter();
			intentFilter.addAction("com.zentemex.new.message");
		}
		this.registerReceiver(messageReceiver, intentFilter);
	}

	public void unregisterReceiver() {
		// The null check keeps a second call from unregistering a receiver that is no longer
		// registered, which Android rejects with an exception.
		if (null != messageReceiver) {
			this.unregisterReceiver(messageReceiver);
			messageReceiver = null;
		}
	}
		
	
}//消息页面类结束
