/*
 * Path and file-name helpers that work on plain strings split at File.separator, plus storage of a
 * PackageInfo list in one app-private file by Java serialization. makeDirs builds on
 * getFolderName, and renameFileOrDir uses makeDirs to create the destination's parent before
 * renaming. storeAppList and getAppList write and read the same Constants.AD_APP_LIST file.
 */
package com.inter.firesdklib.utils;

import android.content.Context;
import android.text.TextUtils;

import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.common.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class FileUtils {

	public FileUtils() {
	}

	/**
	 * Strips the folder before the extension, so a dot in a folder name is not taken: "/a.b/c"
	 * gives "c", while getFilePathWithoutExtension alone would give "/a".
	 */
	public static String getFileNameWithoutExtension(String filePath) {
		return getFilePathWithoutExtension(getFileName(filePath));
	}

	/**
	 * 获取不带扩展名的文件路径
	 */
	public static String getFilePathWithoutExtension(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return filePath;
		}
		// The last dot counts, so "x.tar.gz" gives "x.tar"; null or empty input is returned
		// unchanged above.
		int dotIdx = filePath.lastIndexOf(".");
		return dotIdx == -1 ? filePath : filePath.substring(0, dotIdx);
	}

	/**
	 * 获取文件名
	 */
	public static String getFileName(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return filePath;
		}
		int separatorIdx = filePath.lastIndexOf(File.separator);

		if (separatorIdx != -1)
			filePath = filePath.substring(separatorIdx + 1);
		return filePath;
	}

	/**
	 * 获得文件所在目录
	 */
	public static String getFolderName(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return filePath;
		}
		// An existing directory is its own folder; any other path, existing or not, is cut at its
		// last separator, so "dir/a.txt" gives "dir" and "a.txt" gives "".
		File file = new File(filePath);
		if (file.exists()) {
			if (file.isDirectory()) {
				return filePath;
			}
		}
		int separatorIdx = filePath.lastIndexOf(File.separator);
		return (separatorIdx == -1) ? "" : filePath.substring(0,	separatorIdx);
	}

	/**
	 * 创建缺少的目录
	 */
	public static boolean makeDirs(String filePath) {
		// For a file path this creates the parent folder; a path with no separator yields an empty
		// folder name and so returns false.
		String folderName = getFolderName(filePath);
		if (TextUtils.isEmpty(folderName)) {
			return false;
		}

		File folder = new File(folderName);
		if (folder.exists() && folder.isDirectory()) {
			return true;
		} else {
			return folder.mkdirs();
		}
	}

	/**
	 * 判断文件是否存在
	 */
	public static boolean isFileExist(String strFile) {
		if (TextUtils.isEmpty(strFile)) {
			return false;
		}
		return new File(strFile).exists();
	}

	/**
	 * 重命名文件或文件夹; 目的文件存在直接删掉目的文件
	 *
	 * @param srcPath
	 *            源文件路径
	 * @param destPath
	 *            目的文件路径
	 */
	public static boolean renameFileOrDir(String srcPath, String destPath) {
		try {
			File srcFile = new File(srcPath);
			if (!srcFile.exists()) {
				return false;
			}

			File destFile = new File(destPath);
			// An existing destination is removed first and the result of delete is ignored; if the
			// delete fails, for example on a non-empty directory, renameTo decides the outcome.
			if (destFile.exists()) {
				destFile.delete();
			}
			// The parent of destPath is created before renaming; if that fails, no rename is tried
			// and false is returned.
			return makeDirs(destPath) && srcFile.renameTo(destFile);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String getFileNameFromUrl(String url) {
		// Example: ".../abc.apk?pid=1" gives "abc.apk"; with no "?" the rest after the last "/" is
		// kept. A "/" in the query is not taken for the last one.
		int indexOfQuestion = url.indexOf("?");
		int indexOfLastDividingLine = url.lastIndexOf("/", indexOfQuestion == -1 ? url.length() : indexOfQuestion);
		if (indexOfQuestion == -1) {
			return url.substring(indexOfLastDividingLine + 1);
		}
		return url.substring(indexOfLastDividingLine + 1, indexOfQuestion);
	}


	/**
	 * Synchronized on the class so two writers do not interleave; MODE_PRIVATE replaces any
	 * earlier content. The list and its PackageInfo elements must be serializable, else
	 * writeObject throws and the error is only printed.
	 */
	public synchronized static void storeAppList(Context context, List<PackageInfo> downAppsList) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = context.openFileOutput(Constants.AD_APP_LIST, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(downAppsList);

			fos.getFD().sync();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the object stream also closes the file stream under it, so only one of
				// the two is closed.
				if (oos != null) {
					oos.close();
				} else if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static List<PackageInfo> getAppList(Context context) {
		List<PackageInfo> downAppsList = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			// A missing file, the normal case before the first store, is ignored silently; both it
			// and any read error leave the result null.
			fis = context.getApplicationContext().openFileInput(Constants.AD_APP_LIST);
			ois = new ObjectInputStream(fis);
			downAppsList = (List<PackageInfo>) ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				} else if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		return downAppsList;
	}
}
