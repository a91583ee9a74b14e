package com.inter.firesdklib.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One banner group and its apps, as BannerListRequest fills it from the banner list JSON.
 */
public class BannerInfo implements Serializable {

    /**
     * Changing this value stops instances serialized under the old value from being read back.
     */
    private static final long serialVersionUID = 10003L;

    // 1: app list, 2: popup ad
    private int bannerGroupId;

    private String publishTime;

    private List<PackageInfo> packageInfos;

    public int getBannerGroupId() {
        return bannerGroupId;
    }

    public void setBannerGroupId(int bannerGroupId) {
        this.bannerGroupId = bannerGroupId;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public List<PackageInfo> getPackageInfos() {
        return packageInfos;
    }

    public void setPackageInfos(List<PackageInfo> packageInfos) {
        this.packageInfos = packageInfos;
    }
}
