/*
 * Converts app descriptions to and from DownloadTaskInfo, and opens HTTP connections set up with
 * the download timeouts. Both createDownloadtaskInfo overloads fill the same fields the same way.
 * They always use resource type 0 and action type 2, and they take the numeric id as the unique
 * id.
 */
package com.inter.firesdklib.download;

import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.bean.SilentDownInfo;
import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.core.DownloadTaskInfo;
import com.inter.firesdklib.utils.AndroidUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtils {

	/**
	 * 将{@link PackageInfo}数据封装成{@link DownloadTaskInfo}
	 * 
	 * @param data
	 * @return
	 */
	public static DownloadTaskInfo createDownloadtaskInfo(PackageInfo data) {

		DownloadTaskInfo downInfo = new DownloadTaskInfo();
		// The numeric id is stored as a string unique id, which swapDownloadTaskInfo parses back,
		// and the same id also goes to setPublic.
		downInfo.setUniqueId(String.valueOf(data.getId()));
		downInfo.setDownloadUrl(data.getDownloadUrl());
		downInfo.setIconUrl(data.getIconUrl());
		downInfo.setShowName(data.getTitle());
		downInfo.setResType(0);
		downInfo.setActionType(2);
		// Zero or negative version codes are stored as 0, so -3 becomes 0.
		downInfo.setVersionCode(data.getVersionCode() > 0 ? data.getVersionCode() : 0);
		downInfo.setVersionName(data.getVersionName());
		downInfo.setPackageName(data.getPackageName());

		downInfo.setPublic(data.getId());
		return downInfo;
	}
	
	/**
	 * 将{@link DownloadTaskInfo}数据转换成{@link PackageInfo}
	 *
	 * @param data
	 * @return
	 */
	public static PackageInfo swapDownloadTaskInfo(DownloadTaskInfo data) {

		PackageInfo pkg = new PackageInfo();
		// Integer.parseInt throws NumberFormatException when the unique id is not a decimal int,
		// for example when it is a URL.
		pkg.setId(Integer.parseInt(data.getUniqueId()));
		pkg.setDownloadUrl(data.getDownloadUrl());
		pkg.setIconUrl(data.getIconUrl());
		pkg.setTitle(data.getShowName());
		pkg.setVersionCode(data.getVersionCode());
		pkg.setVersionName(data.getVersionName());
		pkg.setPackageName(data.getPackageName());

		return pkg;
	}


	/**
	 * 将{@link SilentDownInfo}数据封装成{@link DownloadTaskInfo}
	 * 
	 * @param silentDownData
	 * @return
	 */
	public static DownloadTaskInfo createDownloadtaskInfo(SilentDownInfo silentDownData) {

		DownloadTaskInfo downInfo = new DownloadTaskInfo();

		downInfo.setUniqueId(String.valueOf(silentDownData.getId()));
		downInfo.setDownloadUrl(silentDownData.getDownloadUrl());
		downInfo.setIconUrl(silentDownData.getIconUrl());
		downInfo.setShowName(silentDownData.getTitle());
		downInfo.setResType(0);
		downInfo.setActionType(2);
		downInfo.setVersionCode(silentDownData.getVersionCode() > 0 ? silentDownData.getVersionCode() : 0);
		downInfo.setVersionName(silentDownData.getVersionName());
		downInfo.setPackageName(silentDownData.getPackageName());

		downInfo.setPublic(silentDownData.getId());
		return downInfo;
	}

	/**
	 * 创建http连接
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static HttpURLConnection createHttpURLConnection(URL url) throws IOException {
		// Returns null when the SDK has no application context, so callers must check the result
		// before using it.
		if (SdkConfig.mAppCtx == null) {
			return null;
		}

		// openConnection only creates the connection object; the network is reached when the
		// caller connects or first reads.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// The User-Agent carries the host app's version code and version name, read through the
		// application context.
		conn.addRequestProperty("User-Agent", "ANDROID/9AppsClient" + "/"
				+ AndroidUtils.getVersionCode(SdkConfig.mAppCtx) + "/"
				+ AndroidUtils.getVersionName(SdkConfig.mAppCtx) + "/adsdk");
		conn.addRequestProperty("Accept", "text/xml,text/javascript,text/html,*/*");
		// Timeouts come from DownloadSettings: 40 s for reads and 30 s to connect.
		conn.setReadTimeout(DownloadSettings.READ_TIME_OUT);
		conn.setConnectTimeout(DownloadSettings.CONNECT_TIME_OUT);
		conn.setInstanceFollowRedirects(true);
		conn.setDoInput(true);

		conn.setRequestProperty("Connection", "Keep-Alive");
		return conn;

	}

}
