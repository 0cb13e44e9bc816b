/*
 * Feedback screen that posts a phone number, QQ number and message to a server and reports the
 * outcome. The click listener checks the QQ field, then addProblem checks the phone and message
 * fields before starting runnable on a new thread. runnable posts the form, reads the JSON status
 * and sends what 0 or 1 to handler, which runs on the main thread. isLoading is shared by these
 * steps so that only one submission is started until handler clears it.
 */
package com.zentemex.family;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.zentemex.service.CacheManager;
import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 添加问题反馈
 *
 */
public class AddProblemMsgActivity extends BaseActivity {
	
	public SharedPreferences userSetting;
	/** 用户框 **/
	EditText userNameEditText;
	/** 消息框 **/
	EditText msgEditText;
	/** QQ框 **/
	EditText qqNumEditText;
	
	String qqNum;
	
	/**
	 * 校验输入后在后台线程提交反馈
	 */
	private void addProblem(){
		String userName = userNameEditText.getText().toString().trim();
		String msg = msgEditText.getText().toString().trim();

			
		// Each check shows a hint and returns early, so no thread is started while a field is
		// empty after trimming.
		if(userName.length() <1){
			Utils.show(this, R.string.input_phonenum_hit);
			return;
		}
		if(msg.length() <1){
			Utils.show(this, R.string.problem_msg_hit);
			return;
		}
		// A second tap while a request is pending does nothing; handler resets the flag once a
		// result arrives.
		if(!isLoading){
			new Thread(runnable).start();
			isLoading = true;
		}
	}
	
	private boolean isLoading = false;
	Handler handler  = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Each result hides the progress bar and clears isLoading, so the user can submit
			// again after a failure.
			progressBar.setVisibility(View.GONE);
			isLoading = false;
			switch (msg.what) {
			// Only what 0 clears the message and closes the screen; any other value shows the
			// failure text and keeps the inputs for a retry.
			case 0:
				
				Utils.show(AddProblemMsgActivity.this, R.string.tijiao_success);
				msgEditText.setText("");
				AddProblemMsgActivity.this.finish();
				break;
			default:
				Utils.show(AddProblemMsgActivity.this, R.string.tijiao_fail);
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	Runnable runnable = new Runnable(){

		@Override
		public void run() {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			String url = "http://feedback.example/jsp/addProblemMsg.jsp";
			try {
				
				String phoneNum = userNameEditText.getText().toString().trim();
				String msg = msgEditText.getText().toString().trim();
				
				List<NameValuePair> params =new ArrayList<NameValuePair>();
				
				// Phone and QQ are joined into one field, e.g. phone "abc" and QQ "123" are sent
				// as "abc QQ:123".
				params.add(new BasicNameValuePair("phoneName", phoneNum+" QQ:"+qqNum));
				params.add(new BasicNameValuePair("msg", msg));
				String reponse = CustomerHttpClient.post(url, params);
				JSONObject jo = new JSONObject(reponse);
				
				String status = jo.getString("status");
				
				// A status of "0" counts as success; any other status string gives what 1.
				if("0".equals(status)){
					
					handler.sendEmptyMessage(0);
				}else{
					handler.sendEmptyMessage(1);
					
				}
				
				
			}catch(Exception e){
				// Network errors, unparsable JSON or a missing status key all end here and are
				// reported the same way as a non-zero status.
				handler.sendEmptyMessage(1);
				Log.e("e", e.toString());
			}
			
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		userSetting = getSharedPreferences("userSetting", Activity.MODE_PRIVATE);
		
		setContentView(R.layout.problem);
		
		initHead();
		
		userNameEditText = (EditText)findViewById(R.id.userNameEditText);
		// The phone field is prefilled from the cached phone number, so the user usually only
		// types the QQ number and message.
		userNameEditText.setText(CacheManager.getPhoneNum(this));
		msgEditText = (EditText)findViewById(R.id.msgEditText);
		
		qqNumEditText = (EditText)findViewById(R.id.qqNumEditText);
		
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rapid repeated taps are dropped before any validation runs.
				if(Utils.isFastDoubleClick()){
					return ;
				}
				
				// qqNum is read here on the main thread and later used by runnable when it builds
				// the form.
				qqNum = qqNumEditText.getText().toString().trim();
				if(Utils.isNULL(qqNum)){
					Utils.show(AddProblemMsgActivity.this, "请输入QQ号码");
					return;
				}
				
				addProblem();
			}
		});
		
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText(R.string.problem_msg);
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AddProblemMsgActivity.this.finish();
			}
		});
	}

}
