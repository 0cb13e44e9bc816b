/*
 * Shows a pull-to-refresh list of help topics fetched from the server, and each row opens its URL
 * in HelpWebActivity. refresh() starts a background thread running runnable and shows the progress
 * bar. runnable downloads and parses the JSON, then posts to handler either message 0 with a list
 * of {key, url} pairs or message 1 on any failure. handler runs on the main thread: it hides the
 * progress bar, ends the pull animation, stores the list in listData and calls show(), which
 * builds a fresh EfficientAdapter. onRestart calls show() again, so the read markers are redrawn.
 */
package com.zentemex.family;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity {
	private PullToRefreshListView mPullRefreshListView;
	ListView listView;
	public SharedPreferences userSetting;
	/**
	 * Each entry is {title, url}. Only handler writes it, on the main thread, and it is null until
	 * the first successful load.
	 */
	private List<String[]> listData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		setContentView(R.layout.help_list);
		initHead();
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only pulling down from the top of the list starts a reload.
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
		listView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The label records when this pull started, as an abbreviated date and
						// time.
						final String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						refresh();
					}
				});
		// Starts the first load, then at once records CacheManager.helpMessageVer as the read help
		// version. The load runs asynchronously, so the version is recorded before the list
		// arrives.
		refresh();
		CacheManager
				.setReadHelpMessageVer(HelpActivity.this,
						CacheManager.helpMessageVer);

	}

	private void refresh() {
		// Each call starts a new thread, and results come back only through handler. The title
		// button limits repeats with the fast-double-click check.
		new Thread(runnable).start();
		progressBar.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onStart() {

		super.onStart();

	}

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("帮助教程");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		rightTopButton.setVisibility(View.VISIBLE);
		rightTopButton.setText("刷新");
		rightTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				} else {
					refresh();
				}
			}
		});

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the adapter from the last loaded listData without a network call, so the read
		// flags are checked again after returning from a topic.
		show();
	}

	/**
	 * Keeps the same list reference it was given; show() makes a new adapter for each new list.
	 */
	private class EfficientAdapter extends BaseAdapter {
		Context context;
		private LayoutInflater mInflater;
		private List<String[]> list;

		public EfficientAdapter(Context context, List<String[]> list) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public String[] getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new holder is made on every call, but for a recycled view it is replaced by the
			// stored tag. Only holders from freshly inflated rows are kept.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_help, null);
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				holder.hasNewImageView = (ImageView) convertView
						.findViewById(R.id.hasNewImageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is replaced on every bind, because a recycled row would otherwise keep
			// the position of the row it showed before.
			convertView.setOnClickListener(new LineListener(position));
			final String[] value = getItem(position);
			holder.nameTextView.setText(value[0]);

			// The URL in value[1] is the key for the read flag, and the new-marker image shows
			// only while CacheManager reports that URL as unread.
			boolean isRead = CacheManager.getIsRead(value[1], context);
			holder.hasNewImageView.setVisibility(isRead ? View.GONE
					: View.VISIBLE);

			return convertView;
		}

		class LineListener implements View.OnClickListener {
			private int position;

			LineListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				} else {
					// Uses the position captured at bind time to find the URL, and passes it to
					// HelpWebActivity as the "myUrl" extra.
					final String url = getItem(position)[1];
					Intent intent = new Intent(HelpActivity.this,
							HelpWebActivity.class);
					intent.putExtra("myUrl", url);
					startActivity(intent);
				}
			}
		}
	}

	static class ViewHolder {
		public TextView nameTextView;
		public ImageView hasNewImageView;
	}

	private void show() {
		// A null or empty list leaves the list view as it is. If an earlier failure hid the list,
		// it stays hidden.
		if (listData != null && listData.size() > 0) {
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mPullRefreshListView.setAdapter(new EfficientAdapter(this, listData));
		}
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {

			try {

				String url = "http://api.family-locator.example/jsp/pos/getHelpList.jsp";
				String responseStr = CustomerHttpClient.get(url);
				// Status 0 means success. Any other status, and any exception (network error,
				// missing "data", "key" or "url"), ends as message 1.
				JSONObject jsonObject = new JSONObject(responseStr);
				int status = jsonObject.getInt("status");
				if (status == 0) {
					Message msg = new Message();
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					List<String[]> list = new ArrayList<String[]>();
					// For example, data [{"key":"A","url":"u1"}] gives list [{"A","u1"}].
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject myObject = jsonArray.getJSONObject(i);
						String key = myObject.getString("key");
						String urlValue = myObject.getString("url");
						list.add(new String[] { key, urlValue });
					}
					msg.what = 0;
					msg.obj = list;
					handler.sendMessage(msg);
					return;
				} else {
					handler.sendEmptyMessage(1);
				}

			} catch (Exception e) {
				handler.sendEmptyMessage(1);
			}
		}
	};

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs for both outcomes. onRefreshComplete stops the pull indicator even when the
			// reload came from the title button.
			progressBar.setVisibility(View.GONE);
			if (mPullRefreshListView != null) {
				mPullRefreshListView.onRefreshComplete();
			}
			switch (msg.what) {
			case 0:
				// The cast matches what runnable puts in msg.obj for what 0.
				listData = (List<String[]>) msg.obj;
				show();
				break;
			default:
				// Any failure hides the whole list, including data from an earlier successful
				// load, and shows a network toast.
				mPullRefreshListView.setVisibility(View.GONE);
				Toast.makeText(HelpActivity.this, "刷新失败，请查看网络状况", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			super.handleMessage(msg);
		}

	};

}
