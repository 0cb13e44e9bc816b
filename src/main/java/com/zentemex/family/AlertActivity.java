/*
 * Notice screen for one child's account, filled from the phoneNum and type extras of its Intent.
 * The phone number is looked up through mApplication to show the user's display name. Four
 * location-callback types each set their own message and raise PosDetialActivity.needRefresh; any
 * other type leaves the message text as the layout sets it.
 */
package com.zentemex.family;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zentemex.po.UserPO;

/**
 * 提醒消息
 *
 */
public class AlertActivity extends BaseActivity {

	/** 孩子名字 **/
	private TextView babyNameTextView;
	/** 消息 **/
	private TextView msgTextView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		initHead();
		
		
		// The button only closes the screen.
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertActivity.this.finish();
			}
		});
		babyNameTextView = (TextView)findViewById(R.id.babyNameTextView);
		msgTextView = (TextView)findViewById(R.id.msgTextView);
		if(this.getIntent() != null){
			String baby = this.getIntent().getExtras().getString("phoneNum");
			String type = this.getIntent().getExtras().getString("type");
			UserPO userPo = mApplication.getUserPo(baby);
			// With no matching user, neither the name nor the message is changed and the refresh
			// flag stays as it was.
			if(userPo != null){
				babyNameTextView.setText(userPo.getShowName());
				
				if("GaodePOSBACK".equals(type)){//高德基站
					// A static flag, so it is set even if no PosDetialActivity is currently shown.
					PosDetialActivity.needRefresh = true;
					msgTextView.setText("高德基站定位成功，请点击手动刷新位置。");
				}else if("GooglePOSBACK".equals(type)){//google基站
					PosDetialActivity.needRefresh = true;
					msgTextView.setText("google基站定位成功，请点击手动刷新位置。");
				}else if("BaiduPOSBACK".equals(type)){//百度基站
					PosDetialActivity.needRefresh = true;
					msgTextView.setText("百度基站定位成功，请点击手动刷新位置。");
				}else if("BaiduGPSPOSBACK".equals(type)){
					PosDetialActivity.needRefresh = true;
					msgTextView.setText("百度GPS定位成功，请点击手动刷新位置。");
				}
			}
		}
	}
	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("提醒消息");
	}
	
	
	
}
