/*
 * Lists the family members the application holds and lets the user remove the binding with one of
 * them. Tapping a row opens a confirmation dialog. Confirming stores the chosen user in
 * deleteUserPO, shows the blocking overlay and runs the server request on a new thread. The worker
 * reports a status code through handler, which runs on the main thread and updates the screen. On
 * success it drops the user locally, flags the map for refresh, rebuilds the list and sends a push
 * notice to the removed member. deleteUserPO is the state shared by the dialog, the worker and the
 * handler, so it must be set before the thread starts.
 */
package com.zentemex.family;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvirex.SendPushService;
import com.zentemex.family.desk.MainMap;
import com.zentemex.po.UserPO;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DeleteFamilyActivity extends BaseActivity{
	ListView listView;
	UserPO deleteUserPO;
	View progressBarView;
	List<UserPO> familyList;
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	public SharedPreferences userSetting;
	/**
	 * Created on the main thread, so its messages run there and may touch views. Code 0 is
	 * success; 1 and every other code, including 2 from the worker, show the same network-failure
	 * toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressBarView.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				Utils.showAlertDialog("提醒", "删除成功",DeleteFamilyActivity.this);
				// The local removal has to come before getFamilyList, so the rebuilt list no
				// longer contains the removed member.
				mApplication.deleteUser(deleteUserPO.phoneNum);
				MainMap.needRefresh = true;
				familyList = mApplication.getFamilyList();
				show(familyList);
				// 发送PUSH通知第三方，已经被删除绑定
				String familyPhoneNum = deleteUserPO.phoneNum;
				SendPushService sps = new SendPushService();
				sps.send(CacheManager.getPhoneNum(DeleteFamilyActivity.this),familyPhoneNum, "DELBIND", null);
				break;
			case 1:
				Toast.makeText(DeleteFamilyActivity.this, "删除失败，请查看网络状况",Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(DeleteFamilyActivity.this, "删除失败，请查看网络状况",Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Sends the caller's own number and the target's number as query parameters, reads the whole
	 * body, and maps the integer status: 0 becomes message 0, 2 becomes 2, and anything else
	 * becomes 1. Any exception sends 1, including a network error, a non-JSON body or a missing
	 * status.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpGet httpGet = new HttpGet();
				String url = "http://j.family-service.example/jsp/delFamily.jsp?phoneNum="
						+ CacheManager.getPhoneNum(DeleteFamilyActivity.this)
						+ "&phoneNum2=" + deleteUserPO.phoneNum;
				httpGet.setURI(new URI(url));
				HttpResponse httpResponse = httpclient.execute(httpGet);
				StringBuffer sb = new StringBuffer();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String line = br.readLine();
				// Lines are joined without separators, which leaves a single-line JSON body
				// unchanged.
				while (line != null) {
					sb.append(line);
					line = br.readLine();
				}
				String result = sb.toString();
				JSONObject jsonObject = new JSONObject(result);

				int status = jsonObject.getInt("status");
				if (status == 0) {
					handler.sendEmptyMessage(0);
				} else if (status == 2) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
			} finally {
				// Runs on every path, so the connection is released whether the request completes
				// or throws.
				httpclient.getConnectionManager().shutdown();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		setContentView(R.layout.delete_family);
		
		initHead();
		listView = (ListView) findViewById(R.id.listView);
		progressBarView = findViewById(R.id.progressBarView);
		// The empty listener consumes taps while the overlay is visible, so rows underneath cannot
		// start a second request.
		progressBarView.setOnClickListener(new OnClickListener() {@Override public void onClick(View v) {}});
		familyList = mApplication.getFamilyList();
		
		show(familyList);

		// getView reads options only when rows are drawn in the later layout pass, after this
		// assignment.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("删除家人");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * A null user is ignored. The field is set before the thread starts because the runnable reads
	 * it.
	 */
	private void delete(UserPO userPO) {
		if (userPO != null) {
			deleteUserPO = userPO;
			new Thread(runnable).start();
			progressBarView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps a reference to the list it was given, and each call to show replaces it with a new
	 * adapter.
	 */
	private class EfficientAdapter extends BaseAdapter {
		Context context;
		private LayoutInflater mInflater;
		private List<UserPO> list;
		String phoneNum;

		public EfficientAdapter(Context context, List<UserPO> list) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			this.list = list;
			phoneNum = CacheManager.getPhoneNum(context);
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
			// The row id is simply the position, so ids change when the list is rebuilt.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final UserPO item = getItem(position);

			// 每次都重新创建行视图
			View view = mInflater.inflate(R.layout.list_item_del_family,
					null);
			ViewHolder holder = new ViewHolder();

			holder.userNameTextView = (TextView) view.findViewById(R.id.userNameTextView);
			holder.phoneNumTextView = (TextView) view.findViewById(R.id.phoneNumTextView);
			holder.picImageView = (ImageView) view.findViewById(R.id.picImageView);
			holder.userNameTextView.setText(item.getShowName());
			holder.phoneNumTextView.setText(item.phoneNum);
			// Rows with an empty photo URL load nothing and keep the layout's image. For loaded
			// URLs, options shows the avatar while loading and on failure.
			if (!Utils.isNULL(item.photoUrl)) {
				imageLoader.displayImage(item.photoUrl,
						holder.picImageView, options);
			}
			
			// A new row and listener are created on every call, because convertView is never
			// reused.
			view.setOnClickListener(new LineListener(position));

			return view;
		}
		/**
		 * Captures the position when the row is bound and looks the user up again at click time.
		 */
		class LineListener implements OnClickListener {
			private int position;

			LineListener(int pos) {
				position = pos;
			}

			public void onClick(View v) {

				final UserPO userPO = getItem(position);
				AlertDialog.Builder startInfoBuilder = new AlertDialog.Builder(
						context);
				startInfoBuilder.setTitle("提醒");
				startInfoBuilder.setMessage("您确信删除与手机号:"+ userPO.phoneNum + "之间的绑定关系?" );
				startInfoBuilder.setCancelable(false);
				startInfoBuilder.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// When Utils.isFastDoubleClick reports a rapid repeat, the press does
						// nothing, so a quick double tap starts only one request.
						if (Utils.isFastDoubleClick()) {
						} else {
							UserPO userPO = getItem(position);
							delete(userPO);
						}
					}
				});
				startInfoBuilder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				startInfoBuilder.show();
			}
		}
	}

	/**
	 * A null or empty list hides the ListView and shows a notice; otherwise a fresh adapter
	 * replaces the old rows.
	 */
	private void show(List<UserPO> list) {
		if (list != null && list.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(new EfficientAdapter(DeleteFamilyActivity.this,list));
		} else {
			listView.setVisibility(View.GONE);
			Utils.show(this, "没有可以删除的家人成员");
		}
	}

	static class ViewHolder {
		ImageView picImageView;
		TextView userNameTextView;
		TextView phoneNumTextView;
		public ProgressBar progressBar;
	}

}
