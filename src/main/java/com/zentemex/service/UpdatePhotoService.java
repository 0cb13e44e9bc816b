/*
 * Uploads an image file to photo storage on a background thread and reports the stored image's url
 * through the caller's Handler. update keeps the file, handler and phone number in fields that the
 * Runnable reads once it runs. The Runnable reads the whole file into memory, builds and signs an
 * upload policy, posts the bytes as image/png, and answers 0 with the url from the reply, or 1 on
 * a non-zero status or any exception.
 */
package com.zentemex.service;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qiniu.auth.DigestAuth;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 上传头像图片到图片存储：0 的obj为图片的url，1 失败
 */
public class UpdatePhotoService {
	private Uri file;
	private Handler handler;
	private String phoneNum;

	public void update(Uri file, Handler handler, String phoneNum, Context context) {
		this.file = file;
		this.handler = handler;
		this.phoneNum = phoneNum;
		new Thread(runnable).start();
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Uri.getPath is opened as a filesystem path, so the Uri must name a local file;
				// anything that cannot be opened ends as code 1.
				InputStream in = new FileInputStream(file.getPath());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
				in.close();

				// 上传凭证：对上传策略(存储位置和有效期)签名
				String key = phoneNum + "_" + System.currentTimeMillis() + ".png";
				// The key joins the phone number and the current milliseconds, so two uploads from
				// one number get different names unless made in the same millisecond; the policy's
				// scope carries this same key, and the deadline is 3600 past
				// CacheManager.getFuWuQiTime().
				JSONObject policy = new JSONObject();
				policy.put("scope", "photo:" + key);
				policy.put("deadline", CacheManager.getFuWuQiTime() + 3600);
				String token = DigestAuth.signWithData(null, policy.toString().getBytes("UTF-8"));

				// Key and token travel in the query string, so both are URL-encoded.
				HttpPost post = new HttpPost("http://api.example/photo/upload?key="
						+ URLEncoder.encode(key, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8"));
				ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
				entity.setContentType("image/png");
				post.setEntity(entity);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				JSONObject ret = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
				// The connection manager is shut down once the body has been read into ret.
				client.getConnectionManager().shutdown();
				if (ret.getInt("status") == 0) {
					Message message = new Message();
					message.what = 0;
					// The success payload is the url string from the reply, not the key.
					message.obj = ret.getString("url");
					handler.sendMessage(message);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				Log.e("updatePhoto", e.toString());
				handler.sendEmptyMessage(1);
			}
		}
	};
}
