/*
 * Lets the user ask a family member's phone to report its location, either by a push command or by
 * an SMS. onCreate reads the target number from the launching intent, looks up its UserPO and
 * wires two buttons. The push button shows the progress bar and hands zhiLinghandler to
 * SendPushService, whose reply hides the bar and closes the screen on success. Both buttons also
 * record the request through SendUrlService, with 0 for push and 1 for SMS.
 */
package com.zentemex.family;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvirex.SendPushService;
import com.zentemex.po.UserPO;
import com.zentemex.service.CacheManager;
import com.zentemex.service.SendUrlService;
import com.zentemex.utils.Utils;

/**
 * 指令POS
 * 
 */
public class ZLPOSActivity  extends BaseActivity{
	
	
	TextView phoneNumTextView;
	TextView babyNameTextView;
	RadioGroup  radioGroup1;
	String toPhoneNum;
	/**
	 * Null when the number has no entry in mApplication; both buttons then refuse to send.
	 */
	UserPO userPO ;
	public SharedPreferences userSetting;
	

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		setContentView(R.layout.zl_pos);
		babyNameTextView=(TextView) findViewById(R.id.babyNameTextView);
		phoneNumTextView=(TextView) findViewById(R.id.phoneNumTextView);
		radioGroup1=(RadioGroup) findViewById(R.id.radioGroup1);
		initHead();
		if(getIntent()!=null){
		    // The target number comes from the "phoneNum" extra; the header labels are filled only
		    // when a UserPO is found for it.
		    toPhoneNum= getIntent().getExtras().getString("phoneNum");
			userPO=mApplication.getUserPo(toPhoneNum);
			if(userPO!=null){
				babyNameTextView.setText(userPO.getShowName());
				phoneNumTextView.setText(toPhoneNum);
			}
		}
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isFastDoubleClick()){
					return;
				}
				// A hasOpne of 0 means the location service is not available on the other phone,
				// so no command is sent.
				if(userPO==null||userPO.hasOpne==0){
					Utils.show(ZLPOSActivity.this, "家人未安装或者卸载了定位服务,无法发送短信指令");
					return;
				}
				final String fromPhoneNum = CacheManager.getPhoneNum(ZLPOSActivity.this);
				progressBar.setVisibility(View.VISIBLE);
				
				// The checked radio button picks the command name passed to SendPushService; each
				// call reports back through zhiLinghandler.
				switch(radioGroup1.getCheckedRadioButtonId())
				{
				   case R.id.radio0:  new SendPushService(  ).send(fromPhoneNum, toPhoneNum, "BaiduPOS", zhiLinghandler);    break;
				   case R.id.radio3:    new SendPushService(  ).send(fromPhoneNum, toPhoneNum, "GaodePOS", zhiLinghandler); break;
				   case R.id.radio1: //googlePOS
					 	new SendPushService(  ).send(fromPhoneNum, toPhoneNum, "GooglePOS", zhiLinghandler); 
						    break;   
				   case R.id.radio2:  new SendPushService(  ).send(fromPhoneNum, toPhoneNum, "BaiduGPSPOS", zhiLinghandler);break;
				      
				
				}

				// Runs after the switch, so the request is recorded with type 0 whatever the push
				// result turns out to be.
				new SendUrlService().addPosTask(fromPhoneNum, toPhoneNum, 0);
			}
		});
		
		findViewById(R.id.buttonLinearLayout2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isFastDoubleClick()){
					return;
				}
				if(userPO==null||userPO.hasOpne==0){ 
					Utils.show(ZLPOSActivity.this, "家人未安装或者卸载了定位服务,无法发送短信指令");
					return;
				}
				try{
				    String fromPhoneNum = CacheManager.getPhoneNum(ZLPOSActivity.this);
					// Recorded with type 1 before the composer opens, so it is logged even if
					// startActivity then throws.
					new SendUrlService().addPosTask(fromPhoneNum, toPhoneNum, 1);
					
					// ACTION_SENDTO with an smsto: URI opens an SMS app addressed to the target,
					// with the body prefilled through the sms_body extra; the user still sends it.
					Uri smsToUri = Uri.parse("smsto:"+toPhoneNum);
					Intent mIntent = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri);
					mIntent.putExtra("sms_body", "在哪");
					startActivity(mIntent);
				}catch(Exception e){
					Log.e("SendMessage", e.toString());
					Utils.show(ZLPOSActivity.this, "发送短信失败");
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();

	}
	
	
	/**
	 * Receives the push result: what 0 closes the screen, any other value keeps it open and shows
	 * a network error; the progress bar is hidden in both cases.
	 */
	Handler zhiLinghandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			progressBar.setVisibility(View.GONE);
			switch(msg.what){
			case 0://成功
				ZLPOSActivity.this.finish();
				break;
			default:
				Utils.show(ZLPOSActivity.this, "请查看网络情况，发送指令失败");
				
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("刷新位置指令");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZLPOSActivity.this.finish();
			}
		});
	}

}
