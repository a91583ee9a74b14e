package com.inter.firesdklib.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Config implements Serializable {
    private static final long serialVersionUID = 8913531219028502335L;

    private Map<String, String> gpVersions = new HashMap<String, String>();

    private Map<String, Integer> gpRefferer = new HashMap<String, Integer>();

    private String upgradeType;

    public Map<String, String> getGpVersions() {
        return gpVersions;
    }

    public void setGpVersions(Map<String, String> gpVersions) {
        this.gpVersions = gpVersions;
    }

    public Map<String, Integer> getGpRefferer() {
        return gpRefferer;
    }

    public void setGpRefferer(Map<String, Integer> gpRefferer) {
        this.gpRefferer = gpRefferer;
    }

    public static final String VERSIONCODE_KEY = "versionCode";

    public static final String APP_KEY = "app";

    public static final String GP_REFFERER_ENABLE_KEY = "enable";

    public static final int GP_REFERRER_OPEN = 1;

    public static final int GP_REFERRER_CLOSE = 0;

    public int getGPVersion() {
        if (isEmpty(gpVersions)) {
            return -1;
        }
        return Integer.parseInt(gpVersions.get(VERSIONCODE_KEY));
    }

    public String getGPapp() {
        if (isEmpty(gpVersions)) {
            return "555";
        }
        return gpVersions.get(Config.APP_KEY);
    }

    public int getGpReferreEnable() {
        if (isEmpty(gpRefferer)) {
            return Config.GP_REFERRER_OPEN;
        }
        return gpRefferer.get(Config.GP_REFFERER_ENABLE_KEY);
    }

    public boolean isEmpty(Map map) {
        return (map == null || map.isEmpty());
    }
}
