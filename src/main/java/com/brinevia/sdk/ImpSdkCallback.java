package com.brinevia.sdk;

import android.content.Context;

import com.peldelia.gamelunesdk.pojo.InitParam;
import com.brinevia.sdk.pojo.PayParams;

/**
 * Contract between the game and a channel SDK. init comes first. Results of init, login, logout
 * and pay are reported through the callbacks registered beforehand.
 */
public interface ImpSdkCallback {
    // SDK初始化方法
    ImpSdkCallback init(Context context, InitParam initParam);

    // 初始化充值，用户等回调
    void setInitCallback(SDKCallbackListener.ImpInitCallback initCallback);

    // 登录方法，用户信息回调
    void login(SDKCallbackListener.ImpLoginCallback loginCallback);

    // 注销方法，注销回调
    void logout(SDKCallbackListener.ImpLogoutCallback logoutCallback);

    // 进入游戏游戏服务器信息上传
    void enterGame(String serverId, String serverName);

    // 暂停界面按钮，关闭回调
    void gameQuit(Context context, SDKCallbackListener.ImpGameQuitCallback gameQuitCallback);

    /**
     * 角色信息
     *
     * @param serverId    区id
     * @param serverName  区服名
     * @param roleId      角色id
     * @param roleName    角色名
     * @param roleLevel   角色等级
     */
    void createRole(String serverId, String serverName, String roleId, String roleName, String roleLevel);

    void usercenter();

    void binduser();

    void showIconAfterLogined(boolean show);

    void setLogoInitLocation(int gravity);

    /**
     * The outcome arrives through the pay callback, not a return value.
     */
    void pay(PayParams payParams);
}
