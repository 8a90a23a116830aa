/*
 * Loads SDK configuration from the app's init.properties asset, and offers small helpers for
 * logging and resource lookup. loadInitParams copies a fixed set of keys into an InitParam, while
 * getInitPropertiesValueByKey reads a single key. Both methods reopen and parse the file on every
 * call. Logging is gated by a static flag that setlog changes for the whole process.
 */
package com.brinevia.sdk;

import android.content.Context;
import android.util.Log;

import com.peldelia.gamelunesdk.pojo.InitParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Util {

    /**
     * Off by default, so log drops every message until setlog(true) is called.
     */
    private static boolean mCanLog = false;
    private static String TAG = "Passport";

    /**
     * 设置是否打印log 标签
     */
    public static void setlog(boolean canLog) {
        Util.mCanLog = canLog;
    }

    /**
     * Resolves a resource id by name and type, such as "app_name" and "string", in the app's own
     * package; Resources.getIdentifier returns 0 when nothing matches.
     */
    public static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type,
                context.getPackageName());
    }

    public static void log(String msg) {
        if (mCanLog) {
            // Messages go out at error level under the "Passport" tag, whatever their content.
            Log.e(TAG, msg);
        }
    }

    /**
     * 从init.properties加载配置参数
     */
    public static void loadInitParams(Context context, InitParam initParam)
            throws IOException {
        Properties prop = new Properties();
        // AssetManager.open throws IOException if the asset is missing, and that exception
        // propagates to the caller.
        InputStream is = context.getAssets().open("init.properties");
        prop.load(is);
        is.close();
        // A file with no entries is treated as a load failure, just like a missing one.
        if (prop.isEmpty()) {
            throw new IOException();
        }
        if (initParam == null) {
            initParam = new InitParam();
        }
        String temp;
        // Each key is copied only when it is present, so an absent key leaves whatever the field
        // already held. Keys are case-sensitive: the pay key is read from "paykey", not "payKey".
        if ((temp = prop.getProperty("appId"))!=null) {
            initParam.setAppId(temp);
        }
        if ((temp = prop.getProperty("passportKey"))!=null) {
            initParam.setPassportKey(temp);
        }
        if ((temp = prop.getProperty("passportSecret"))!=null) {
            initParam.setPassportSecret(temp);
        }
        if ((temp = prop.getProperty("paykey"))!=null) {
            initParam.setPayKey(temp);
        }
        if ((temp = prop.getProperty("paySecret"))!=null) {
            initParam.setPaySecret(temp);
        }
        if ((temp = prop.getProperty("channelAppId"))!=null) {
            initParam.setChannelAppId(temp);
        }
        if ((temp = prop.getProperty("channelAppKey"))!=null) {
            initParam.setChannelAppKey(temp);
        }
        if ((temp = prop.getProperty("channelPayId"))!=null) {
            initParam.setChannelPayId(temp);
        }
        if ((temp = prop.getProperty("channelPayKey"))!=null) {
            initParam.setChannelPayKey(temp);
        }
        if ((temp = prop.getProperty("channelServerId"))!=null) {
            initParam.setChannelServerId(temp);
        }
        if ((temp = prop.getProperty("channelGameId"))!=null) {
            initParam.setChannelGameId(temp);
        }
        if ((temp = prop.getProperty("channelUserId"))!=null) {
            initParam.setChannelUserId(temp);
        }
        if ((temp = prop.getProperty("channelMerchantId"))!=null) {
            initParam.setChannelMerchantId(temp);
        }
        if ((temp = prop.getProperty("channelRsaPrivate"))!=null) {
            initParam.setChannelRsaPrivate(temp);
        }
        if ((temp = prop.getProperty("channelRsaPublic"))!=null) {
            initParam.setChannelRsaPublic(temp);
        }
        if ((temp = prop.getProperty("dwSecret"))!=null) {
            initParam.setDwSecret(temp);
        }
        if ((temp = prop.getProperty("dwProject"))!=null) {
            initParam.setDwProject(temp);
        }
        if ((temp = prop.getProperty("dwSource"))!=null) {
            initParam.setDwSource(temp);
        }
        if ((temp = prop.getProperty("dwChannelId"))!=null) {
            initParam.setDwChannelId(temp);
        }
        if ((temp = prop.getProperty("pbChannel"))!=null) {
            initParam.setPbChannel(temp);
        }
        if ((temp = prop.getProperty("prChannel"))!=null) {
            initParam.setPrChannel(temp);
        }
        if ((temp = prop.getProperty("prPayKind"))!=null) {
            initParam.setPrPayKind(temp);
        }

    }

    // 获取init.properties里的值
    public static String getInitPropertiesValueByKey(Context context,
                                                     String key) throws IOException {
        Properties prop = new Properties();
        String value;
        InputStream is = context.getAssets().open("init.properties");
        prop.load(is);
        // An empty file throws before any key is looked up.
        if (prop.isEmpty()) {
            throw new IOException();
        }
        value = prop.getProperty(key);
        is.close();
        // A missing key yields "" rather than null, so callers cannot tell an absent key from one
        // set to an empty value.
        if (value == null) {
            value = "";
        }
        return value;
    }
}
