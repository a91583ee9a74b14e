/*
 * Looks up the SDK's Android resources by name and builds a fixed list of package entries from an
 * embedded JSON text. The resource helpers all resolve a name to an id through getIdentifier,
 * using SdkConfig.mAppCtx and its package name. That context must be set before any call gives a
 * result; until then they return null or 0. Lookup failures are logged and turned into null or 0
 * rather than thrown. getPrefabricatedAppsList does not use the context and parses the JSON afresh
 * on each call.
 */
package com.inter.firesdklib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.common.SdkConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsUtil {

	/**
	 * Resource type names passed as the type argument of getIdentifier; getBitmap and getDrawable
	 * always use drawable, while getId takes whichever type its caller passes.
	 */
	public static final String id = "id";
	public static final String layout = "layout";
	public static final String drawable = "drawable";

	public static final String TAG = "AssetsUtil";

	/**
	 * Drawable resource names; passed to getBitmap, getDrawable or getId with the drawable type, a
	 * name the host package lacks yields null or 0.
	 */
	public static final String com_iinmobi_adsdk_close = "com_iinmobi_adsdk_close";
	public static final String bg_yellow_solid_circle = "com_iinmobi_adsdk_bg_yellow_solid_circle";

	public static final String ic_loading = "com_iinmobi_adsdk_ic_loading";
	public static final String ic_back = "com_iinmobi_adsdk_ic_back";
	public static final String ic_top_title = "com_iinmobi_adsdk_ic_top_title";

	public static final String bg_white_solid_circle = "com_iinmobi_adsdk_bg_white_solid_circle";
	public static final String ic_red_ring = "com_iinmobi_adsdk_ic_red_ring";
	public static final String bg_yellow_circle = "com_iinmobi_adsdk_bg_yellow_solid_circle";

	public static final String ic_small_star = "com_iinmobi_adsdk_ic_small_star";
	public static final String ic_small_diamond = "com_iinmobi_adsdk_ic_small_diamond";
	public static final String ic_star_empty = "com_iinmobi_adsdk_ic_star_empty";
	public static final String ic_star_full = "com_iinmobi_adsdk_ic_star_full";
	public static final String ic_star_half = "com_iinmobi_adsdk_ic_star_half";
	public static final String ic_diamond = "com_iinmobi_adsdk_ic_diamond";
	public static final String ic_big_star = "com_iinmobi_adsdk_ic_big_star";
	public static final String ic_hot = "com_iinmobi_adsdk_ic_hot";

	public static final String ic_down_install = "com_iinmobi_adsdk_ic_down_install";
	public static final String ic_down_open = "com_iinmobi_adsdk_ic_down_open";
	public static final String ic_down_start = "com_iinmobi_adsdk_ic_down_start";
	public static final String ic_down_contine = "com_iinmobi_adsdk_ic_down_contine";
	public static final String ic_down_stop = "com_iinmobi_adsdk_ic_down_stop";

	public static final String ic_default_icon = "com_iinmobi_adsdk_ic_default_icon";
	public static final String ic_ontv_shortcut = "com_iinmobi_adsdk_ic_ontv_shortcut";

	/**
	 * Layout and view id names for getId with the layout and id types; if the host package lacks
	 * one, getId returns 0, which is not a valid resource id.
	 */
	public static final String layout_dowmload_notification = "com_innmobi_adsdk_dowmload_notification";
	public static final String id_dowmload_percent = "com_innmobi_adsdk_dowmload_percent";
	public static final String id_dowmload_notification_logo = "com_innmobi_adsdk_dowmload_notification_logo";
	public static final String id_dowmload_notification_name = "com_innmobi_adsdk_dowmload_notification_name";
	public static final String id_dowmload_notification_click = "com_innmobi_adsdk_dowmload_notification_click";
	/**
	 * 预装的app的json
	 */
	private static String prefabricatedJson = "{\"packages\":[{\"id\":7765,\"packageName\":\"com.eterno\",\"packageType\":2,\"title\":\"NewsHunt : India News | eBooks\",\"iconUrl\":\"com_iinmobi_adsdk_app_default_icon_news_hunt\",\"size\":5767168,\"categoryId\":0,\"categoryName\":\"\",\"publishTime\":\"2013-02-04 11:02:46\",\"versionCode\":74,\"versionName\":\"3.5.0\",\"downloadUrl\":\"http://downloads.example/downStat/group1/M01/08/46/oYYBAFQ3h7qAJRBoAFfSpzwetR4445.apk?pid=7765&m=8rzeWcOD_z4kzRkhnMj8jg&t=1426896000\",\"downloadCount\":100,\"sign\":\"bd3df198d50f0dafa3c5804d342d3698\",\"rateScore\":8,\"rateNum\":10,\"tagId\":0,\"tagName\":\"\",\"gpUrl\":\"\"},{\"id\":126671,\"packageName\":\"com.coconuttec.teenpatti\",\"packageType\":2,\"title\":\"Teen Patti - Lucky Club\",\"iconUrl\":\"com_iinmobi_adsdk_app_default_icon_teen_patti\",\"size\":5557452,\"categoryId\":132,\"categoryName\":\"\",\"publishTime\":\"2013-02-04 11:02:46\",\"versionCode\":7,\"versionName\":\"3.5.0\",\"downloadUrl\":\"http://downloads.example/downStat/group1/M00/05/94/poYBAFTcBXuAOtfkAFVuGi9VY-U782.apk?pid=126671&m=hQDCfJ-Ml-9lKasFrqyq7A&t=1426896000\",\"downloadCount\":100,\"sign\":\"bd3df198d50f0dafa3c5804d342d3698\",\"rateScore\":8,\"rateNum\":10,\"tagId\":0,\"tagName\":\"\",\"gpUrl\":\"\"},{\"id\":119390,\"packageName\":\"com.Write.Pictures.App\",\"packageType\":1,\"title\":\"Write on Pictures App\",\"iconUrl\":\"com_iinmobi_adsdk_app_default_icon_write\",\"size\":3774873,\"categoryId\":132,\"categoryName\":\"\",\"publishTime\":\"2013-02-04 11:02:46\",\"versionCode\":10000,\"versionName\":\"10000.10\",\"downloadUrl\":\"http://downloads.example/downStat/group1/M01/01/56/pIYBAFRh5AuAaeSaADpKTox0WsA277.apk?pid=119390&m=FImGzHjFXepsaWchhgupfA&t=1426896000\",\"downloadCount\":100,\"sign\":\"bd3df198d50f0dafa3c5804d342d3698\",\"rateScore\":9,\"rateNum\":10,\"tagId\":1,\"tagName\":\"\",\"gpUrl\":\"\"},{\"id\":121698,\"packageName\":\"com.ninegame.booster\",\"packageType\":2,\"title\":\"9Game - Powerful Game Booster\",\"iconUrl\":\"com_iinmobi_adsdk_app_default_icon_nine_games\",\"size\":1992294,\"categoryId\":132,\"categoryName\":\"\",\"publishTime\":\"2013-02-04 11:02:46\",\"versionCode\":1067,\"versionName\":\"2.8.1\",\"downloadUrl\":\"http://203.0.113.10:7080/group1/M01/0D/91/pYYBAFUTa32ATeQUAB8k-PyOF2I182.apk?m=2dz0yTauxUCTW8_-0dzXoA&t=1428451200\",\"downloadCount\":100,\"sign\":\"bd3df198d50f0dafa3c5804d342d3698\",\"rateScore\":8,\"rateNum\":10,\"tagId\":1,\"tagName\":\"\",\"gpUrl\":\"\"},{\"id\":211,\"packageName\":\"com.SuperPower.SexyGoWallpaper56\",\"packageType\":1,\"title\":\"Sexy photo(Limit)\",\"iconUrl\":\"com_iinmobi_adsdk_app_default_icon_sexy\",\"size\":3984588,\"categoryId\":132,\"categoryName\":\"\",\"publishTime\":\"2013-02-04 11:02:46\",\"versionCode\":10005,\"versionName\":\"1.2\",\"downloadUrl\":\"http://downloads.example/downStat/group1/M00/00/50/ooYBAFQSYD-Aa50dAD0Dcswq2cU397.apk?pid=8268&m=PUa7ByeCuKDc9xleYijmdg&t=1426896000\",\"downloadCount\":100,\"sign\":\"bd3df198d50f0dafa3c5804d342d3698\",\"rateScore\":8,\"rateNum\":10,\"tagId\":0,\"tagName\":\"\",\"gpUrl\":\"\"}]}";

	/**
	 * 从drawable资源里面获取图片
	 */
	public static Bitmap getBitmap(String fileName) {
		// Without the application context there are no resources to search, so null is returned
		// instead of throwing.
		if(SdkConfig.mAppCtx == null) {
			return null;
		}
		try {
			// getIdentifier returns 0 for an unknown name rather than throwing, and no bitmap can
			// be decoded from id 0, so an unknown name ends in a null result, either from decoding
			// or from the catch.
			int id = SdkConfig.mAppCtx.getResources().getIdentifier(fileName, drawable, SdkConfig.mAppCtx.getPackageName());
			return BitmapFactory.decodeResource(SdkConfig.mAppCtx.getResources(), id);
		} catch (Exception e) {
			LogUtils.i(TAG, "getBitmap->"+fileName+" 无法找到资源，"+e.getMessage());
			return null;
		}
	}

	/**
	 * Same lookup as getBitmap but returns the Drawable that Resources builds for the id, so XML
	 * drawables such as shapes also resolve; an unknown name gives id 0, for which getDrawable
	 * throws Resources.NotFoundException, caught here and returned as null.
	 */
	public static Drawable getDrawable(String fileName) {
		if(SdkConfig.mAppCtx == null) {
			return null;
		}
		try {
			int id = SdkConfig.mAppCtx.getResources().getIdentifier(fileName, drawable, SdkConfig.mAppCtx.getPackageName());
			return SdkConfig.mAppCtx.getResources().getDrawable(id);
		} catch (Exception e) {
			LogUtils.i(TAG, "getBitmap->"+fileName+" 无法找到资源，"+e.getMessage());
			return null;
		}
	}

	/**
	 * Resolves a resource name of any given type in the host package; the result is 0 both when
	 * the context is missing and when no such resource exists, so callers must treat 0 as not
	 * found.
	 */
	public static int getId(String fileName, String type) {
		if(SdkConfig.mAppCtx == null) {
			return 0;
		}
		try {
			return SdkConfig.mAppCtx.getResources().getIdentifier(fileName, type, SdkConfig.mAppCtx.getPackageName());
		} catch (Exception e) {
			LogUtils.i(TAG, "id->"+fileName+" 无法找到资源，"+e.getMessage());
			return 0;
		}
	}

	/**
	 * Builds a new list on each call from prefabricatedJson, one PackageInfo per element of its
	 * packages array, in array order, each filled by setGeneralParams from that element.
	 */
	public static List<PackageInfo> getPrefabricatedAppsList() {
		List<PackageInfo> pacageList = null;
		// Failure cases: if the JSON text fails to parse, null is returned; if the packages array
		// is absent, length() throws after the list is created, so an empty list is returned; an
		// exception inside the loop keeps the entries added so far.
		try {
			JSONObject jsonObj = new JSONObject(prefabricatedJson);
			JSONArray packages = jsonObj.optJSONArray("packages");
			JSONObject packageInfo;
			pacageList = new ArrayList<PackageInfo>();
			for(int i = 0; i < packages.length(); i++) {
				packageInfo = packages.optJSONObject(i);
				PackageInfo pi = new PackageInfo();
				pi.setGeneralParams(packageInfo);
				pacageList.add(pi);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		return pacageList;
	}
}
