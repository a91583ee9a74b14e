/*
 * Keeps attribution state for the host app in the SHAREDP_NAME preferences file: the configured GP
 * channel, a gpenable switch and an "appNature" code. initProtertyByConfig stores the channel and
 * switch from a Config; setNature, getNatrue and isLegal compare SdkConfig.channelId against that
 * stored channel. It also records the last seen version code in the default preferences to detect
 * an in-place update. The static GPENABLE copy is read from preferences when the class
 * initializes, so SdkConfig.mAppCtx must already be set by then.
 */
package com.inter.firesdklib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.inter.firesdklib.bean.Config;
import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.DownloadSettings;
import com.inter.firesdklib.download.ServiceConnectionManager;

@SuppressLint("NewApi")
public class AppProperty {

	public static final String SHAREDP_NAME = "9apps_sp";
	
	/**
	 * In-memory copy of the gpenable value; 0 makes isLegal return true for the GP channel without
	 * reading the nature.
	 */
	static int  GPENABLE ;

	static {
		GPENABLE = getGPenable(SdkConfig.mAppCtx);
	}

	/**
	 * Acts only for the GP channel, and the first recorded nature wins: a write happens only when
	 * none is stored ("0") or when "30" is reset to "0"; for example, with "3" stored,
	 * setNature("2") leaves "3".
	 */
	public static void setNature(Context context, String nature) {
		if (SdkConfig.channelId
				.equalsIgnoreCase(getGPApp(context))) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					SHAREDP_NAME, Context.MODE_PRIVATE);
			String storedNature = sharedPreferences.getString("appNature", "0");
			if(storedNature.equals("0") || (nature.equals("0") && storedNature.equals("30"))) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("appNature", nature);
				editor.apply();
			}
		}
	}

	// 非GP渠道固定返回 5
	public static String getNatrue(Context context) {
		if (SdkConfig.channelId.equalsIgnoreCase(
				getGPApp(context))) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					SHAREDP_NAME, Context.MODE_PRIVATE);
			// For the GP channel, "0" is returned when no nature has been recorded.
			return sharedPreferences.getString("appNature",
					"0");
		}
		return "5";
	}

	/**
	 * Non-GP channels are never legal; for the GP channel, a gpenable of 0 forces true, otherwise
	 * the stored nature must be "0".
	 */
	public static boolean isLegal(Context context) {
		if (!SdkConfig.channelId.equalsIgnoreCase(
				getGPApp(context))) {
			return false;
		}
		
		//true 表示强制合法
		if(GPENABLE == 0 ){
			return true;
		}
		return getNatrue(context).equals("0");
	}

	public static void initProtertyByConfig(Config config, Context context) {
		// The channel is saved first so that the setNature calls below check against the new
		// value.
		setGPApp(context, config.getGPapp());
		setGPenable(context, config.getGpReferreEnable());
		if (SdkConfig.channelId.equalsIgnoreCase(config.getGPapp())) {
			if (config.getGPVersion() > AndroidUtils.getVersionCode(context)) {
				// 3 --可升级到新版本
				setNature(context, "3");
			}
			
			// The stored code is the last version seen; for example, stored 10 and current 12
			// deletes the download task for this app's package, stores 12 and sets nature "2" if
			// none is set, while a stored 0 only records the current code.
			int versionCodeFromPreference = getVersionCodeFromPreference(context);
			int versionCode = AndroidUtils.getVersionCode(context);

			if (versionCodeFromPreference != 0 && versionCode > versionCodeFromPreference) {
				ServiceConnectionManager.getInstance().getDownloadService()
				.deleteDownloadTaskByPackageName(AndroidUtils.getPackageName(context),
						DownloadSettings.getDeleteApkAfterInstallation(SdkConfig.mAppCtx));
				setVersionCodePreference(context, versionCode);
				// 用户自我更新现有版本
				setNature(context, "2");
			} else if (versionCodeFromPreference == 0) {
				setVersionCodePreference(context, versionCode);
			}
		}
	}

	public static void setGPApp(Context context, String gpapp) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHAREDP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("gp_app_", gpapp);
		// commit writes synchronously, so getGPApp sees the value as soon as this returns.
		editor.commit();
	}

	public static String getGPApp(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHAREDP_NAME, Context.MODE_PRIVATE);
		// "555" is returned when no channel has been saved.
		return sharedPreferences.getString("gp_app_", "555");
	}
	
	public static void setGPenable(Context context, int status) {
		GPENABLE = status;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHAREDP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("gp_app_gpenable", status);
		editor.commit();
	}

	public static int getGPenable(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHAREDP_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getInt("gp_app_gpenable", 0);
	}

	/**
	 * 获取版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCodeFromPreference(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt("versionCode", 0);
	}

	/**
	 * 设置版本号
	 * 
	 * @param context
	 * @param versionCode
	 */
	public static void setVersionCodePreference(Context context, int versionCode) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("versionCode", versionCode);
		editor.apply();

	}
}
