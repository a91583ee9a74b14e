/*
 * Static download settings: connection timeouts, retry constants, directory and file-name rules,
 * and values kept in preferences. Finished files go under SdcardUtils.getDownloadRootDirPath()
 * plus /downloader/apk for resource type 0. Temporary files go under /downloader/tmp with a .tmp
 * suffix. checkDownloadTmpFile creates the temporary file when it is absent and turns a failure
 * into an integer code.
 */
package com.inter.firesdklib.download;

import android.content.Context;
import android.text.TextUtils;

import com.inter.firesdklib.download.core.DownloadTaskInfo;
import com.inter.firesdklib.utils.FileUtils;
import com.inter.firesdklib.utils.PreferencesUtils;
import com.inter.firesdklib.utils.SdcardUtils;

import java.io.File;
import java.io.IOException;

/**
 * 下载配置信息。 所有下载配置从这里取得
 * 
 */
public class DownloadSettings {

	public final static String DOWNLOAD_TAG = "Downloader";

	/** 默认下载数 */
	public static final int DEFAULT_DOWNLOAD_COUNT = 3;

	/** 下载最大值5个 */
	public static final int DOWNLOAD_MAX_COUNT = 5;

	/** Preference 保存的key DOWNLOAD_COUNT */
	public static final String KEY_DOWNLOAD_COUNT = "download_count";

	/** Preference 保存的key KEY_AUTO_INSTALL */
	private static final String KEY_AUTO_INSTALL = "auto_install";

	/** Preference 保存的key KEY_DELETE_APK_AFTER_INSTALLATION */
	private static final String KEY_DELETE_APK_AFTER_INSTALLATION = "auto_delete_apk_after";

	/** 建立http连接默认连接超时时间 */
	public static final int CONNECT_TIME_OUT = 30000;

	/** 读取数据默认超时时间 */
	public static final int READ_TIME_OUT = 40000;

	public static final int REPEAT_CONNECT_TIMES = 500;

	public static final int RETRY_CONNECT_INTERVAL = 5;

	public static final String PATH_DOWNLOADER = "/downloader";

	public static final String PATH_TMP = DownloadSettings.PATH_DOWNLOADER + "/tmp";

	public static final String PATH_APK = DownloadSettings.PATH_DOWNLOADER + "/apk";

	public static final String UNDERLINE = "_";

	public static final String SUFFIX_TMP = ".tmp";

	public static final String SUFFIX_APK = ".apk";

	/**
	 * 获取下载配置中下载值默认个数
	 * 
	 * @param context
	 * @return
	 */
	public static final int getDownloadCount(Context context) {
		// Falls back to DEFAULT_DOWNLOAD_COUNT (3) when nothing is stored, while setDownloadCount
		// stores whatever value it is given.
		return PreferencesUtils.getInt(context, KEY_DOWNLOAD_COUNT, DEFAULT_DOWNLOAD_COUNT);
	}

	public static final void setDownloadCount(Context context, int count) {
		PreferencesUtils.putInt(context, KEY_DOWNLOAD_COUNT, count);
	}

	/**
	 * 获取下载配置中安装完毕后删除APK默认值
	 * 
	 * @param context
	 * @return
	 */
	public static final boolean getDeleteApkAfterInstallation(Context context) {
		// Returns true when the key has never been written.
		return PreferencesUtils.getBoolean(context, KEY_DELETE_APK_AFTER_INSTALLATION, true);
	}

	public static String getTmpDirPath() {
		return SdcardUtils.getDownloadRootDirPath() + PATH_TMP;
	}

	/**
	 * Only resType 0 has a directory; any other type, or a null root, gives null.
	 */
	public static String getResTypeDirPath(int resType) {
		String parentPath = SdcardUtils.getDownloadRootDirPath();
		if (null == parentPath) {
			return null;
		}

		String path;
		switch (resType) {
		case 0:
			path = parentPath + PATH_APK;
			break;
		default:
			path = null;
			break;
		}
		return path;
	}

	/**
	 * For type 0 the name is package_versionName_versionCode.apk: package "com.example.app",
	 * version "1.2" and code 5 give "com.example.app_1.2_5.apk". Any other type gives null.
	 */
	public static String getDownloadFileName(DownloadTaskInfo info) {

		StringBuilder sb = new StringBuilder();

		switch (info.getResType()) {
		case 0:
			sb.append(info.getPackageName()).append(UNDERLINE).append(info.getVersionName())
					.append(UNDERLINE).append(info.getVersionCode()).append(SUFFIX_APK);
			break;
		default:
			return null;
		}
		return sb.toString();
	}

	/**
	 * 根据针对APK设置LocalPath
	 * 
	 * @param info
	 * @return
	 */
	public static String getDownloadFileLocalPath(DownloadTaskInfo info) {

		String downPath = getResTypeDirPath(info.getResType());

		String downName = getDownloadFileName(info);

		StringBuilder sb = new StringBuilder();
		return sb.append(downPath).append(File.separator).append(downName).toString();
	}

	/**
	 * 根据本地路径设置TmpPath
	 * 
	 * @return
	 */
	public static String getDownloadFileTmpPath(DownloadTaskInfo downloadTaskInfo) {
		// The local path must be set first. The tmp file keeps the local file's name plus .tmp
		// inside the shared tmp directory, so ".../apk/com.example.app_1.2_5.apk" becomes
		// "<root>/downloader/tmp/com.example.app_1.2_5.apk.tmp".
		if (TextUtils.isEmpty(downloadTaskInfo.getLocalPath())) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(getTmpDirPath()).append(File.separator);
		sb.append(new File(downloadTaskInfo.getLocalPath()).getName()).append(SUFFIX_TMP);
		return sb.toString();
	}

	/**
	 * 检查下载相关文件是否存在，如果不存在则创建
	 * 
	 * @param downloadTaskInfo
	 * @return
	 */
	public static int checkDownloadTmpFile(DownloadTaskInfo downloadTaskInfo) {
		String tmpPath = downloadTaskInfo.getTmpPath();
		File tmpFile = new File(tmpPath);
		// An existing file is left as it is and gives 0, so its content is kept.
		if (tmpFile == null || !tmpFile.exists()) {
			try {
				FileUtils.makeDirs(tmpPath);
				tmpFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				String msg = e.getMessage();
				// Out-of-space errors are recognised only by the exception message text and give
				// 4; any other IOException gives 9.
				if (msg != null && (msg.contains("ENOSPC") || msg.contains("No space"))) {
					return 4;
				}
				return 9;
			}
		}
		return 0;
	}
}
