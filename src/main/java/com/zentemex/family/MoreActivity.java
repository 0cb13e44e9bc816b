/*
 * Drives the "More" screen: taps on seven rows all go through one onClick that switches on the
 * view id. Depending on the row, it opens the disclaimer, feedback, about, jiangli or help web
 * screen, runs an update check, or offers a plain-text share through a system chooser.
 */
package com.zentemex.family;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.zentemex.family.desk.DisclaimerActivity;
import com.zentemex.service.CacheManager;
import com.zentemex.service.UpdateManager;
import com.zentemex.utils.Utils;

/**更多页面*/
public class MoreActivity extends BaseActivity implements OnClickListener{
	/**
	 * A preferences file named "userSetting", private to the app and opened in onCreate.
	 */
	private SharedPreferences userSetting;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the soft keyboard hidden whenever this screen is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//始终隐藏软键盘
		userSetting = getSharedPreferences("userSetting", Context.MODE_PRIVATE);
	    setContentView(R.layout.more2);
	    initHead();
	    // Every row uses this activity as its listener, so each id needs a matching case in
	    // onClick; a tap on an id with no case does nothing.
	    findViewById(R.id.addProblemMsgLinearLayout).setOnClickListener(this);
	    findViewById(R.id.checkUpdateInfoLinearLayout).setOnClickListener(this);
	    findViewById(R.id.aboutusLinearLayout).setOnClickListener(this);
	    findViewById(R.id.shareLinearLayout).setOnClickListener(this);
	    findViewById(R.id.jiangliLinearLayout).setOnClickListener(this);
	    findViewById(R.id.mianzeLinearLayout).setOnClickListener(this);
	    findViewById(R.id.qitaLinearLayout).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mianzeLinearLayout: {
				startActivity(new Intent(this,DisclaimerActivity.class));
				break;
			}
			case R.id.addProblemMsgLinearLayout: {
				startActivity(new Intent(this,AddProblemMsgActivity.class));
				break;
			}
			case R.id.checkUpdateInfoLinearLayout: {
			    // Each tap creates a fresh UpdateManager.
			    new UpdateManager(this).checkUpdateInfo(true);
				break;
			}
			case R.id.aboutusLinearLayout: {
			    startActivity(new Intent(this,AboutUsActivity.class));
				break;
			}
			case R.id.shareLinearLayout: {
				// The chooser lets the user pick the target app. Any exception thrown while
				// starting it is caught and reported with the "分享失败" message instead of ending the
				// activity.
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);      
					intent.setType("text/plain");   
					intent.putExtra(Intent.EXTRA_SUBJECT, "家人安心定位") ;   
					// CacheManager.APK_URL is appended directly after the tag text, with no
					// separator.
					intent.putExtra(Intent.EXTRA_TEXT, "家人之间定位神器，就算家人对方关闭了网络也可以查看到，超级节约流量，赶快找两部安卓手机来试试看吧."+"@家人安心定位"+CacheManager.APK_URL);
					startActivity(Intent.createChooser(intent, "家人安心定位"));
				} catch (Exception e) {
				    Utils.show(MoreActivity.this, "分享失败");
				}
				break;
			}
			case R.id.jiangliLinearLayout: {
			    startActivity(new Intent(MoreActivity.this,JiangliActivity.class));
				break;
			}
			case R.id.qitaLinearLayout: {
				// HelpWebActivity receives the page address in the "myUrl" extra.
				Intent intent = new Intent(MoreActivity.this, HelpWebActivity.class);  
				intent.putExtra("myUrl", "http://www.family-app.example/d/down/myapp.html");
		        startActivity(intent); 
				break;
			}
		}
	}
	
	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("更多");
		leftTopButton.setVisibility(View.VISIBLE);
		// The header's left button closes this screen.
		leftTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreActivity.this.finish();
			}
		});
	}
}
