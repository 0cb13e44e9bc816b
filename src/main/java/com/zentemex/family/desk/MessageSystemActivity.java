/*
 * Shows the system announcements fetched from the server in a pull-to-refresh list. onCreate wires
 * the header and the list, then refresh starts a worker thread that downloads JSON, turns each
 * "data" entry into a MessageSystemPO and posts the list to handler on the UI thread. The handler
 * sorts the list by utcTime and installs a fresh adapter. Pulling down from the top runs getMore
 * instead, which asks for entries relative to the first shown item's messageId, then appends them
 * to saveListData and re-sorts. saveListData is the state both paths share, and getMore relies on
 * an earlier load having filled it.
 */
package com.zentemex.family.desk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentemex.family.R;
import com.zentemex.family.TongjiActivity;
import com.zentemex.po.MessageSystemPO;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jtyjy.haoapp.utils.face.FaceConversionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公告系统
 */
public class MessageSystemActivity extends TongjiActivity {

	/**
	 * Inner ListView of the pull-to-refresh widget, kept so show can scroll it with setSelection.
	 */
	ListView listView;
	ComparatorMessageSystemPO comparator;
	/**
	 * List currently on screen, sorted ascending by utcTime so index 0 is the oldest entry. It is
	 * replaced by show, grown and re-sorted by showMore, and read by getMoreRunnable on a worker
	 * thread.
	 */
	private List<MessageSystemPO> saveListData;
	private PullToRefreshListView mPullRefreshListView;
	public SharedPreferences userSetting;
	private ProgressBar progressBar;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Android window API requires requestWindowFeature to run before setContentView, so
		// this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		userSetting = getSharedPreferences("userSetting", Context.MODE_PRIVATE);
		
		setContentView(R.layout.system_message);
		
		 comparator=new ComparatorMessageSystemPO();
		 
		// These must run before refresh, because refresh sets progressBar, which findView looks
		// up. Calling refresh earlier would fail on a null field.
		initHead();
		findView();

		initEvent();

		refresh();

		// Records the current announcement version as read as soon as the screen opens, without
		// waiting for the fetch to finish.
		CacheManager.setReadSystemMessageVer(this,
				CacheManager.systemMessageVer);
	}

	private void initEvent() {
	}

	private void findView() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// With PULL_FROM_START, a pull-down at the top of the list fires onRefresh below. The
		// handlers later switch the mode to DISABLED when a batch comes back short.
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
		listView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// The pull gesture loads more entries through getMore, not refresh, so it
						// appends to the list instead of replacing it.
						getMore();// 获取更多
					}
				});
		// Add an end-of-list listener
		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	protected void initHead() {
		findViewById(R.id.btn_leftTop).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		TextView headTextView = (TextView) findViewById(R.id.tv_head);
		headTextView.setText("系统公告");
		findViewById(R.id.btn_rightTop).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
				
			}
		});
	}

	
	/**
	 * Each call starts a new thread. The progress bar stays visible until handler receives any
	 * result, success or failure.
	 */
	private void refresh() {// 获得最新数据
		new Thread(getHistoryRunnable).start();
		progressBar.setVisibility(View.VISIBLE);
	}
	private void getMore() {// 获得更多
		new Thread(getMoreRunnable).start();
	}


	/**
	 * Built in a field initializer on the main thread, so handleMessage runs on the UI thread. It
	 * receives getHistoryRunnable's results: what 0 carries a list, 1 means failure, and 2 hides
	 * the list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// These steps run first, for every outcome, so neither the spinner nor the pull
			// indicator is left running.
			progressBar.setVisibility(View.GONE);
			if (mPullRefreshListView != null) {
				mPullRefreshListView.onRefreshComplete();
			}
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				List<MessageSystemPO> list = (List<MessageSystemPO>) msg.obj;
				// An empty list still goes to show, which hides the list view after this toast.
				if(list.size()==0){
					Utils.show(MessageSystemActivity.this, "没有历史消息");
				}
				show(list);
				// A batch under 10 is taken as the last page. For example, 7 entries set DISABLED,
				// while 10 entries keep pull-down enabled.
				if (list.size() < 10) {// 没有更多数据了
					
					mPullRefreshListView.setMode(Mode.DISABLED);
				} else {
						mPullRefreshListView.setMode(Mode.PULL_FROM_START);
				}
				break;
			case 1:
				Toast.makeText(MessageSystemActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				mPullRefreshListView.setVisibility(View.GONE);
				break;
			default:
				mPullRefreshListView.setVisibility(View.GONE);
				Toast.makeText(MessageSystemActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Receives getMoreRunnable's results with the same what codes as handler. On success it merges
	 * the new batch into the list already shown.
	 */
	Handler morehandler = new Handler() {//加载更多处理
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			if (mPullRefreshListView != null) {
				mPullRefreshListView.onRefreshComplete();
			}
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				List<MessageSystemPO> list = (List<MessageSystemPO>) msg.obj;
				// The new entries are appended into saveListData itself, and showMore then sorts
				// that same list. Order after the merge therefore comes from utcTime, not from
				// arrival order.
				if(saveListData!=null){
					saveListData.addAll(list);
				}
				showMore(saveListData);
				// Unlike handler, a full batch here leaves the mode unchanged.
				if (list.size() < 10) {// 没有更多数据了
					Utils.show(MessageSystemActivity.this, "没有更多数据了");
					mPullRefreshListView.setMode(Mode.DISABLED);
				} 
				break;
			case 1:
				Toast.makeText(MessageSystemActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				mPullRefreshListView.setVisibility(View.GONE);
				break;
			default:
				mPullRefreshListView.setVisibility(View.GONE);
				Toast.makeText(MessageSystemActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on a worker thread and touches no views. Every outcome reaches the UI only through
	 * handler.
	 */
	private Runnable getHistoryRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String url = "http://app.example/jsp/pos/getSystemMessage.jsp";
				String s = CustomerHttpClient.get(url);

				JSONObject jsonObject = new JSONObject(s);
				// A missing or non-integer "status" throws and ends up in the catch, which reports
				// it as failure code 1.
				int status = jsonObject.getInt("status");
				if (status == 0) {
					Message msg = new Message();
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					List<MessageSystemPO> list = new ArrayList<MessageSystemPO>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject myObject = jsonArray.getJSONObject(i);
						MessageSystemPO messagePO = new MessageSystemPO(myObject);
						list.add(messagePO);
					}
					msg.what = 0;
					msg.obj = list;
					handler.sendMessage(msg);
				} else if (status == 2) {
					handler.sendEmptyMessage(2);
				} else {// 服务器返回错误
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				// Any network or JSON error becomes message 1, the "refresh failed" toast, and is
				// logged.
				handler.sendEmptyMessage(1);
				Log.e("MessageSystemActivity", e.toString());
			}
		}
	};
	
	private Runnable getMoreRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Reads the messageId of the oldest shown entry. If saveListData is null or empty,
				// the resulting exception is caught below and reported as code 1.
				String url = "http://app.example/jsp/pos/getSystemMessage.jsp?messageId="+saveListData.get(0).messageId;
				String s = CustomerHttpClient.get(url);

				JSONObject jsonObject = new JSONObject(s);
				int status = jsonObject.getInt("status");
				if (status == 0) {
					Message msg = new Message();
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					List<MessageSystemPO> list = new ArrayList<MessageSystemPO>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject myObject = jsonArray.getJSONObject(i);
						MessageSystemPO messagePO = new MessageSystemPO(myObject);
						list.add(messagePO);
					}
					msg.what = 0;
					msg.obj = list;
					morehandler.sendMessage(msg);
				} else if (status == 2) {
					morehandler.sendEmptyMessage(2);
				} else {// 服务器返回错误
					morehandler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				morehandler.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * A null or empty list hides the list view. Otherwise the list is sorted, saved as
	 * saveListData and shown through a new adapter.
	 */
	private void show(List<MessageSystemPO> list) {
		if (list == null || list.size() <= 0) {
			mPullRefreshListView.setVisibility(View.GONE);
		} else {
			mPullRefreshListView.setVisibility(View.VISIBLE);
			// Sorts in place. For example, utcTimes 300, 100, 200 become 100, 200, 300, so the
			// newest entry ends up last.
			Collections.sort(list, comparator);
			saveListData=list;
			mPullRefreshListView.setAdapter(new EfficientAdapter(this, list));
			// Because sorting is ascending, the last index is the newest entry, and the list opens
			// scrolled to it.
			listView.setSelection(list.size()-1);//显示到底部
		}
	}
	
	/**
	 * Expects the merged saveListData. A null or empty list leaves the screen unchanged.
	 */
	private void showMore(List<MessageSystemPO> list) {
		if (list != null && list.size() > 0) {
			mPullRefreshListView.setVisibility(View.VISIBLE);
			Collections.sort(list, comparator);
			saveListData=list;
			mPullRefreshListView.setAdapter(new EfficientAdapter(this, list));
		}
	}
	
	/**
	 * Orders by utcTime ascending; equal times compare as equal.
	 */
	class ComparatorMessageSystemPO implements Comparator<MessageSystemPO> {
		@Override
		public int compare(MessageSystemPO object1, MessageSystemPO object2) {
			// Comparing instead of subtracting keeps the result to -1, 0 or 1, so a large gap
			// between times cannot overflow an int.
			return (object1.utcTime>object2.utcTime)?(1):(object1.utcTime<object2.utcTime)?(-1):0;
		}
	}


	/**
	 * Row adapter that holds a reference to the given list, the same list stored in saveListData.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		Context context;
		private List<MessageSystemPO> list;

		public EfficientAdapter(Context context, List<MessageSystemPO> list) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public MessageSystemPO getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// On a recycled row this fresh holder is replaced by the one stored in the tag. Only a
			// newly inflated row keeps it.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_message_system, null);
				
				holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
				holder.dateTimeTextView = (TextView) convertView
						.findViewById(R.id.dateTimeTextView);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MessageSystemPO messagePo = getItem(position);
			// The time text comes from CacheManager.getLateTime2 applied to utcTime. The content
			// goes through FaceConversionUtil, which produces a SpannableString.
			holder.dateTimeTextView.setText(CacheManager.getLateTime2(messagePo.utcTime));
	    	SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(context,messagePo.content);  
			holder.messageTextView.setText(spannableString);
			
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView dateTimeTextView, messageTextView;
	}
	

}
