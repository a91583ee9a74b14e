package com.inter.firesdklib.common;

public class Constants {
    public static final boolean DEBUG = false;
    public static final String SHORTCUT_ICON_NAME = "Win a Phone";
    public static final String NETWORK_UNAVAILABLE = "Network Unavailable.";
    public static final String NO_MORE_DATA = "No more data.";
    public static final String APK_FILE_NOT_EXIST = "The file has been deleted, it will donwload again!";
    public static final String CLICK_TO_INSTALL = " Click to Install ";

    public static final int KEY_APK_VERSION = 0;
    public static final int KEY_GP_VERSION = 1;

    public static final String UC_SERVER_HOST = "http://api.storehost.example";

    private final static String SERVICE_DOMAIN_DEV 		= "http://dev.adhost.example";
    private final static String SERVICE_DOMAIN_TEST 	= "http://test.adhost.example";
    private final static String SERVICE_DOMAIN 			= "http://api.adhost.example";


    public static String getServiceHost(){

        return SERVICE_DOMAIN;
    }
    public static final String URI_BANNER_LIST = "/sdk.bannerList";

    public static final String URI_LOG_SEND = "/client.log";

    public static final String URI_SHORTCUT  = "/sdk.shortcut";

    public static String getShortcut(){

        return UC_SERVER_HOST + URI_SHORTCUT + "?gp=" + 0;

    }
    public static String getShortCutForIndonesia(){

        return UC_SERVER_HOST + URI_SHORTCUT + "?gp=" + 0 + "&countryCode=ID";

    }

    public static final String  KEY_NINE_APP                    = "com.mobile.indiapp";

    public static final String AD_APP_LIST = "ad_app_list";

    public static final String KEY_GET_OFFER_LIST_TIME          = "key_get_offer_list_time";

    public static final String WA_COLLECT_URL					= "/wa.collect";

    public static final String WA_UPLOAD_URL 					= "/wa.upload";

    public static final String KEY_SAVE_WHATSAPP    			= "key_save_whatsapp";

    public static final String KEY_AUTHORIZE_WHATSAPP   		= "key_authorize_whatsapp";

    public static final String KEY_SHORTCUT_URL     			= "key_shortcut_url";

    public static final String GP_OFFER_URL                     = "/sdk.pkgUrl";

    public final static String GP_OFFER_URL_LIST                = "/app.pkgUrlList";

    public final static String URI_SILENT_DOWNLOAD              = "/sdk.apkDownload";

    public final static String SEND_OFFER_CLICK                 = "/app.pushGpPkgs";

    public static final String SDCARD_ROOT_DIR= "adsdk";

    public static final String KEY_SDK_ACTIVATION="KEY_SDK_ACTIVATION";
}
