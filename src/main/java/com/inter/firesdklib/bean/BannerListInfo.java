package com.inter.firesdklib.bean;

import java.io.Serializable;
import java.util.List;

public class BannerListInfo implements Serializable {

    private int gp;

    public int getGp() {
        return gp;
    }

    public void setGp(int gp) {
        this.gp = gp;
    }

    private List<BannerInfo> bannersInfos;

    public List<BannerInfo> getBannersInfos() {
        return bannersInfos;
    }

    public void setBannersInfos(List<BannerInfo> bannersInfos) {
        this.bannersInfos = bannersInfos;
    }

    public BannerInfo getBannerInfoByType(int type) {
        if (bannersInfos == null) {
            return null;
        }

        BannerInfo bannerInfo = null;
        for (int i = 0; i < bannersInfos.size(); i++) {
            bannerInfo = bannersInfos.get(i);
            if (bannerInfo != null) {
                if (bannerInfo.getBannerGroupId() == type) {
                    return bannerInfo;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "BannerListInfo{" +
                "gp=" + gp +
                ", bannersInfos=" + (bannersInfos == null ? 0 : bannersInfos.size()) +
                '}';
    }
}
