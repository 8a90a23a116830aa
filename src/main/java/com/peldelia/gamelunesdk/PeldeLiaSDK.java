/*
 * Exposes one shared SDK object whose methods forward to the superclass PeldeLiaSDKDo, which also
 * declares the fields used here. getInstance creates the object on its first call and returns that
 * same object afterwards. Most methods only call the superclass method of the same name. A few
 * forward under a new public name, such as GLEventMonitorForGuide calling eventMonitorForGuide.
 * openDebug and openLog instead set the inherited isDebug and isDebugLog flags. GLInit takes the
 * activity and the listener that callbacks are delivered to.
 */
package com.peldelia.gamelunesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.peldelia.gamelunesdk.util.MLog;

import java.util.Map;

public class PeldeLiaSDK extends PeldeLiaSDKDo {

    //回调类型
    public static final int LOGIN = 1;
    /**
     * The values do not follow declaration order, since PAY is 2 and LOGOUT is 3, so compare
     * against these names, not their positions.
     */
    public static final int LOGOUT = 3;
    public static final int PAY = 2;

    /**
     * Stays null until the first getInstance call, and nothing here resets it, so the same object
     * is kept for as long as the class stays loaded.
     */
    private static PeldeLiaSDK peldeLiaSDK;

    public static PeldeLiaSDK getInstance() {
        if (peldeLiaSDK == null) {
            peldeLiaSDK = new PeldeLiaSDK();
        }

        return peldeLiaSDK;
    }

    //SDK 登录与支付结果回调监听
    public PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener getCallbackListener() {
        // Returns the inherited callbackListener field directly, with no copy and no null check.
        return callbackListener;
    }

    //开启调试模式
    public void openDebug() {
        // Only sets the inherited flag, and no method here turns it back off.
        isDebug = true;
    }

    //开启LOG日志
    public void openLog() {
        isDebugLog = true;
        // Besides setting the inherited flag, this passes the same value to MLog through setLOG.
        MLog.setLOG(isDebugLog);
    }

    //初始化 谷歌商店数据
    @Override
    public void GoogleInit() {
        super.GoogleInit();
    }

    //初始化SDK
    @Override
    public void GLInit(final Activity activity, PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener peldeLiaSDKCallbackListener) {
        super.GLInit(activity, peldeLiaSDKCallbackListener);
    }

    //SDK登录界面显示
    @Override
    public void GLLogin() {
        super.GLLogin();
    }

    //支付
    @Override
    public void GLPay(Context context, String productId, Map<String, Object> extra) {
        super.GLPay(context, productId, extra);
    }

    //SDK语言配置
    @Override
    public void GLLanguage(@NonNull String lan) {
        super.GLLanguage(lan);
    }

    //配置是否显示悬浮框
    @Override
    public void GLIsFloatButton(boolean isFloat) {
        super.GLIsFloatButton(isFloat);
    }

    //配置悬浮框样式
    @Override
    public void GLSetFloatButtonStyle(@NonNull String style) {
        super.GLSetFloatButtonStyle(style);
    }

    //SDK用户中心界面显示
    @Override
    public void GLUserCenter() {
        super.GLUserCenter();
    }

    //SDK注销
    @Override
    public void GLLogout() {
        super.GLLogout();
    }

    //新手引导上报
    public void GLEventMonitorForGuide(String roleId, String serverId, String extra) {
        // Forwards to a superclass method with a different name, so this method is the public
        // entry point for guide events.
        super.eventMonitorForGuide(roleId, serverId, extra);
    }

    //打开商品界面-事件上报
    public void GLEventMonitorForOpenProductList() {
        super.eventMonitorForOpenProductList();
    }

    //账号升级-事件上报
    @Override
    public void eventMonitorForAccountUpgrade() {
        super.eventMonitorForAccountUpgrade();
    }

    //完成支付-事件上报
    @Override
    public void eventMonitorForOtherCompletePay(String orderId, String productId, String currency, String price, String payType, boolean isSandbox) {
        super.eventMonitorForOtherCompletePay(orderId, productId, currency, price, payType, isSandbox);
    }

    //开始支付-事件上报
    @Override
    public void eventMonitorForStartPay(String orderId, String payType) {
        super.eventMonitorForStartPay(orderId, payType);
    }

    //等级-事件上报
    public void GLEventMonitorForLevel(String levelAction) {
        super.eventMonitorForLevel(levelAction);
    }

    //达成成就-事件上报
    public void GLEventMonitorAchievement() {
        super.eventMonitorForAchievement();
    }

    /**
     * This method and the lifecycle methods below pass straight through to the superclass and
     * return its result unchanged.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
