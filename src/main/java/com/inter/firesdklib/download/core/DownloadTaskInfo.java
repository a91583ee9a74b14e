/*
 * Holds the record of one download task: plain fields for its identity, URLs, file paths, byte
 * counts, state and error code, plus a Bundle of typed extra values that is flattened to and from
 * one string. writeExtendMap turns the Bundle into text such as
 * "package_name-->a.b<>version_code-->3", and parseExtendMap reads that text back into the Bundle,
 * converting each value by the type its key is listed under. The state helpers read the int state
 * field. reset clears progress and removes the files named by the two path fields. Speed samples
 * collect in a list for averaging.
 */
package com.inter.firesdklib.download.core;

import android.os.Bundle;
import android.text.TextUtils;

import com.inter.firesdklib.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadTaskInfo {
	/**
	 * Separates one key-value pair from the next in the flattened string; both separators are
	 * passed to String.split, which treats them as regular expressions, but neither contains a
	 * metacharacter, so they match literally.
	 */
	public static final String SPLIT_KEY = "<>";
	/**
	 * Separates a key from its value; a stored value must contain neither separator, or its pair
	 * no longer splits into exactly two parts when read back.
	 */
	public static final String SPLIT_VALUE = "-->";
	public static final String DATA_PACKAGE_NAME = "package_name";
	public static final String DATA_VERSION_NAME = "version_name";
	public static final String DATA_VERSION_CODE = "version_code";
	public static final String DATA_DOWNLOAD_SPEED = "download_speed";
	public static final String DATA_WIFI_ONLY = "wifi_only";
	public static final String DATA_PUBLIC_ID = "public_id";
	public static final String DATA_ACTION_TYPE = "action_type";
	public static final String DATA_FREE_DOWNLOAD = "free_download";
	public static final String DATA_FREE_BUSINESS = "free_business";
	public static final String DATA_STICKER_SHAREURL = "sticker_shareUrl";
	public static final String DATA_STICKER_UPDATETIME = "sticker_updatetime";
	public static final String DATA_STICKER_SHARE_HOME_URL = "sticker_share_home_Url";
	public static final String DATA_APP_TYPE = "app_type";
	public static final String DATA_SILENCE_DOWNLOAD = "silence_download";

	/**
	 * Backing store for the extra values read and written by the getters and setters below; a key
	 * that was never set reads back as null, 0 or false.
	 */
	Bundle bundle = new Bundle();
	/**
	 * Each key constant appears in exactly one of these arrays, and that array decides how
	 * parseExtendMap converts its text and how writeExtendMap writes it; a key in none of them is
	 * ignored on both paths.
	 */
	String[] DATA_STRING_KEYS = { DATA_PACKAGE_NAME, DATA_VERSION_NAME, DATA_STICKER_SHAREURL,
			DATA_STICKER_UPDATETIME, DATA_STICKER_SHARE_HOME_URL, DATA_APP_TYPE };
	String[] DATA_INT_KEYS = { DATA_VERSION_CODE, DATA_ACTION_TYPE };
	String[] DATA_LONG_KEYS = { DATA_PUBLIC_ID };
	String[] DATA_BOOLEAN_KEYS = { DATA_WIFI_ONLY, DATA_FREE_DOWNLOAD, DATA_FREE_BUSINESS, DATA_SILENCE_DOWNLOAD };
	String[] DATA_DOUBLE_KEYS = { DATA_DOWNLOAD_SPEED };
	/**
	 * Speed samples appended by addSpeedInfo and kept for the life of this object; getAverageSpeed
	 * and the min and max helpers scan the whole list.
	 */
	ArrayList<Double> speedInfos = new ArrayList<Double>();

	long id;
	String uniqueId;
	String downloadUrl;
	String iconUrl;
	int fileSize;
	int downloadSize;
	String localPath;
	String tempPath;
	String showName;
	int resType;
	/**
	 * Read by the state helpers: 1 or 2 counts as downloading, 3 as stopped, 5 as completed and 6
	 * as errored; reset puts it back to 0.
	 */
	int state;
	long time;
	int errCode;
	boolean bpSupport;
	/**
	 * Flattened extras string; setting it does not update the Bundle, which is filled from text
	 * only by parseExtendMap.
	 */
	String extendMap;

	public long getId() {
		return id;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getTmpPath() {
		return tempPath;
	}

	public String getShowName() {
		return showName;
	}

	public int getResType() {
		return resType;
	}

	public int getState() {
		return state;
	}

	public long getTime() {
		return time;
	}

	public int getErrCode() {
		return errCode;
	}

	public boolean isBpSupport() {
		return bpSupport;
	}

	public String getExtendMap() {
		return extendMap;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public void setResType(int resType) {
		this.resType = resType;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public void setBpSupport(boolean bpSupport) {
		this.bpSupport = bpSupport;
	}

	public void setExtendMap(String extendMap) {
		this.extendMap = extendMap;
	}

	public boolean isDownloading() {
		switch (getState()) {
		case 1:
		case 2:
			return true;
		default:
			break;
		}
		return false;
	}

	public boolean isCompleted() {
		return getState() == 5;
	}

	public boolean isErrored() {
		return getState() == 6;
	}

	public boolean isStoped() {
		return getState() == 3;
	}

	/**
	 * Removes the temporary file if present, and the final file too when includeLocal is true;
	 * each path used must be set, since new File rejects a null path with a NullPointerException.
	 */
	public void deleteFiles(boolean includeLocal) {
		File file = new File(getTmpPath());
		if (file.exists()) {
			file.delete();
		}
		if (includeLocal) {
			file = new File(getLocalPath());
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Returns the task to state 0 with no progress and a fresh timestamp, then deletes both the
	 * temporary and the final file; the path fields themselves stay as they are, so a later
	 * download writes to the same locations.
	 */
	public void reset() {
		setFileSize(0);
		setDownloadSize(0);
		setBpSupport(false);
		setState(0);
		setErrCode(0);
		setTime(System.currentTimeMillis());
		deleteFiles(true);
	}

	public String getPackageName() {
		return bundle.getString(DATA_PACKAGE_NAME);
	}

	public void setPackageName(String pkgName) {
		bundle.putString(DATA_PACKAGE_NAME, pkgName);
	}

	public String getVersionName() {
		return bundle.getString(DATA_VERSION_NAME);
	}

	public void setVersionName(String verName) {
		bundle.putString(DATA_VERSION_NAME, verName);
	}

	/**
	 * Bundle.getInt returns 0 when the key was never set or parsed.
	 */
	public int getVersionCode() {
		return bundle.getInt(DATA_VERSION_CODE);
	}

	public void setVersionCode(int verCode) {
		bundle.putInt(DATA_VERSION_CODE, verCode);
	}

	public double getDownloadSpeed() {
		return bundle.getDouble(DATA_DOWNLOAD_SPEED);
	}

	public void setDownloadSpeed(double speed) {
		bundle.putDouble(DATA_DOWNLOAD_SPEED, speed);
	}

	public boolean isWifiOnly() {
		return bundle.getBoolean(DATA_WIFI_ONLY, false);
	}

	public void setWifiOnly(boolean flag) {
		bundle.putBoolean(DATA_WIFI_ONLY, flag);
	}

	public void setActionType(int verCode) {
		bundle.putInt(DATA_ACTION_TYPE, verCode);
	}

	public int getActionType() {
		return bundle.getInt(DATA_ACTION_TYPE);
	}

	public long getPublicId() {
		return bundle.getLong(DATA_PUBLIC_ID);
	}

	public void setPublic(long publicId) {
		bundle.putLong(DATA_PUBLIC_ID, publicId);
	}

	public void setFreeDownload(boolean flag) {
		bundle.putBoolean(DATA_FREE_DOWNLOAD, flag);
	}

	public boolean isFreeDownload() {
		return bundle.getBoolean(DATA_FREE_DOWNLOAD, false);
	}

	public void setBussiness(boolean flag) {
		bundle.putBoolean(DATA_FREE_BUSINESS, flag);
	}

	public boolean isBussiness() {
		return bundle.getBoolean(DATA_FREE_BUSINESS, false);
	}

	public boolean isSilenceDownload() {
		return bundle.getBoolean(DATA_SILENCE_DOWNLOAD, false);
	}

	public void setSilenceDownload(boolean flag) {
		bundle.putBoolean(DATA_SILENCE_DOWNLOAD, flag);
	}

	public void setAppType(String type) {
		bundle.putString(DATA_APP_TYPE, type);
	}

	public String getAppType() {
		return bundle.getString(DATA_APP_TYPE);
	}

	/**
	 * Fills the Bundle from a string written by writeExtendMap; a null or empty string changes
	 * nothing, and keys absent from the text keep whatever value the Bundle already held.
	 */
	public void parseExtendMap(String extendMap) {
		long start = System.currentTimeMillis();

		if (TextUtils.isEmpty(extendMap)) {
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		String[] tokens = extendMap.split(SPLIT_KEY);
		for (String token : tokens) {
			String[] values = token.split(SPLIT_VALUE);
			// A token yields two parts only when it holds one separator and a non-empty value:
			// "app_type-->" yields one part because split drops trailing empty strings, so that
			// pair is skipped.
			if (values.length == 2) {
				map.put(values[0], values[1]);
			}
		}

		for (String key : DATA_STRING_KEYS) {
			String val = map.get(key);
			if (val != null) {
				bundle.putString(key, val);
			}
		}

		// Integer.valueOf throws NumberFormatException for text that is not a whole number, such
		// as "3.0", and the exception leaves the method with the string keys above already stored.
		for (String key : DATA_INT_KEYS) {
			String val = map.get(key);
			if (val != null) {
				bundle.putInt(key, Integer.valueOf(val));
			}
		}

		for (String key : DATA_LONG_KEYS) {
			String val = map.get(key);
			if (val != null) {
				bundle.putLong(key, Long.valueOf(val));
			}
		}

		// Boolean.valueOf yields true only for "true" in any letter case; any other text stores
		// false rather than failing.
		for (String key : DATA_BOOLEAN_KEYS) {
			String val = map.get(key);
			if (val != null) {
				bundle.putBoolean(key, Boolean.valueOf(val));
			}
		}

		for (String key : DATA_DOUBLE_KEYS) {
			String val = map.get(key);
			if (val != null) {
				bundle.putDouble(key, Double.valueOf(val));
			}
		}

		LogUtils.i("parseExtendMap cost time:" + (System.currentTimeMillis() - start));
	}

	/**
	 * Strings are written only when non-empty, but every int, long, boolean and double key is
	 * always written, as 0, false or 0.0 when unset. With only package name "a.b" and version code
	 * 3 set, the text starts
	 * "package_name-->a.b<>version_code-->3<>action_type-->0<>public_id-->0<>wifi_only-->false"
	 * and ends "download_speed-->0.0". The result is returned but not stored in extendMap.
	 */
	public String writeExtendMap() {
		long start = System.currentTimeMillis();

		StringBuilder sb = new StringBuilder();

		String val;
		for (String key : DATA_STRING_KEYS) {
			val = bundle.getString(key);
			if (!TextUtils.isEmpty(val)) {
				// The length check puts a separator only between pairs, so the text neither starts
				// nor ends with one.
				if (sb.length() > 0) {
					sb.append(SPLIT_KEY);
				}
				sb.append(key).append(SPLIT_VALUE).append(val);
			}
		}

		int ival;
		for (String key : DATA_INT_KEYS) {
			ival = bundle.getInt(key);
			if (sb.length() > 0) {
				sb.append(SPLIT_KEY);
			}
			sb.append(key).append(SPLIT_VALUE).append(ival);
		}

		long lval;
		for (String key : DATA_LONG_KEYS) {
			lval = bundle.getLong(key);
			if (sb.length() > 0) {
				sb.append(SPLIT_KEY);
			}
			sb.append(key).append(SPLIT_VALUE).append(lval);
		}

		boolean bval;
		for (String key : DATA_BOOLEAN_KEYS) {
			bval = bundle.getBoolean(key);
			if (sb.length() > 0) {
				sb.append(SPLIT_KEY);
			}
			sb.append(key).append(SPLIT_VALUE).append(bval);
		}

		double dval;
		for (String key : DATA_DOUBLE_KEYS) {
			dval = bundle.getDouble(key);
			if (sb.length() > 0) {
				sb.append(SPLIT_KEY);
			}
			sb.append(key).append(SPLIT_VALUE).append(dval);
		}

		LogUtils.i("writeExtendMap cost time:" + (System.currentTimeMillis() - start));

		return sb.toString();
	}

	public void addSpeedInfo(double speed) {
		speedInfos.add(speed);
	}

	/**
	 * Arithmetic mean of all samples, or 0 when none were added; samples 100, 200 and 300 give 600
	 * / 3 = 200.
	 */
	public double getAverageSpeed() {
		int count = speedInfos.size();
		double sum = 0;
		for (int i = 0; i < count; i++) {
			sum = sum + speedInfos.get(i);
		}

		if (count == 0) {
			return 0;
		} else {
			return sum / count;
		}
	}

	/**
	 * Seeds the minimum with the first sample rather than 0, so positive samples can win; with no
	 * samples it returns 0. For 80, 50 and 120 it returns 50.
	 */
	private double getMinSpeed() {
		int size = speedInfos.size();
		double minSpeed = 0;
		for (int i = 0; i < size; i++) {
			if (i == 0) {
				minSpeed = speedInfos.get(0);
			}
			if (speedInfos.get(i) < minSpeed) {
				minSpeed = speedInfos.get(i);
			}
		}
		return minSpeed;
	}

	/**
	 * Returns the largest speed sample; the search starts from 0, so an empty list or one holding
	 * only negative samples yields 0. For 120.5 and 80 it returns 120.5.
	 */
	public double getMaxSzie() {
		int size = speedInfos.size();
		double maxSize = 0;
		for (int i = 0; i < size; i++) {
			if (speedInfos.get(i) > maxSize) {
				maxSize = speedInfos.get(i);
			}
		}
		return maxSize;
	}

	/**
	 * These overloads apply the same state codes to a value passed in rather than to this task's
	 * own state.
	 */
	public boolean isCompleted(int state) {
		return state == 5;
	}

	public boolean isDownloading(int state) {
		switch (state) {
		case 1:
		case 2:
			return true;
		default:
			break;
		}
		return false;
	}

	public boolean isErrored(int state) {
		return state == 6;
	}

	public boolean isStoped(int state) {
		return state == 3;
	}
}
