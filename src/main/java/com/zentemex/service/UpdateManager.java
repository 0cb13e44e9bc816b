package com.zentemex.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zentemex.family.R;
import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager {
	private final String savePath = Environment.getExternalStorageDirectory() + "/zentemex/";
	public static String downUrl = "";
	public static String apkUrl = "";

	public static boolean showIsNewVersion = false;
	private String saveFileName = savePath + "an.apk";
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;
	public static boolean isAutoRunned = false;
	private Thread downLoadThread;
	private static final int ISNewVersion = -1;
	private static final int HASNewVersion = 0;
	private Thread checkIsNewVersionThread;
	private String updateMsg = "更新";
	private Dialog downloadDialog;

	private Activity mContext;
	private ProgressBar mProgress;
	private int progress;
	private boolean interceptFlag = false;
	int versionCode = 1;

	public UpdateManager(Activity context) {
		this.mContext = context;

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void checkUpdateInfo() {
		checkIsNewVersionThread = new Thread(checkIsNewVersion);
		showIsNewVersion = false;
		checkIsNewVersionThread.start();
	}

	public void checkUpdateInfo(Boolean _showIsNewVersion) {
		try {
			showIsNewVersion = _showIsNewVersion;
			checkIsNewVersionThread = new Thread(checkIsNewVersion);
			checkIsNewVersionThread.start();
		} catch (Exception e) {
		}
	}

	private Dialog noticeDialog;
	private boolean needShengJi = false;

	private void showNoticeDialog() {
		if (mContext != null && !mContext.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("版本更新");
			builder.setMessage(updateMsg);

			builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showDownloadDialog();
				}
			});
			if (!needShengJi) {

				builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			} else {
				builder.setTitle("您当前下载的版本太低了，必须升级才能正常使用");
			}
			noticeDialog = builder.create();
			noticeDialog.setCancelable(false);
			noticeDialog.show();
		}
	}

	private void showNewVersionDialog() {
		Utils.show(mContext, "已经是最新版本");
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		interceptFlag = false;
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);

		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		downloadApk();
	}

	public void showDownloadDialog(String url, String fileName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在下载");
		interceptFlag = false;
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);

		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		String outPath = savePath+fileName;
		downloadApk(url,outPath);
	}

	private void downloadApk() {
		downUrl = apkUrl;
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}
	private void downloadApk(String url,String outPath) {
		downUrl = url;
		saveFileName = outPath;
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				installApk();
				break;
			case DOWN_ERROR:
				Toast.makeText(mContext, "下载失败", 2000).show();
				break;
			default:
				break;
			}
		};
	};

	private Handler newHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ISNewVersion:
				showNewVersionDialog();
				break;
			case HASNewVersion:
				showNoticeDialog();
				break;
			default:
				Toast.makeText(mContext, "检测版本异常", 2000).show();
			
			}
		};
	};

	private Runnable checkIsNewVersion = new Runnable() {
		@Override
		public void run() {
			try {
				String url = "http://api.example/jsp"
						+ "/pos/getParentVer.jsp";
				if (CacheManager.isTestForXiaoMi(mContext)) {
					url = "http://api.example/jsp"
							+ "/pos/getParentVer_forxiaomi.jsp";
				}
				String result = CustomerHttpClient.get(url);
				JSONObject ret = new JSONObject(result);

				int parentVersion = ret.getInt("version");
				apkUrl = ret.getString("url");
				updateMsg = ret.getString("msg");
				CacheManager.APK_URL = apkUrl;
				CacheManager.posVersion = ret.getInt("posVersion");
				CacheManager.POS_APK_URL = ret.getString("posUrl");
				CacheManager.systemMessageVer = ret.getInt("systemMessageVer");
				CacheManager.helpMessageVer = ret.getInt("helpMessageVer");
				if(ret.has("isTestForXiaoMi")){
					CacheManager.setTestForXiaoMi(mContext, ret.getBoolean("isTestForXiaoMi"));
				}
				if (!Utils.isNULL(updateMsg)) {
					updateMsg = updateMsg.replace("+", "\n");
				}
				int parentMinVersion = ret.getInt("minVersion");
				if (parentVersion > versionCode) {
					if (parentMinVersion > versionCode) {
						needShengJi = true;
					}
					newHandler.sendEmptyMessage(HASNewVersion);
				} else {
					// 没有新版本
					if (showIsNewVersion)
						newHandler.sendEmptyMessage(ISNewVersion);
				}
			} catch (Exception e) {
				Log.d("e", e.toString());
				newHandler.sendEmptyMessage(DOWN_ERROR);
			}
		}
	};

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(downUrl);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				if (length == -1) {
					length = 3814569;
				}
				InputStream is = conn.getInputStream();

				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				String apkFile = saveFileName;
				File ApkFile = new File(apkFile);
				FileOutputStream fos = new FileOutputStream(ApkFile);

				int count = 0;
				byte buf[] = new byte[1024];

				do {
					int numread = is.read(buf);
					count += numread;
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.

				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				downloadDialog.dismiss();
				mHandler.sendEmptyMessage(DOWN_ERROR);
				e.printStackTrace();
			} catch (IOException e) {
				downloadDialog.dismiss();
				mHandler.sendEmptyMessage(DOWN_ERROR);
				e.printStackTrace();
			}
		}
	};

	private void installApk() {
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}

		// 通过Intent安装APK文件

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		downloadDialog.dismiss();
		mContext.startActivity(i);
	}
}
