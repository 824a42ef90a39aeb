/*
 * Holds update-server and image-server constants, plus helpers that read a named package's version
 * code and version name from the PackageManager and the app's display name from resources.
 */
package org.telsalio.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import org.telsalio.weilan.R;

public class Config {
	private static final String TAG = "Config";
	
	public static final String UPDATE_SAVENAME = "FameCommunity.apk";
	public static final String UPDATE_APKNAME = "FameCommunity.apk";
	public static final String UPDATE_VERJSON = "update.json";
	public static final String UPDATE_SERVER = "http://www.vendor.example/update_json/commu/";
	public static final String IMAGE_SERVER = "http://www.vendor.example/clean1/provider/";
	public static final String IMAGE = "image.json";
	/**
	 * LOCALURL and login are mutable statics, so any class in the process can read or change them.
	 */
	public static String LOCALURL = "";
	public static int login = 1;

	
    /**
     * 获取当前客户端版本信息
     * 
     * @param context
     * @return
     */
    public static int getVerCode(Context context) {
        // Stays 0 when the named package is not installed, so callers get 0 rather than an
        // exception.
        int verCode = 0;
        try {
            verCode = context.getPackageManager().getPackageInfo(
                    "org.kith.famesmart.ricetraders", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verCode;
    }
	
    /**
     * 获取当前客户端版本信息
     * 
     * @param context
     * @return
     */
    public static String getVerName(Context context) {
        // Left as an empty string when the package lookup fails.
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    "org.kith.famesmart.ricetraders", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verName;
    }
    
    /**
     * 获取应用名称
     * 
     * @param context
     * @return
     */
    public static String getAppName(Context context) {
        String appName = "";
        // Comes from this app's own app_name string resource, not from the package queried above.
        appName = context.getResources()
            .getText(R.string.app_name).toString();
        return appName;
    }
}
