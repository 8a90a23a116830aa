/*
 * Static front for the game side: pay forwards PayParams to the DragonSDK singleton, and initPlist
 * hands a product mapping to a ProductIdMap created on first use. Every field here is static, and
 * the plist flag starts false and is only read. The instance from getInstance holds no state.
 */
package com.brinevia.dragonlib.common;

import com.brinevia.sdk.DragonSDK;
import com.brinevia.sdk.pojo.PayParams;

import java.util.HashMap;

/**
 * DragonSDK的包装类
 */
public class DragonSDKWrapper {

    private static boolean SUPPORT_PLIST = false;
    private static ProductIdMap mProductMap = null;
    private static DragonSDKWrapper mSdkWrapper = null;

    private DragonSDKWrapper() {}

    /**
     * Built lazily on the first call, without synchronisation.
     */
    public static DragonSDKWrapper getInstance() {
        if (mSdkWrapper == null) {
            mSdkWrapper = new DragonSDKWrapper();
        }
        return mSdkWrapper;
    }

    public static boolean isSupportPlist() {
        return SUPPORT_PLIST;
    }

    public static void initPlist(HashMap<String, String> productMap){
        getPlist().initProductID(productMap);
    }

    public  static void pay(PayParams params){
        setChannelWareID(params.getProductId());
        DragonSDK.getInstance().pay(params);
    }



    /**
     * 获取p_list
     * 
     * @return
     */
    private static ProductIdMap getPlist() {
        // Created on first use, so initPlist needs no setup before it.
        if (mProductMap == null) {
            mProductMap = new ProductIdMap();
        }
        return mProductMap;
    }

    private static void setChannelWareID(String productId) {
        isSupportPlist();
    }
}
