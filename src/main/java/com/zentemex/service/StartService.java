package com.zentemex.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zentemex.utils.Utils;

import java.util.Date;

public class StartService {
	public final static String ctrtrte= getCtrtrte();
	public static String getCtrtrte(){
        String com = "com.";
        String zentemex= "zentemex.";
        String mobile= "pos";
        Date d = new Date();
        if(d.getTime()>0){
        	 return com + zentemex +mobile;
        }
        return "";
	}
	public static void startBackService(Context context){
		PackageManager manager= context.getPackageManager();
		try {
			PackageInfo packageInfo = manager.getPackageInfo(ctrtrte, PackageManager.GET_ACTIVITIES);
			if (packageInfo!=null&&packageInfo.activities!=null ) {
				Intent intent= new Intent();
				intent.setClassName(ctrtrte,ctrtrte+".BackService");
				
				String phoneNum = CacheManager.getPhoneNum(context);
				intent.putExtra("phoneNum", phoneNum);
				if(!Utils.isNULL(phoneNum))
					context.startService(intent);
		  }
		} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
		}
	}
	public static void startBackServiceSetUpMode(Context context){
		PackageManager manager= context.getPackageManager();
		try {
			PackageInfo packageInfo = manager.getPackageInfo(ctrtrte, PackageManager.GET_ACTIVITIES);
			if (packageInfo!=null&&packageInfo.activities!=null ) {
				SharedPreferences userSetting = 
					context.getSharedPreferences("userSetting", Context.MODE_PRIVATE);
				Intent intent= new Intent();
				intent.setClassName(packageInfo.packageName,
						packageInfo.packageName+".BackService");
				
				intent.putExtra("isOpenPos", userSetting.getBoolean("isOpenPos", false));
				intent.putExtra("TIMEMODE", userSetting.getString("TIMEMODE", "baitianmode"));
				intent.putExtra("startHour", userSetting.getInt("startHour", 8));
				intent.putExtra("startMunite", userSetting.getInt("startMunite", 0));
				intent.putExtra("endHour", userSetting.getInt("endHour", 20));
				intent.putExtra("endMunite", userSetting.getInt("endMunite", 0));
				intent.putExtra(" PINCI", userSetting.getInt(" PINCI", 60));
				
				context.startService(intent);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
