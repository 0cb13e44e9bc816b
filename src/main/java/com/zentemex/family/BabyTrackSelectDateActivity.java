/*
 * Lets the user pick the start and end day of a track query and hands the chosen range to
 * BabyTrackMapActivity. The range lives in static Calendars c1 and c2, so it survives between
 * openings of this screen, and it defaults to the last three days up to now. Each date row opens a
 * DatePickerDialog whose listener replaces c1 with that day's midnight or c2 with that day's last
 * second, then refreshes both labels. Confirming checks that the start comes before the end and
 * that the span is at most 3 whole days, copies the range and a refresh flag to the map screen,
 * and closes.
 */
package com.zentemex.family;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zentemex.utils.Utils;

import java.util.Calendar;

/**
 * 选择轨迹日期区间
 */
public class BabyTrackSelectDateActivity extends BaseActivity {

	public SharedPreferences userSetting;

	/**
	 * Static, so a later instance of this screen reopens with the previous selection; null only
	 * before the first onCreate.
	 */
	public static Calendar c1;
	public static Calendar c2;
	DatePickerDialog datePickerDialog1;
	DatePickerDialog datePickerDialog2;
	TextView dateTextView1;
	TextView dateTextView2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		setContentView(R.layout.map_track_selete_date); // 加载布局
		initHead();
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					// Epoch milliseconds are divided down to whole seconds and cast to int before
					// comparing.
					int time1 = (int) (c1.getTime().getTime() / 1000);
					int time2 = (int) (c2.getTime().getTime() / 1000);
					// Equal instants are also rejected, not just a reversed range.
					if (time1 >= time2) {
						Utils.show(BabyTrackSelectDateActivity.this, "起始日期不能大于终止日期");
					} else {
						// Integer division drops partial days. A start of day 1 00:00:00 and an
						// end of day 4 23:59:59 differ by 345599 s, giving 3, which passes; ending
						// on day 5 gives 4, which is rejected. So up to four picked calendar days
						// are allowed.
						int d = (time2 - time1) / (24 * 60 * 60);
						if (d > 3) {
							Utils.show(BabyTrackSelectDateActivity.this, "时间跨度不能超过3天");
						} else {
							BabyTrackMapActivity.needRefresh = true;
							// Assigns references, so the map screen shares these same Calendar
							// objects.
							BabyTrackMapActivity.c1=BabyTrackSelectDateActivity.c1;
							BabyTrackMapActivity.c2=BabyTrackSelectDateActivity.c2;
							finish();
						}
					}
				}
			}
		});
		dateTextView1 = (TextView) findViewById(R.id.dateTextView1);
		dateTextView2 = (TextView) findViewById(R.id.dateTextView2);
		// Default is now minus 3 days to now, keeping the current time of day. The span is exactly
		// 259200 s, so d is 3 and the default passes the check.
		if (c1 == null || c2 == null) {
			c1 = Calendar.getInstance();
			c1.add(Calendar.DATE, -3);
			c2 = Calendar.getInstance();
		}

		findViewById(R.id.dateLinearLayout1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					// Built once, from c1 as it is at the first tap; later taps reuse the dialog,
					// which keeps its own last date.
					if (datePickerDialog1 == null) {
						datePickerDialog1 = new DatePickerDialog(BabyTrackSelectDateActivity.this, dateSetListener1,
								c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
					}
					datePickerDialog1.setTitle("选择起始日期");
					datePickerDialog1.show();
				}
			}
		});
		findViewById(R.id.dateLinearLayout2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					if (datePickerDialog2 == null) {
						datePickerDialog2 = new DatePickerDialog(BabyTrackSelectDateActivity.this, dateSetListener2,
								c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH));
					}
					datePickerDialog2.setTitle("选择终止日期");
					datePickerDialog2.show();
				}
			}
		});
	}

	/***
	 * 日期修改后的监听时间
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener1 = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar selete = Calendar.getInstance();
			// Without a dialog pick, c1 keeps its default or earlier value.
			selete.set(year, monthOfYear, dayOfMonth, 0, 0, 0);// 起始日的零点
			c1 = selete;
			updateDateDisplay();
		}
	};
	/***
	 * 日期修改后的监听时间
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener2 = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar selete = Calendar.getInstance();
			selete.set(year, monthOfYear, dayOfMonth, 23, 59, 59);// 终止日的最后一秒
			c2 = selete;
			updateDateDisplay();
		}
	};

	// 更新日期显示
	private void updateDateDisplay() {
		dateTextView1.setText(getTimeStr(c1));
		dateTextView2.setText(getTimeStr(c2));
	}

	private String getTimeStr(Calendar c) {
		// Calendar.MONTH is zero-based, so index 2 prints as 3; parts are not zero-padded.
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs after onCreate has ensured c1 and c2 are non-null, so the labels always show the
		// current range.
		show();
	}

	private void show() {
		updateDateDisplay();
	}

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("选择轨迹日期区间");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
