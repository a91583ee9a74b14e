package com.inter.firesdklib.request;

import android.content.Context;

import com.inter.firesdklib.bean.BannerInfo;
import com.inter.firesdklib.bean.BannerListInfo;
import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.common.Constants;
import com.inter.firesdklib.net.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the banner list: the app list (group 1) and the popup (group 2).
 */
public class BannerListRequest extends Request<BannerListInfo> {

    public static final int PAGE_COUNT = 20;

    private BannerListRequest(String url, ResponseCallbackListener<BannerListInfo> listener) {
        super(HttpRequest.METHOD_GET, url, listener);
    }

    public static BannerListRequest createRequest(Context context, ResponseCallbackListener<BannerListInfo> listener, int offset) {
        BannerListRequest request = new BannerListRequest(Constants.getServiceHost() + Constants.URI_BANNER_LIST, listener);
        // Example: offset 40 gives the query offset=40&count=20.
        request.mParam = "offset=" + offset + "&count=" + PAGE_COUNT;
        return request;
    }

    @Override
    protected BannerListInfo parseResponse(String response) throws Exception {
        JSONObject json = new JSONObject(response);
        BannerListInfo bannerListInfo = new BannerListInfo();
        // A missing gp sets 0.
        bannerListInfo.setGp(json.optInt("gp"));
        List<BannerInfo> bannerInfos = new ArrayList<BannerInfo>();
        // A missing or non-array key gives null, and the loop conditions treat that as empty.
        JSONArray banners = json.optJSONArray("bannersInfos");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            // getJSONObject throws on an element that is not an object. That fails the whole page
            // through Request.onResponse.
            JSONObject banner = banners.getJSONObject(i);
            BannerInfo bannerInfo = new BannerInfo();
            bannerInfo.setBannerGroupId(banner.optInt("bannerGroupId"));
            bannerInfo.setPublishTime(banner.optString("publishTime"));
            List<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
            JSONArray packages = banner.optJSONArray("packages");
            for (int j = 0; packages != null && j < packages.length(); j++) {
                JSONObject pkg = packages.getJSONObject(j);
                PackageInfo packageInfo = new PackageInfo();
                // The shared fields are read first, then the fields only a banner entry has.
                packageInfo.setGeneralParams(pkg);
                packageInfo.setJumpUrl(pkg.optString("jumpUrl"));
                packageInfo.setSdkPopupPictureUrl(pkg.optString("sdkPopupPictureUrl"));
                packageInfo.setSdkSummary(pkg.optString("sdkSummary"));
                packageInfos.add(packageInfo);
            }
            // Always a list, empty when the banner has no packages, never null.
            bannerInfo.setPackageInfos(packageInfos);
            bannerInfos.add(bannerInfo);
        }
        bannerListInfo.setBannersInfos(bannerInfos);
        return bannerListInfo;
    }
}
