/*
 * Gathers static helpers that an SDK uses to identify the host app and device and to hand off to
 * other apps. Identity values (a generated uid, the version code and the version name) are
 * computed on first use and cached in static fields. The uid is also persisted through
 * PreferencesUtils. Launch helpers build ACTION_VIEW, ACTION_DELETE or ACTION_MAIN intents and add
 * FLAG_ACTIVITY_NEW_TASK so they can start from a non-activity context. Store links go through
 * startGpUrlIntent, which picks the jump URL, the GP URL or a market link built from the package
 * name, then calls openGooglePlayByUrl.
 */
package com.inter.firesdklib.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.inter.firesdklib.common.SdkConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 工具类
 */
@SuppressLint("NewApi")
public class AndroidUtils {
	/**
	 * Prefix placed in front of every generated uid, ahead of a random UUID and the creation time
	 * in milliseconds.
	 */
	private static final String DEFAULT_STRING = "0000";
	public static final String US_COUNTRY_CODE = "us";
	public static final String INDONESIA_COUNTRY_CODE = "id";
	public static final String GP_URL = "market://details?id=";
	public static final String GP_PACKAGE_NAME = "com.android.vending";
	/**
	 * Static caches filled on first use by the getters below and kept for the life of the process.
	 */
	static String UID;
	static int VersionCode;
	static String VersionName;
	static String[] cpuInfoStr;

	/**
	 * Resolves the uid in three tiers: the static cache, then the value persisted under key "uid",
	 * then a fresh one from createUid, which also stores it.
	 */
	public static String getUid(Context context) {

		if (UID != null) {
			return UID;
		}

		UID = PreferencesUtils.getString(context, "uid");

		// Only a null from preferences triggers generation; an empty stored string is not null and
		// is returned as is.
		if (UID == null) {
			UID = createUid(context);
		}

		return UID;
	}

	/**
	 * 生成UID
	 *
	 * @param context
	 * @return
	 */
	public static String createUid(Context context) {
		// Without a context nothing can be persisted, so an empty string is returned instead of a
		// uid.
		if (context == null) {
			return "";
		}

		// The result is "0000", then a 36-character UUID string, then the millisecond clock value
		// such as 1700000000000, all concatenated with no separators.
		String uid = DEFAULT_STRING + UUID.randomUUID().toString() + System.currentTimeMillis();
		PreferencesUtils.putString(context, "uid", uid);

		return uid;
	}

	/**
	 * 获取包名
	 *
	 * @param context
	 * @return
	 */
	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * 获取版本号
	 *
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {

		// Zero doubles as the "not loaded" marker, so a failed lookup, or a real version code of
		// 0, is queried again on every call.
		if (VersionCode != 0) {
			return VersionCode;
		}

		try {
			VersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return VersionCode;
	}

	/**
	 * 获取版本名
	 *
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {

		if (VersionName != null) {
			return VersionName;
		}

		String version = null;
		try {
			// Writes both the cache and the local so the first call returns the fetched name and
			// later calls return the cache; if the lookup throws, null is returned and nothing is
			// cached.
			VersionName = version = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Prefers the country of the mobile network and falls back to the default locale's region when
	 * that is empty or null.
	 */
	public static String getCountryId(Context context) {
		String countryId = getNetworkCountryIso(context);
		if (TextUtils.isEmpty(countryId)) {
			countryId = Locale.getDefault().getCountry();
		}
		return countryId;
	}

	/** 国家代码 */
	public static String getNetworkCountryIso(Context context) {
		// The telephony source gives lowercase codes such as "id", while the locale fallback in
		// getCountryId gives uppercase such as "ID", so callers comparing with US_COUNTRY_CODE or
		// INDONESIA_COUNTRY_CODE see different case depending on the source.
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
	}

	/**
	 * 卸载APK
	 * 
	 * @param context
	 * @param packageName
	 */
	public static void unInstalledApk(Context context, String packageName) {
		// The package: scheme tells the system uninstaller which app to remove; the user is shown
		// a confirmation rather than the app being removed directly.
		Uri uri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// for non-activity context
		context.startActivity(intent);
	}

	/**
	 * 打开APP
	 * 
	 * @param context
	 * @param packageName
	 */
	public static void openApp(Context context, String packageName) {
		// getLaunchIntentForPackage gives null when the package is absent or has no launcher
		// entry, and then nothing is started.
		Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (mainIntent != null) {
			context.startActivity(mainIntent);
		}
	}

	/**
	 * 安装APK
	 * 
	 * @param context
	 * @param file
	 * @return
	 */
	public static boolean installedApk(Context context, File file) {
		// Returns false without starting anything when the file is null or missing; true only
		// means the installer intent was sent.
		if (file != null && file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// for non-activity context
			context.startActivity(intent);
			return true;
		}

		return false;
	}

	public static String getMarketGPLinkByPackageName(String packageName) {
		return GP_URL + packageName;
	}

	public static void openByBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// for non-activity context
		context.startActivity(intent);
	}

	/**
	 * 获取本地AndroidManifest信息
	 *
	 * @param context
	 * @param url
	 * @return
	 */
	public static PackageInfo getPackageArchiveInfo(Context context, String url) {
		PackageInfo info = null;
		try {
			// Reads the manifest of the APK file at the given path without installing it; any
			// exception yields null.
			info = context.getPackageManager().getPackageArchiveInfo(url, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return info;
	}

	/**
	 * Hashes the UTF-8 bytes of str with MD5 and renders them as 32 lowercase hex digits; returns
	 * an empty string if the algorithm or charset is unavailable, and a null str throws.
	 */
	public static String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			// Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"); a byte like 0x0A
			// gives "a", so a "0" is prepended to keep two characters per byte.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		return md5StrBuff.toString();
	}

	/**
	 * 检查运行时权限
	 *
	 * @param context
	 * @return
	 */
	public static boolean hasPermission(Context context) {
		// All three permissions must be granted; if any is missing, a short toast is shown and
		// false is returned, while a null context returns false with no toast.
		if (context != null) {
			boolean isInternet = false;
			boolean isWriteExternalStorage = false;
			boolean isAccessNetworkState = false;

			if (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET)) {
				isInternet = true;
			}

			if (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				isWriteExternalStorage = true;
			}

			if (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
				isAccessNetworkState = true;
			}

			if (!isInternet || !isWriteExternalStorage || !isAccessNetworkState) {
				Toast.makeText(context.getApplicationContext(), "Permission Limit", Toast.LENGTH_SHORT).show();
			}

			return isInternet && isWriteExternalStorage && isAccessNetworkState;

		} else {
			return false;
		}

	}

	/**
	 * 获取当前时间
	 *
	 * @return
	 */
	public static String getCurrentTime() {
		long currentTime = System.currentTimeMillis();
		/** 添加时间 */
		Date currentDate = new Date(currentTime);
		// A new formatter is built on each call; the pattern gives local time on a 24-hour clock
		// with second precision.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(currentDate);
	}

	/**
	 * 单位转换
	 *
	 * @param dipValue
	 * @return
	 */
	public static int dip2px(float dipValue) {
		// Returns 0 for any input until SdkConfig.mAppCtx is set; for example, 10dp at density 2.0
		// gives 20px, and the cast truncates, so 1.5dp at density 1.5 gives 2, not 2.25.
		if (SdkConfig.mAppCtx == null)
			return 0;
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				SdkConfig.mAppCtx.getResources().getDisplayMetrics());
	}

	public static void startGpUrlIntent(com.inter.firesdklib.bean.PackageInfo appInfo) throws Exception {
		// GPURL和JUMPURL 都是NULL，按包名打开google play
		if (TextUtils.isEmpty(appInfo.getGpUrl()) && TextUtils.isEmpty(appInfo.getJumpUrl())) {
			LogUtils.e("->> getGpUrl getJumpUrl 都是 null");

			// This fallback skips the Play-installed check below, and openGooglePlayByUrl still
			// checks availability itself.
			openGooglePlayByUrl(SdkConfig.mAppCtx, GP_URL + appInfo.getPackageName());
			return;
		}

		// 没有装google play
		if (!isInstallMarketGp(SdkConfig.mAppCtx)) {
			return;
		}

		// The jump URL wins when both URLs are set; the GP URL is used only when the jump URL is
		// empty.
		String gp_url = TextUtils.isEmpty(appInfo.getJumpUrl()) ? appInfo.getGpUrl() : appInfo.getJumpUrl();

		openGooglePlayByUrl(SdkConfig.mAppCtx, gp_url);
	}

	public static boolean isInstallMarketGp(Context context) {
		return isInstalledByPackageName(context, GP_PACKAGE_NAME);
	}

	/**
	 * 是否安装了指定包名的应用
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isInstalledByPackageName(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName))
			return false;

		try {
			// Creating a context for the package succeeds only if it is installed, and
			// NameNotFoundException means it is not.
			Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			return packageContext != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 通过google play打开链接
	 *
	 * @param context
	 * @param url
	 * @return 是否成功启动
	 */
	public static boolean openGooglePlayByUrl(Context context, String url) {
		// A null context or an empty url returns false before Play availability is checked.
		if (context == null || TextUtils.isEmpty(url)) {
			return false;
		}
		boolean status = false;
		if (PackageUtils.isGPAvailable(context) && !TextUtils.isEmpty(url)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Pinning the intent to the Play Store package keeps other market handlers from
				// taking it.
				intent.setPackage(GP_PACKAGE_NAME);

				// An Activity can start the store in its own task, so only the reset flag is
				// added; any other context needs NEW_TASK, set here with setFlags, which replaces
				// all flags.
				if (context instanceof Activity) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				} else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// for
					// non-activity
					// context
				}
				intent.setData(Uri.parse(url));
				// Any exception while building or launching leaves status false, so the return
				// value reflects only what PackageUtils.startActivity reports.
				status = PackageUtils.startActivity(context, intent);
			} catch (Exception e) {
			}
		}
		return status;
	}

	/**
	 * 打开链接，失败时改用http链接重试
	 *
	 * @param context
	 * @param errorUrl
	 */
	public static void startDownload(Context context, String errorUrl) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse(errorUrl));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// for non-activity context
			context.startActivity(it);
		} catch (Exception e) {
			if (!isHttpUrl(errorUrl)) {
				String httpUrl = getDefaultHttpUrl(errorUrl);
				if (!TextUtils.isEmpty(httpUrl)) {
					startDownload(context, httpUrl);
				}
			}
		}
	}

	/**
	 * 检查是否是http或者https
	 * 
	 * @param url
	 * @return
	 */
	public static boolean isHttpUrl(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	/**
	 * 根据链接中的id参数生成http链接
	 *
	 * @param url
	 * @return
	 */
	public static String getDefaultHttpUrl(String url) {
		try {
			String id = Uri.parse(url).getQueryParameter("id");
			if (!TextUtils.isEmpty(id)) {
				return "http://my?id=" + id;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 通过google play打开链接
	 * 
	 * @param context
	 * @param url
	 */
	public static void openMarketGpByUrl(Context context, String url) {
		try {
			// Only checks that the Play package is installed, reports no result, and ignores any
			// launch failure.
			if (isInstallMarketGp(context)) {
				/** 启动googleplay */
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setData(Uri.parse(url));
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// for non-activity context
				it.setPackage(GP_PACKAGE_NAME);
				context.startActivity(it);

			}
		} catch (Exception e) {
		}
	}

	/**
	 * 获取渠道ID
	 *
	 * @param context
	 * @return
	 */
	public static String getChannelId(Context context) {
		// The package name is normally used, and the app label only when that name is empty;
		// "com.example.app" becomes "com_example_app", and spaces, which matter mainly for a
		// label, are removed.
		String packageName = context.getPackageName();
		if (TextUtils.isEmpty(packageName)) {
			packageName = getHostAppName(context);
		}

		return packageName.replace(".", "_").replace(" ", "");
	}

	/**
	 * 获取宿主应用名称
	 *
	 * @param context
	 * @return
	 */
	public static String getHostAppName(Context context) {
		try {

			PackageManager pm = context.getPackageManager();

			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

			return packageInfo.applicationInfo.loadLabel(pm).toString();
		} catch (Exception e) {
		}
		return null;
	}

	public static void openAppOther(Context mContext, String pageName) {

		try {

			// Throws for a missing package, and the handler below absorbs it; the launcher query
			// is restricted to that package, and its first match is started by explicit component.
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(pageName, 0);

			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);

			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			resolveIntent.setPackage(pi.packageName);

			List<ResolveInfo> apps = mContext.getPackageManager().queryIntentActivities(resolveIntent, 0);

			// On an empty result list next() throws NoSuchElementException, which the outer
			// handler absorbs, so an app with no launcher activity is not started.
			ResolveInfo ri = apps.iterator().next();

			if (ri != null) {

				String packageName = ri.activityInfo.packageName;

				String className = ri.activityInfo.name;

				Intent intent = new Intent(Intent.ACTION_MAIN);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.addCategory(Intent.CATEGORY_LAUNCHER);

				ComponentName cn = new ComponentName(packageName, className);

				intent.setComponent(cn);

				mContext.startActivity(intent);

			}

		} catch (Exception e) {

		}

	}

	/**
	 * 
	 * @param context
	 *            应用上下文
	 * @param packageName
	 *            需要检测的package
	 * @return 是否安装
	 */
	public static boolean checkApkInstall(Context context, String packageName) {
		ApplicationInfo packageInfo = null;
		if (TextUtils.isEmpty(packageName))
			return false;

		try {
			// GET_UNINSTALLED_PACKAGES also finds apps that were removed with their data kept, so
			// such a package counts as installed.
			packageInfo = context.getPackageManager()
					.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return packageInfo != null;
	}

}
