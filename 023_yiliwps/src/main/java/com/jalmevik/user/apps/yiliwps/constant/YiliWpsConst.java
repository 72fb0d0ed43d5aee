/*
 * Central constants for the WPS integration: the app ids, the file group name, the JSON content
 * type, the one-letter WPS file type codes and the comma-separated extension lists for each type.
 * WPSOnlineUtil.getFileType checks a file suffix against the SUPPORTTYPE lists in turn and returns
 * the matching WPS_FILETYPE code.
 */
package com.jalmevik.user.apps.yiliwps.constant;

import com.evvalio.sdk.local.SDK;

/**
 * HOST, AK and SK are read from this app's properties once, when the class is first loaded, so
 * later changes to those properties are not picked up by these fields.
 */
public class YiliWpsConst {
    /**
     * 应用id
     */
    public final static  String APPID = "com.jalmevik.user.apps.yiliwps";

    /**
     * 文件应用id
     */
    public final static String FILE_APPID = "com.evvalio.apps.coe.pal";
    /**
     * 文件组
     */
    public final static String COE_UPFILE = "COE_Upfile";

    /**
     * 文件服务器地址
     */
    public final static String HOST = SDK.getAppAPI().getProperty(APPID, "host_config");

    /**
     * content-type 字段, 不用设置boundary
     */
    public final static String CONTENT_TYPE = "application/json";

    /**
     * 集成秘钥的AK
     */
    public final static String AK = SDK.getAppAPI().getProperty(APPID, "AK");
    /**
     * 集成秘钥的SK
     */
    public final static String SK = SDK.getAppAPI().getProperty(APPID, "SK");

    /**
     * word文件
     */
    public static final String WPS_FILETYPE_W = "w";
    /**
     * 表格文件
     */
    public final static String WPS_FILETYPE_S = "s";
    /**
     * ppt
     */
    public final static String WPS_FILETYPE_P = "p";
    /**
     * pdf
     */
    public final static String WPS_FILETYPE_F = "f";

    /**
     * 支持的word类型
     */
    public final static String SUPPORTTYPE_W = "doc, dot, wps, wpt, docx, dotx, docm, dotm";

    /**
     * 支持的表格类型
     */
    public final static String SUPPORTTYPE_S = "xls, xlt, et, xlsx, xltx, csv, xlsm, xltm";

    /**
     * 支持的ppt类型
     */
    public final static String SUPPORTTYPE_P = "ppt,pptx,pptm,ppsx,ppsm,pps,potx,potm,dpt,dps";

    /**
     * 支持的pdf类型
     */
    public final static String SUPPORTTYPE_F = "pdf";

    public final static String BO_EU_SYSTEM_DEMO_FILE = "BO_EU_SYSTEM_DEMO_FILE";

    public final static String APP_ACT_COE_PAL_UPFILE = "APP_ACT_COE_PAL_UPFILE";
}
