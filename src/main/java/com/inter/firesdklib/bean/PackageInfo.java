package com.inter.firesdklib.bean;

public class PackageInfo extends PackageGeneral {

    private static final long serialVersionUID = 10000L;

    private String jumpUrl;

    private String sdkPopupPictureUrl;

    private String sdkSummary;

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getSdkPopupPictureUrl() {
        return sdkPopupPictureUrl;
    }

    public void setSdkPopupPictureUrl(String sdkPopupPictureUrl) {
        this.sdkPopupPictureUrl = sdkPopupPictureUrl;
    }

    public String getSdkSummary() {
        return sdkSummary;
    }

    public void setSdkSummary(String sdkSummary) {
        this.sdkSummary = sdkSummary;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PackageGeneral that = (PackageGeneral) o;

        return packageName.equals(that.packageName);

    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
