/*
 * Collects the callback interfaces through which the SDK reports results back to the game: login,
 * asynchronous initialisation, payment, logout, user centre and game quit. The game implements
 * each nested interface and registers it with the SDK. The holder class has no state or behaviour
 * of its own.
 */
package com.brinevia.sdk;

public class SDKCallbackListener {

    /**
     * 玩家登录回调接口
     */
    public interface ImpLoginCallback {
        void onSuccess(String token, String userId);
        void onFailure(String code);
        void onError(Throwable ex);
    }

    /**
     * 初始化异步接口回调的接口
     */
    public interface ImpInitCallback {
        void onFinished(String channel, String subChannel, String plat,
                        String deviceid);// 参数channel渠道，subChannel子渠道，plat设备平台，deviceid设备唯一号
    }

    /**
     * 支付回调接口
     */
    public interface ImpPayCallback {
        void onSuccess(String orderId);
        /**
         * Failure carries the order id next to the code, so the game can match it to the purchase
         * it started.
         */
        void onFailure(String code, String orderId);
    }

    /**
     * 用户注销回调接口
     */
    public interface ImpLogoutCallback {
        void onLogout();
        void onError(Throwable ex);
    }
    /**
     * 个人中心回调接口
     */
    public interface ImpUserCenterCallback {
        void onLogout();
        void onFailed();
        void onBindUser();
    }
    /**
     * 退出游戏回调接口
     */
    public interface ImpGameQuitCallback {
        void onCancel();
        void onSuccess(int code);
    }

}
