/*
 * Shows the signed-in number's location-count charges and top-ups, newest first, with
 * pull-from-end paging. refresh runs a background fetch whose parsed records reach handler, which
 * replaces the list; getMore fetches the page after the last loaded record and morehandler appends
 * it. saveListData is shared by both paths: show and showMore store the sorted list there, and
 * getMoreRunnable reads its last element as the time cursor. Paging switches off once a page holds
 * fewer than 10 records.
 */
package com.zentemex.family.desk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zentemex.family.R;
import com.zentemex.family.TongjiActivity;
import com.zentemex.po.CostDetialPO;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消费统计细节
 */
public class CostDetialActivity extends TongjiActivity {
	/**
	 * Null until the first non-empty page arrives; because it is kept sorted newest first, its
	 * last element is the oldest record.
	 */
	private List<CostDetialPO> saveListData;// 已加载的记录，getMore时取最后一条的时间
	private PullToRefreshListView mPullRefreshListView;
	ListView listView;
	private ProgressBar progressBar;
	public SharedPreferences userSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		setContentView(R.layout.cost_detial_list);
		// The comparator must exist before refresh, since the first response is sorted with it in
		// show.
		comparator = new ComparatorCostDetialPO();
		initHead();
		findView();
		initEvent();
		refresh();
	}

	/***
	 * 更新list
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			// The spinner and any pull gesture in progress are ended before the result is
			// examined, whatever it is.
			progressBar.setVisibility(View.GONE);
			if (mPullRefreshListView != null)
				mPullRefreshListView.onRefreshComplete();

			// what 0 carries the parsed list, 2 comes from a server status 2 and is ignored, and 1
			// or any other value means the request or parsing failed.
			switch (msg.what) {
			case 0:
				List<CostDetialPO> list = ((List<CostDetialPO>) msg.obj);
				
				if (list.size() == 0) {
					Utils.show(CostDetialActivity.this, "目前还没有消费和充值记录");
				}
				show(list);
				// A full page keeps paging on: 12 records give PULL_FROM_END, 7 give DISABLED.
				if (list.size() < 10) {// 不足10条时不再加载更多
					mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}else{
					mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				}
				
				break;
			case 1:
				Toast.makeText(CostDetialActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT).show();
				break;
			case 2:
			    break;
			default:
				Toast.makeText(CostDetialActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT).show();
			}

			super.handleMessage(msg);
		}
	};

	/***
	 * 获取更多list
	 */
	Handler morehandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			progressBar.setVisibility(View.GONE);
			if (mPullRefreshListView != null)
				mPullRefreshListView.onRefreshComplete();

			switch (msg.what) {
			case 0:
				List<CostDetialPO> list = ((List<CostDetialPO>) msg.obj);
				// If no non-empty page has been shown yet this is null, the new records are
				// dropped and showMore returns at once.
				if(saveListData!=null){
					saveListData.addAll(list);
				}
			
				showMore(saveListData);
				// Only turns paging off; a full page leaves the current mode as it is.
				if (list.size() < 10) {// 不足10条时不再加载更多
					mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
				break;
			case 1:
				Toast.makeText(CostDetialActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				break;
			default:
				Toast.makeText(CostDetialActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT).show();
			}

			super.handleMessage(msg);
		}
	};

	/***
	 * 刷新runnable
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Runs on a worker thread started by refresh, so results go back through handler
				// rather than touching views here.
				String url = "http://app.example/jsp/pos/getCostDetial.jsp?phoneNum="
						+ CacheManager.getPhoneNum(CostDetialActivity.this);
				String s = CustomerHttpClient.get(url);
				JSONObject jsonObject = new JSONObject(s);
				// Status 0 yields a list with one CostDetialPO per element of data, status 2 an
				// empty message 2, any other status message 1; network or JSON exceptions also
				// become 1.
				int status = jsonObject.getInt("status");
				if (status == 0) {
					Message msg = new Message();
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					List<CostDetialPO> list = new ArrayList<CostDetialPO>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject myObject = jsonArray.getJSONObject(i);
						CostDetialPO costDetialPO = new CostDetialPO(myObject);
						list.add(costDetialPO);
					}
					msg.what = 0;
					msg.obj = list;
					handler.sendMessage(msg);
				} else if (status == 2) {
					handler.sendEmptyMessage(2);
				} else
					handler.sendEmptyMessage(1);
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
				Log.e("MessageSystemActivity", e.toString());
			}
		}
	};

	/***
	 * 获取更多runnable
	 */
	private Runnable getMoreRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// The utcTime of the last, oldest loaded record is sent as the paging cursor; if
				// saveListData is null or empty the lookup throws and the catch reports it as
				// failure 1.
				String url = "http://app.example/jsp/"
						+ "pos/getCostDetial.jsp?phoneNum="
						+ CacheManager.getPhoneNum(CostDetialActivity.this)
						+ "&utcTime="
						+ saveListData.get(saveListData.size() - 1).utcTime;
				String s = CustomerHttpClient.get(url);
				JSONObject jsonObject = new JSONObject(s);
				int status = jsonObject.getInt("status");
				if (status == 0) {
					Message msg = new Message();
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					List<CostDetialPO> list = new ArrayList<CostDetialPO>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject myObject = jsonArray.getJSONObject(i);
						CostDetialPO costDetialPO = new CostDetialPO(myObject);
						list.add(costDetialPO);
					}
					msg.what = 0;
					msg.obj = list;
					morehandler.sendMessage(msg);
				} else if (status == 2) {
					morehandler.sendEmptyMessage(2);
				} else
					morehandler.sendEmptyMessage(1);
			} catch (Exception e) {
				morehandler.sendEmptyMessage(1);
			}
		}
	};

	/***
	 * 初始化事件
	 */
	private void initEvent() {
	}

	private void findView() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Paging starts enabled; handler later keeps or disables it by page size.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView = mPullRefreshListView.getRefreshableView();
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The timestamp only updates the pull header; a pull always loads the next
						// page and never reloads from the top.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						getMore();
					}
				});
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	/**
	 * 初始化头部
	 */
	protected void initHead() {
		findViewById(R.id.btn_leftTop).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.tv_head)).setText("定位次数消费明细");
		findViewById(R.id.btn_rightTop).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reloads the first page, which through handler replaces saveListData and
						// resets the paging mode.
						refresh();
					}
				});
	}

	private void refresh() {
		new Thread(runnable).start();
		// Only refresh shows the progress bar; getMore relies on the pull indicator, though both
		// handlers hide the bar.
		progressBar.setVisibility(View.VISIBLE);
	}

	private void getMore() {
		new Thread(getMoreRunnable).start();
	}

	/**
	 * Null or empty results leave the shown list and saveListData as they were; sorting in place
	 * before storing keeps the oldest record last for getMoreRunnable.
	 */
	private void show(List<CostDetialPO> list) {
		if (list == null || list.size() <= 0) {
			return;
		}
		Collections.sort(list, comparator);
		saveListData = list;
		mPullRefreshListView.setAdapter(new EfficientAdapter(this, list));
	}

	private void showMore(List<CostDetialPO> list) {

		if (list == null || list.size() <= 0)
			return;
		// The merged list is re-sorted as a whole and a new adapter is built over it, so the rows
		// stay in time order across pages.
		Collections.sort(list, comparator);
		saveListData = list;
		mPullRefreshListView.setAdapter(new EfficientAdapter(this, list));
	}

	private class EfficientAdapter extends BaseAdapter {
		Context context;
		private LayoutInflater mInflater;
		private List<CostDetialPO> list;

		public EfficientAdapter(Context context, List<CostDetialPO> list) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public CostDetialPO getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through convertView, with the ViewHolder kept as its tag so the five
		 * TextViews are looked up only when a row is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_cost_detial,
						null);
				holder.pointTextView = (TextView) convertView
						.findViewById(R.id.pointTextView);
				holder.pointDetialTextView = (TextView) convertView
						.findViewById(R.id.pointDetialTextView);
				holder.typeTextView = (TextView) convertView
						.findViewById(R.id.typeTextView);
				holder.dateTimeTextView = (TextView) convertView
						.findViewById(R.id.dateTimeTextView);
				holder.pointOrDayTextView = (TextView) convertView
						.findViewById(R.id.pointOrDayTextView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CostDetialPO costDetialPO = getItem(position);
			holder.dateTimeTextView.setText(Utils.UTCTimeToString(
					costDetialPO.utcTime, "MM-dd HH:mm:ss"));
			holder.pointDetialTextView.setText(""
					+ costDetialPO.pointDetial);
			holder.pointTextView.setText(""
					+ costDetialPO.point);
			// Reset on every bind because a recycled row may still carry the VIP label from an
			// earlier type 3 record.
			holder.pointOrDayTextView.setText("剩余次数");
			// For type 3 records point holds a UTC time, so it is formatted as a date and replaces
			// the count set just above.
			if (costDetialPO.type == 3) {//vip的
				holder.pointOrDayTextView.setText("VIP到期时间");
				holder.pointTextView.setText(Utils.UTCTimeToString(
						costDetialPO.point, "MM-dd HH:mm:ss"));
			}
			// 统一设置类型
			holder.typeTextView.setText(costDetialPO.getTypeStr());
			return convertView;
		}

	}

	static class ViewHolder {
		public TextView dateTimeTextView;
		public TextView pointDetialTextView;
		public TextView typeTextView;
		public TextView pointOrDayTextView;
		public TextView pointTextView;
	}

	/***
	 * 用于排序，按记录时间进行排序
	 */
	ComparatorCostDetialPO comparator;

	/***
	 * 按时间倒排序
	 */
	class ComparatorCostDetialPO implements Comparator<CostDetialPO> {
		@Override
		public int compare(CostDetialPO object1, CostDetialPO object2) {
			// Sorts by utcTime, largest first: for times 5 and 9, compare(record5, record9)
			// returns 1, so the record with 9 sorts first; equal times return 0.
			return object1.utcTime < object2.utcTime ? 1 : object1.utcTime > object2.utcTime ? -1 : 0;
		}
	}

}
