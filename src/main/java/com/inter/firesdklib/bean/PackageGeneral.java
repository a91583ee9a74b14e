package com.inter.firesdklib.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The fields an app entry shares, whether preset, served in a banner or downloaded.
 */
public class PackageGeneral implements Serializable {

    /**
     * Changing this value stops entries serialized under the old value from being read back.
     */
    private static final long serialVersionUID = 10001L;

    private int id;

    /**
     * Protected, so subclasses can set it without going through the setter.
     */
    protected String packageName;

    private String title;

    private String iconUrl;

    private String downloadUrl;

    private int versionCode;

    private String versionName;

    private int size;

    private int rateScore;

    private int tagId;

    private String gpUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getSize() {
        return size;
    }

    public int getRateScore() {
        return rateScore;
    }

    public int getTagId() {
        return tagId;
    }

    public String getGpUrl() {
        return gpUrl;
    }

    /**
     * Reads the keys of the package JSON; a missing key leaves the default.
     */
    public void setGeneralParams(JSONObject json) {
        // Every field is overwritten. A missing or unconvertible key sets 0 for numbers and an
        // empty string for text, not the earlier value.
        id = json.optInt("id");
        packageName = json.optString("packageName");
        title = json.optString("title");
        iconUrl = json.optString("iconUrl");
        downloadUrl = json.optString("downloadUrl");
        versionCode = json.optInt("versionCode");
        versionName = json.optString("versionName");
        // size, rateScore, tagId and gpUrl have no setters, so this method is the only place they
        // are written.
        size = json.optInt("size");
        rateScore = json.optInt("rateScore");
        tagId = json.optInt("tagId");
        gpUrl = json.optString("gpUrl");
    }
}
