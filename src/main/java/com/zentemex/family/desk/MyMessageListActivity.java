/*
 * Lists the family members held by the application and lets the user open the message screen for
 * one of them. onCreate takes the list from mApplication and shows it, or shows a notice when the
 * list is empty. Each row shows a name, a phone number and an avatar loaded through the shared
 * ImageLoader. Tapping a row starts MessageActivity with that member's phone number.
 */
package com.zentemex.family.desk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentemex.family.BaseActivity;
import com.zentemex.family.R;
import com.zentemex.po.UserPO;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.Utils;

import java.util.List;

public class MyMessageListActivity extends BaseActivity {
	
	ListView listView;
	public SharedPreferences userSetting;
	/**
	 * Taken from mApplication in onCreate and passed straight to the adapter.
	 */
	List<UserPO> familyList;
	DisplayImageOptions options;
	View progressBarView;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.my_message_list);

		userSetting = getSharedPreferences("userSetting", Context.MODE_PRIVATE);
		initHead();
		
		listView=(ListView)findViewById(R.id.listView);
		
		progressBarView=findViewById(R.id.progressBarView);
		// An empty click listener makes this view clickable, so taps on it stop there instead of
		// reaching the views beneath.
		progressBarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		familyList=mApplication.getFamilyList();
		show(familyList);
		
		
		// show has already run, but getView reads options only when rows are laid out, which
		// happens after onCreate returns. The same avatar drawable is used while loading, for an
		// empty URI and on failure.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar)
		.showImageForEmptyUri(R.drawable.avatar) 
		.showImageOnFail(R.drawable.avatar) 
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("我的消息");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	

	private void show(List<UserPO> list) {
		// Both null and an empty list hide the ListView and show a hint toast.
		if (list == null || list.size() == 0) {
			listView.setVisibility(View.GONE);
			Utils.show(this, "您还没有添加家人成员,无法查看您和家人的消息内容");
		} else {
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(new EfficientAdapter(this, list));
		}
	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		String phoneNum;
		
		Context context;
		private List<UserPO> list;

		public EfficientAdapter(Context context, List<UserPO> list) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			this.list = list;
			phoneNum=CacheManager.getPhoneNum(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public UserPO getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final UserPO userPO = getItem(position);
			// Each call inflates a new row and ignores convertView, so the ViewHolder here only
			// groups the lookups and is never reused.
			View view = mInflater.inflate(R.layout.list_item_del_family, null);
			ViewHolder holder = new ViewHolder();
			
			holder.userNameTextView = (TextView) view.findViewById(R.id.userNameTextView);
			holder.phoneNumTextView = (TextView) view.findViewById(R.id.phoneNumTextView);
			holder.picImageView = (ImageView) view.findViewById(R.id.picImageView);
			
			holder.userNameTextView.setText(userPO.getShowName());
			holder.phoneNumTextView.setText(userPO.phoneNum);
			
			// When photoUrl counts as empty by Utils.isNULL, no load is started and the ImageView
			// keeps whatever the layout gives it.
			if (!Utils.isNULL(userPO.photoUrl)) {// 显示头像
				imageLoader.displayImage(userPO.photoUrl, holder.picImageView, options);
			}
			
			// The position is captured per row, and the member is looked up again when the row is
			// clicked.
			view.setOnClickListener(new LineListener(position));
			return view;
		}
		
		/**
		 * Click handler bound to one row position. It opens that member's message screen.
		 */
		class LineListener implements View.OnClickListener {
			private int position;

			LineListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				// Utils.isFastDoubleClick filters out rapid repeat taps, so one tap cannot start
				// the screen twice.
				if(!Utils.isFastDoubleClick()){//防抖动
					UserPO userPO=getItem(position);
					Intent intent = new Intent(MyMessageListActivity.this, MessageActivity.class);
					// MessageActivity receives the member's phone number under the key
					// "selectType".
					intent.putExtra("selectType",userPO.phoneNum);
					startActivity(intent);
				}
				
			}
		}
	}
	
	static class ViewHolder {
		public ProgressBar progressBar;
		TextView userNameTextView,phoneNumTextView;
		ImageView picImageView;
	}
	
}
