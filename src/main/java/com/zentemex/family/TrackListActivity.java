/*
 * Lists the track points in the static data list, newest first, and reports a tap back through
 * BabyTrackMapActivity.selectIndex before closing. The adapter maps rows to list indexes in
 * reverse, and the click handler relies on the id it receives being that list index, not the row.
 */
package com.zentemex.family;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentemex.po.PosPO;
import com.zentemex.utils.Utils;

import java.util.List;

/**
 * 轨迹列表：最新的点在最上面，点一行回到轨迹地图显示该点
 */
public class TrackListActivity extends BaseActivity {

	/** 轨迹点，由BabyTrackMapActivity在打开本页面前设置 */
	public static List<PosPO> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.track_list);
		initHead();
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new EfficientAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id comes from getItemId(position), so it is already an index into data. With 5
				// points, tapping the top row (position 0) gives id 4, the last and newest point.
				BabyTrackMapActivity.selectIndex = (int) id;
				finish();
			}
		});
	}

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("轨迹列表");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** 第position行显示data中下标为getItemId(position)的点(倒序) */
	private class EfficientAdapter extends BaseAdapter {

		/**
		 * data must be non-null by the time the list is shown, since its size is read directly.
		 */
		public int getCount() {
			return data.size();
		}

		public PosPO getItem(int position) {
			return data.get((int) getItemId(position));
		}

		public long getItemId(int position) {
			// Reverses the order. Example with size 3: position 0 maps to index 2 and position 2
			// maps to index 0.
			return data.size() - 1 - position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(TrackListActivity.this).inflate(
						R.layout.list_item_track, parent, false);
			}
			PosPO posPO = getItem(position);
			String providerStr;
			// Only 1 and 2 get their own labels. Any other value, including 0, is labeled "(百度)".
			if (posPO.provider == 1) {
				providerStr = "(google)";
			} else if (posPO.provider == 2) {
				providerStr = "(高德)";
			} else {
				providerStr = "(百度)";
			}
			((TextView) convertView.findViewById(R.id.timeTextView)).setText("时间："
					+ Utils.UTCTimeToString(posPO.utcTime, "MM-dd HH:mm"));
			((TextView) convertView.findViewById(R.id.radusTextView)).setText("误差值："
					+ posPO.radius + "米");
			((TextView) convertView.findViewById(R.id.providerTextView)).setText("定位系统："
					+ providerStr);
			((TextView) convertView.findViewById(R.id.batteryLevelTextView)).setText("电量："
					+ posPO.batteryLevel);
			return convertView;
		}
	}
}
