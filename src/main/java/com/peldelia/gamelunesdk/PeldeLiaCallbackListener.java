/*
 * Groups four callback interfaces as nested types with no other members, so callers implement the
 * nested interfaces; PeldeLiaSDKCallbackListener is the type GLInit accepts.
 */
package com.peldelia.gamelunesdk;

public class PeldeLiaCallbackListener {

    //SDK 回调
    public interface PeldeLiaSDKCallbackListener {
        /**
         *
         * @param type 回调类型
         * @param extension 扩展数据
         */
        void callback(int type, String extension);
    }

    public interface GameMoonPayCallbackListener{
        void onSuccess(String orderId, String info);

        void onFailed(String orderId, String reason);

    }

    /**
     * Success reports a token and an app id, while failure gives only a message.
     */
    public interface GameMoonJAuthCallbackListener{
        void onSuccess(String token, String app_id);
        void onFailed(String msg);
    }

    public interface GameMoonLogOutCallbackListener{
        void onLogOutCallback();
    }
}
