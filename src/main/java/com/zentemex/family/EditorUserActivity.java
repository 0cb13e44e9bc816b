/*
 * Lets the signed-in user edit their name, email and avatar, then sends the changes to the server.
 * onCreate loads the current user from mApplication and fills the form. Picking an avatar runs a
 * gallery pick and then a 1:1 crop; the cropped bitmap is written to a PNG file, and that file's
 * Uri is kept in fileUri. Saving first uploads that file through UpdatePhotoService, whose result
 * reaches savePhotohandler and then starts the profile post in registerRunnable; with no new image
 * the post starts at once. Background work reports back only through the two Handlers, which
 * update the UI and the shared MyUserPO.
 */
package com.zentemex.family;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentemex.po.MyUserPO;
import com.zentemex.service.UpdatePhotoService;
import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EditorUserActivity extends BaseActivity {
	EditText userNameEditText;
	EditText eMailEditText;
	TextView phoneNumTextView;

	ImageView picImageView;
	TextView picTextView;
	/**
	 * Trimmed values filled in by check(); registerRunnable sends them, and handler copies them
	 * into myUserPO only after a successful save.
	 */
	String userName;
	String eMail;

	MyUserPO myUserPO;

	/**
	 * Timeout for the avatar upload; save() replaces any earlier one and savePhotohandler cancels
	 * it whenever a result arrives.
	 */
	Timer timer;

	private ProgressDialog progressDialog;

	private SharedPreferences userSetting;

	String tag = "编辑用户信息";

	DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build(); // 创建配置过得DisplayImageOption对象
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/* 请求识别码 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int RESULT_REQUEST_CODE = 2;

	private static final String IMAGE_FILE_NAME = "faceImage.png";

	private Uri fileUri;

	/**
	 * Receives the profile post outcome from registerRunnable on the UI thread. Only what 0 copies
	 * the new email and name into myUserPO and closes the screen, so a failed post leaves the
	 * local user unchanged. Every other what, including 2 for a server status of "2", shows the
	 * same network-failure toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				Utils.show(EditorUserActivity.this, "已经保存成功");
				myUserPO.email = eMail;
				myUserPO.userName = userName;
				finish();
				break;
			case 1:
				Utils.show(EditorUserActivity.this, "保存失败,请查看网络情况");
				break;
			default:
				Utils.show(EditorUserActivity.this, "保存失败,请查看网络情况");
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Receives the avatar upload result, either from UpdatePhotoService or as failure message 1
	 * from the timer. It always hides progress and stops the timer first; on what 0, msg.obj holds
	 * the uploaded image URL, which is stored in myUserPO.photoUrl so that the saveUser() post
	 * that follows includes it.
	 */
	Handler savePhotohandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			progressDialog.cancel();
			if (timer != null)
				timer.cancel();
			switch (msg.what) {
			case 0:
				String url = msg.obj.toString();
				if (myUserPO != null)
					myUserPO.photoUrl = url;
				saveUser();
				break;
			case 1:
				Utils.show(EditorUserActivity.this, "保存失败,请查看网络情况");
				break;
			default:
				Utils.show(EditorUserActivity.this, "保存失败,请查看网络情况");
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs off the UI thread: posts the phone number, name and email, then reads the status field
	 * of the JSON reply. Status "0" maps to message 0 and "2" to 2; anything else, and any
	 * exception (network, unparsable JSON, missing field), maps to 1.
	 */
	Runnable registerRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				String url = "http://api.example/jsp/updateUserInfo.jsp";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("phoneNum", myUserPO.phoneNum));
				params.add(new BasicNameValuePair("userName", userName));
				params.add(new BasicNameValuePair("eMail", eMail));
				// photoUrl is added to the parameters only when present, so a user without an
				// avatar omits the field entirely.
				if (!Utils.isNULL(myUserPO.photoUrl))
					params.add(new BasicNameValuePair("photoUrl", myUserPO.photoUrl));
				String result = CustomerHttpClient.post(url, params);
				JSONObject jsonObject = new JSONObject(result);
				String status = jsonObject.getString("status");
				if ("0".equals(status)) {
					handler.sendEmptyMessage(0);
				} else if ("2".equals(status)) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
				Log.e("e", e.toString());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editor_user);
		initHead();
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_head = (TextView) findViewById(R.id.tv_head);
		tv_head.setText(tag);
		userSetting = this.getSharedPreferences("userSetting", MODE_PRIVATE);

		userNameEditText = (EditText) findViewById(R.id.userNameEditText);
		phoneNumTextView = (TextView) findViewById(R.id.phoneNumTextView);
		eMailEditText = (EditText) findViewById(R.id.eMailEditText);

		picImageView = (ImageView) findViewById(R.id.picImageView);
		picTextView = (TextView) findViewById(R.id.picTextView);

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle("上传头像需要较长时间,请稍等...");
		progressDialog.setCancelable(false);

		// A fast double tap is ignored. check() must run before save() because it fills userName
		// and eMail, which registerRunnable reads.
		findViewById(R.id.registerButtonLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					if (!check())
						return;
					save();
				}
			}
		});

		findViewById(R.id.editorUserLinearLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
				}
			}
		});

		// Without a loaded user there is nothing to edit, so the screen closes; otherwise the form
		// is filled from that user.
		myUserPO = mApplication.getMyUser(this);
		if (myUserPO == null)
			finish();
		else
			show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The two request codes chain: a gallery result starts the crop, and the crop result comes
		// back as RESULT_REQUEST_CODE. Failures are only logged, leaving fileUri as it was.
		if (resultCode != RESULT_CANCELED) {

			switch (requestCode) {
			case IMAGE_REQUEST_CODE: // 图库选取图片
				try {
					startPhotoZoom(data.getData());
				} catch (Exception e) {
					Log.e("EditorUserActivity,onActivityResult", e.toString());
				}
				break;
			case RESULT_REQUEST_CODE: // 裁剪后的图片显示
				if (data != null) {
					try {
						getImageToView(data);
					} catch (Exception e) {
						Log.e("EditorUserActivity,onActivityResult", e.toString());
					}
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {

		// Asks a crop activity for a square 240×240 image. Because return-data is true, the image
		// comes back inline as a bitmap in the "data" extra, which getImageToView reads.
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param data
	 */
	private void getImageToView(Intent data) {
		// Shows the cropped bitmap at once, then writes it as a PNG to a fixed file on external
		// storage, replacing any earlier file. fileUri is set only after the write finishes, so a
		// failed write leaves fileUri as it was.
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(photo);
			picImageView.setImageDrawable(drawable);
			picTextView.setVisibility(View.GONE);

			try {
				File path = new File(Environment.getExternalStorageDirectory() + "/cococome/");
				if (!path.exists())
					path.mkdir();
				File f = new File(Environment.getExternalStorageDirectory() + "/cococome/" + IMAGE_FILE_NAME);
				if (f.exists())
					f.delete();
				f.createNewFile();
				FileOutputStream fOut = new FileOutputStream(f);
				photo.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
				fileUri = Uri.fromFile(f);
			} catch (Exception e) {
				Utils.show(EditorUserActivity.this, "头像保存失败，请重新选择");
			}
		}
	}

	/* 把当前用户信息显示到界面上 */
	private void show() {
		if (myUserPO != null) {
			userNameEditText.setText(myUserPO.userName);
			phoneNumTextView.setText(myUserPO.phoneNum);
			eMailEditText.setText(myUserPO.email);
			if (!Utils.isNULL(myUserPO.photoUrl)) {
				picTextView.setVisibility(View.GONE);
				imageLoader.displayImage(myUserPO.photoUrl, picImageView, options);
			}
		}
	}

	private boolean check() {
		boolean flag = true;

		// An invalid email is reported and cleared to an empty string, but only an empty name
		// makes check() return false.
		eMail = eMailEditText.getText().toString().trim();
		if (!Utils.isEmail(eMail)) {
			Utils.show(this, "请正确输入邮箱格式，如：123456@qq.com");
			eMail = "";
		}

		userName = userNameEditText.getText().toString().trim();
		if (userName.length() < 1) {
			Utils.show(this, "请输入您的真实名字或者昵称，方便家人识别出您");
			flag = false;
		}
		return flag;
	}

	/*
	 * 保存：有新头像时先上传头像，30秒未完成则按失败处理；否则直接保存用户信息
	 */
	private void save() {
		// With a new avatar, the post waits for the upload: savePhotohandler receives the URL and
		// calls saveUser(). A 30000 ms timer sends failure message 1 to the same handler if no
		// answer comes first, and any earlier timer is cancelled so only one is pending.
		if (fileUri != null) {
			progressBar.setVisibility(View.VISIBLE);
			new UpdatePhotoService().update(fileUri, savePhotohandler, myUserPO.phoneNum, EditorUserActivity.this);
			progressDialog.show();
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					savePhotohandler.sendEmptyMessage(1);
				}
			}, 30000);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			new Thread(registerRunnable).start();
		}
	}

	// 图片上传完毕后调用的函数
	private void saveUser() {
		// Same post path that save() uses when there is no new image, run here after photoUrl has
		// been updated.
		progressBar.setVisibility(View.VISIBLE);
		new Thread(registerRunnable).start();
	}
}
