/*
 * Shows and saves the location-upload settings: an on/off switch, a time window (daytime, all day
 * or a custom start and end) and an upload interval, all kept in the private "userSetting"
 * preferences under the public key constants. onCreate finds the views, adds focus listeners that
 * clamp the time fields and sets the confirm handler, then loads the saved values back into the
 * widgets. Confirm checks a custom window, writes every value through one editor, commits, starts
 * the background service through StartService and closes the screen. The 5, 10 and 30 interval
 * choices are only enabled, and only restored, when mApplication.isVIP returns true.
 */
package com.zentemex.family;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zentemex.service.StartService;
import com.zentemex.utils.Utils;

/*
 * 设置上传位置的界面
 */
public class SettingUpdatePosActivity extends BaseActivity {

	/**
	 * Checked means uploading is on; its state also shows or hides settingLinearLayout through
	 * showIsOpen.
	 */
	private CheckBox isOpenPosCheckBox;

	private View settingLinearLayout;

	private RadioGroup selectTimeRadioGroup;
	/**
	 * Holds the four hour and minute fields; shown only while the custom time option is selected.
	 */
	private View customSelectTimeLinearLayout;

	private RadioGroup selectPinciRadioGroup;

	private EditText startTimeHourEditText;
	private EditText startTimeMuniteEditText;
	private EditText endTimeHourEditText;
	private EditText endTimeMuniteEditText;

	private RadioButton radio5, radio10, radio30;

	/** 是否开启上传位置 **/
	public static final String IS_Open_Pos_Key = "isOpenPos";

	/**
	 * Stored under TIMEMODE_Key; baitian_MODE is also the default when nothing has been saved yet.
	 */
	public static final String baitian_MODE = "baitianmode";
	public static final String allday_MODE = "alldaymode";
	public static final String custom_MODE = "custom_MODE";
	public static final String TIMEMODE_Key = "TIMEMODE";

	public static final String startHour_Key = "startHour";
	public static final String startMunite_Key = "startMunite";
	public static final String endHour_Key = "endHour";
	public static final String endMunite_Key = "endMunite";

	/** 上传频率，默认 60 **/
	public static final String PIN_CI_Key = " PINCI";

	/**
	 * Opened in onCreate before any read or write, so it is null until onCreate runs.
	 */
	public SharedPreferences userSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Must be opened before the click handler and the restore code below, which both read and
		// write it.
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		setContentView(R.layout.setting_up_pos);
		initHead();
		isOpenPosCheckBox = (CheckBox) findViewById(R.id.isOpenPosCheckBox);
		settingLinearLayout = findViewById(R.id.settingLinearLayout);
		selectTimeRadioGroup = (RadioGroup) findViewById(R.id.selectTimeRadioGroup);
		customSelectTimeLinearLayout = findViewById(R.id.customSelectTimeLinearLayout);
		selectPinciRadioGroup = (RadioGroup) findViewById(R.id.selectPinciRadioGroup);
		startTimeHourEditText = (EditText) findViewById(R.id.startTimeHourEditText);
		startTimeMuniteEditText = (EditText) findViewById(R.id.startTimeMuniteEditText);
		endTimeHourEditText = (EditText) findViewById(R.id.endTimeHourEditText);
		endTimeMuniteEditText = (EditText) findViewById(R.id.endTimeMuniteEditText);

		radio10 = (RadioButton) findViewById(R.id.radio10);
		radio30 = (RadioButton) findViewById(R.id.radio30);
		radio5 = (RadioButton) findViewById(R.id.radio5);

		// 开始时间小时的输入监听
		startTimeHourEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Clamps only when the field loses focus; for example "30" becomes "23"
						// and "-4" becomes "00", while empty or non-numeric text is left as typed.
						if (!hasFocus) {
							try {
								int num = Integer
										.valueOf(startTimeHourEditText
												.getText().toString());
								if (num < 0) {
									startTimeHourEditText.setText("00");
								}
								if (num > 23) {
									startTimeHourEditText.setText("23");
								}
							} catch (Exception e) {
								// 非数字输入时不做处理
							}
						}
					}
				});

		endTimeHourEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							try {
								int num = Integer.valueOf(endTimeHourEditText
										.getText().toString());
								if (num < 0) {
									endTimeHourEditText.setText("00");
								}
								if (num > 23) {
									endTimeHourEditText.setText("23");
								}
							} catch (Exception e) {
								// 非数字输入时不做处理
							}
						}
					}
				});

		// 开始时间分钟的监听
		startTimeMuniteEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							try {
								int num = Integer
										.valueOf(startTimeMuniteEditText
												.getText().toString());
								if (num < 0) {
									startTimeMuniteEditText.setText("00");
								}
								// Minutes are clamped to 0..59; for example "75" becomes "59".
								if (num > 59) {
									startTimeMuniteEditText.setText("59");
								}
							} catch (Exception e) {
								// 非数字输入时不做处理
							}
						}
					}
				});

		endTimeMuniteEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							try {
								int num = Integer
										.valueOf(endTimeMuniteEditText
												.getText().toString());
								if (num < 0) {
									endTimeMuniteEditText.setText("00");
								}
								if (num > 59) {
									endTimeMuniteEditText.setText("59");
								}
							} catch (Exception e) {
								// 非数字输入时不做处理
							}
						}
					}
				});

		// 点击确定按钮
		findViewById(R.id.buttonLinearLayout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Returns at once on a rapid repeat tap, so one tap saves and starts the
						// service only once.
						if (Utils.isFastDoubleClick()) {
							return;
						}
						// All values go into this one editor and are saved only by commit(); an
						// early return below drops the whole editor, so an invalid custom window
						// leaves every stored setting unchanged, including the on/off flag.
						Editor e = userSetting.edit();
						if (isOpenPosCheckBox.isChecked()) {
							// 如果开启了自动上传

							e.putBoolean(IS_Open_Pos_Key, true);

							// 选择时间
							switch (selectTimeRadioGroup
									.getCheckedRadioButtonId()) {
							case R.id.baitianRadio:
								e.putString(TIMEMODE_Key, baitian_MODE);
								break;
							case R.id.dayRadio:
								e.putString(TIMEMODE_Key, allday_MODE);
								break;
							// Any other checked id, including the custom option, is saved as
							// custom_MODE and needs a valid start and end time.
							default:
								// 自定义
								e.putString(TIMEMODE_Key, custom_MODE);
								// All four fields are parsed before any check, so one empty or
								// non-numeric field goes to the catch block and nothing is saved.
								try {
									int startMunite = Integer
											.valueOf(startTimeMuniteEditText
													.getText().toString());
									int startHour = Integer
											.valueOf(startTimeHourEditText
													.getText().toString());

									int endMunite = Integer
											.valueOf(endTimeMuniteEditText
													.getText().toString());
									int endHour = Integer
											.valueOf(endTimeHourEditText
													.getText().toString());
									// Only the order is checked here, and the window must lie
									// within one day: 08:00 to 20:00 passes, 20:00 to 08:00 fails
									// on the hours, and 08:30 to 08:15 or 08:30 to 08:30 fails on
									// the minutes.
									if (endHour < startHour) {
										Utils.show(
												SettingUpdatePosActivity.this,
												"起始时间应小于终止时间");
										return;
									}
									if (endHour == startHour) {
										if (startMunite >= endMunite) {
											Utils.show(
													SettingUpdatePosActivity.this,
													"起始时间应小于终止时间");
											return;
										}
									}

									e.putInt(startHour_Key, startHour);
									e.putInt(startMunite_Key, startMunite);
									e.putInt(endHour_Key, endHour);
									e.putInt(endMunite_Key, endMunite);
								} catch (Exception e2) {
									Utils.show(SettingUpdatePosActivity.this,
											"自定义上传时间格式出错，请正确填写");
									return;
								}

								break;
							}

							// 选择上传频率
							switch (selectPinciRadioGroup
									.getCheckedRadioButtonId()) {
							case R.id.radio5:
								e.putInt(PIN_CI_Key, 5);
								break;
							case R.id.radio10:
								e.putInt(PIN_CI_Key, 10);
								break;
							case R.id.radio30:
								e.putInt(PIN_CI_Key, 30);
								break;
							case R.id.radio60:
								e.putInt(PIN_CI_Key, 60);
								break;
							default:
								e.putInt(PIN_CI_Key, 60);
								break;
							}
							// commit() writes synchronously, so the new values are already saved
							// when the service is started on the next line.
							e.commit();
							StartService
									.startBackServiceSetUpMode(SettingUpdatePosActivity.this);
							Utils.show(SettingUpdatePosActivity.this, "开启成功");
							finish();
						} else {
							// 关闭了自动上传
							e.putBoolean(IS_Open_Pos_Key, false);
							e.commit();

							StartService
									.startBackServiceSetUpMode(SettingUpdatePosActivity.this);
							Utils.show(SettingUpdatePosActivity.this,
									"已经成功关闭自动上传");

							finish();
						}

					}
				});

		// 读取用户是否开启了上传位置
		boolean isOpenPos = userSetting.getBoolean(IS_Open_Pos_Key, false);
		// Visibility is set directly here, because the change listener is attached only after this
		// call and does not fire for it.
		isOpenPosCheckBox.setChecked(isOpenPos);
		showIsOpen(isOpenPos);

		isOpenPosCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						showIsOpen(isChecked);
					}
				});

		// 时间
		String MODE = userSetting.getString(TIMEMODE_Key, baitian_MODE);
		// For baitian_MODE no radio button is checked in code, so the group keeps the selection it
		// had from the layout.
		if (MODE.equals(allday_MODE)) {
			selectTimeRadioGroup.check(R.id.dayRadio);
		}

		// 显示或者隐藏自定义的时间段
		customSelectTimeLinearLayout.setVisibility(View.GONE);
		if (MODE.equals(custom_MODE)) {
			customSelectTimeLinearLayout.setVisibility(View.VISIBLE);
			selectTimeRadioGroup.check(R.id.customTimeRadio);

			// The defaults 8:00 to 20:00 apply only when custom mode is saved but its times are
			// missing.
			startTimeHourEditText.setText(""
					+ userSetting.getInt(startHour_Key, 8));
			startTimeMuniteEditText.setText(""
					+ userSetting.getInt(startMunite_Key, 0));

			endTimeHourEditText.setText(""
					+ userSetting.getInt(endHour_Key, 20));
			endTimeMuniteEditText.setText(""
					+ userSetting.getInt(endMunite_Key, 0));
		}

		// 上传频率
		int pinci = userSetting.getInt(PIN_CI_Key, 60);
		// Without VIP the shorter intervals stay disabled; 60 is the only choice the user can
		// pick.
		radio30.setEnabled(mApplication.isVIP(this));
		radio5.setEnabled(mApplication.isVIP(this));
		radio10.setEnabled(mApplication.isVIP(this));

		// A stored 5, 10 or 30 is shown only for VIP users; otherwise, as for 60, the group keeps
		// its layout default.
		switch (pinci) {
		case 60:
			break;
		case 30:
			if (mApplication.isVIP(this)) {
				selectPinciRadioGroup.check(R.id.radio30);
			}
			break;

		case 10:
			if (mApplication.isVIP(this)) {
				selectPinciRadioGroup.check(R.id.radio10);
			}
			break;
		case 5:
			if (mApplication.isVIP(this)) {
				selectPinciRadioGroup.check(R.id.radio5);
			}
			break;
		default:
			break;
		}

		selectTimeRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.baitianRadio:
							customSelectTimeLinearLayout
									.setVisibility(View.GONE);
							break;
						case R.id.dayRadio:
							customSelectTimeLinearLayout
									.setVisibility(View.GONE);
							break;
						default:
							customSelectTimeLinearLayout
									.setVisibility(View.VISIBLE);
							break;
						}
					}
				});
	}

	/**
	 * Takes a boxed Boolean, which is unboxed in the if; both callers pass primitive values.
	 */
	private void showIsOpen(Boolean isOpenPos) {
		if (isOpenPos) {
			settingLinearLayout.setVisibility(View.VISIBLE);
		} else {
			settingLinearLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void initHead() {
		super.initHead();
		// Sets the header title and shows the top-left button, which closes the screen without
		// saving.
		headTextView.setText("设置本机位置上传");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

}
