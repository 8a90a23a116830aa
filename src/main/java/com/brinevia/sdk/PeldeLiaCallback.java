/*
 * Implements the SDK interface by joining the PeldeLiaSDK client, a backend reached through
 * NetTool, and analytics libraries. init stores the context and init parameters that the later
 * calls read. For login, a listener is registered with PeldeLiaSDK, the SDK's login result is sent
 * to the backend, and paresJson turns the reply into a Token kept in shared preferences. For
 * payment, pay uses that saved token to ask recharge for an order, paresJson passes the order
 * number to StartgooglePay to open the SDK purchase, and the purchase result returns through the
 * same listener. Lifecycle hooks forward pause, resume and destroy to the SDK.
 */
package com.brinevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.peldelia.gamelunesdk.PeldeLiaCallbackListener;
import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.brinevia.channelstatistics.ChannelStatistics;
import com.brinevia.channelstatistics.ChannelStatistics.DeviceUuidFactory;
import com.peldelia.gamelunesdk.pojo.InitParam;
import com.brinevia.sdk.pojo.PayParams;
import com.brinevia.sdk.pojo.Token;
import com.brinevia.util.json.JsonUtil;
import com.brinevia.util.other.SharedPrefUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.wappier.com.Wappier;

public abstract class PeldeLiaCallback implements ImpSdkCallback {

    /**
     * The callbacks start null and are filled by the setters or by login and logout arguments.
     * Most call sites invoke them with no null check, so they must be set before their flow runs.
     */
    protected Context mContext = null;
    protected SDKCallbackListener.ImpLoginCallback mLoginCallback = null;
    protected SDKCallbackListener.ImpPayCallback mPayCallback = null;
    protected SDKCallbackListener.ImpLogoutCallback mLogoutCallback = null;
    protected SDKCallbackListener.ImpUserCenterCallback mUserCenterCallback = null;
    protected SDKCallbackListener.ImpInitCallback mInitCallback = null;

    /**
     * Holds the token expiry from the last login reply; "0" until a login succeeds.
     */
    protected String TOKEN_TIME = "0";
    protected PayParams mPayParams = null;
    protected InitParam mInitParam = null;


    private RoleInfo roleInfo = null;

    /**
     * Must run before login, pay and createRole, because they read mInitParam and mContext. It
     * sets up NetTool and channel statistics from the init parameters and reports a launch.
     */
    @Override
    public PeldeLiaCallback init(Context context, InitParam mInitParam) {
        this.mInitParam = mInitParam;
        this.mContext = context;
        // 初始化网络工具类
        NetTool.getInstance().init(context, this.mInitParam);
        // 初始化渠道统计
        ChannelStatistics.getInstance().init(context, this.mInitParam.getDwSecret(),
                this.mInitParam.getDwProject(), this.mInitParam.getDwSource(), this.mInitParam.getDwChannelId());
        ChannelStatistics.getInstance().launch();

        // 初始化日志工具
        Util.setlog(true);
        // uuid stays empty if encoding throws. The init callback only fires if setInitCallback ran
        // before init; otherwise just a log line is written.
        String uuid = "";
        try {
            uuid = NetTool.passportEncodeUtf8(new DeviceUuidFactory(context).getDeviceUuid().toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 初始化成功回调

        if (mInitCallback != null)
            mInitCallback.onFinished(mInitParam.getDwSource(), mInitParam.getDwChannelId(), "android", uuid);
        else
            Util.log("初始化回调未设置！");
        Util.setlog(true);

        NetTool.getInstance().IstestUrlpath(false);
             return this;
    }

     /**
      * Hands activity results to the SDK; the returned flag changes nothing here.
      */
     public void onActivityResultGoogle(int requestCode, int resultCode, final Intent data) {
         if (!PeldeLiaSDK.getInstance().handleActivityResult(requestCode, resultCode, data)) {
         }
     }


    /**
     * login casts mContext to Activity, so the stored context must be an Activity at that point.
     * Login, logout and payment results all come back through this one listener.
     */
    @Override
    public void login(SDKCallbackListener.ImpLoginCallback loginCallback) {
        mLoginCallback = loginCallback;
        Util.log("调用登录方法：");
        PeldeLiaSDK.getInstance().GLInit((Activity) mContext, new PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener() {
            @Override
                    public void callback(int action, String msg) {
                        // Action 1 carries JSON with openId, token and userName. These are encoded
                        // and sent to the backend with the base params under the PbChannel
                        // channel.
                        if (action == 1) {
                            try {
                                JSONObject result = new JSONObject(msg);
                                String openid = result.getString("openId");
                                String token = result.getString("token");
                                String username = result.getString("userName");
                                Log.e("openid", openid);
                                Log.e("username", username);

                        // 登录
                        Map<String, String> params = NetTool.getInstance().productParams();
                                // If an encoding fails, that field and the ones after it are left
                                // out, but the request is still sent.
                                try {
                                    params.put("openid", NetTool.passportEncodeUtf8(openid));
                                    params.put("token", NetTool.passportEncodeUtf8(token));
                                    params.put("username", NetTool.passportEncodeUtf8(username));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // The reply goes to paresJson with hasToken true, which saves the
                                // token and reports success to mLoginCallback.
                                NetTool.getInstance().bridging(mInitParam.getPbChannel(), params, new NetTool.Callback() {
                                    @Override
                                    public void doBack(String string) {
                            paresJson(string, true);
                                        Log.e("盛月sdk登录返回的数据", string);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mLoginCallback.onError(e);
                            }
                        } else if (action == 3) {
                            SharedPrefUtil.clearUserToken(mContext);
                            mUserCenterCallback.onLogout();
                            if (mLogoutCallback != null) mLogoutCallback.onLogout();
                        } else if (action == 2) {
                            try {
                                JSONObject result = new JSONObject(msg);
                                // A payment message without paySn reports orderId as success and
                                // skips purchase tracking.
                                if (!result.has("paySn")) {
                                    mPayCallback.onSuccess(result.getString("orderId"));
                                    return;
                                }
                                // A non-numeric price throws NumberFormatException, which the
                                // JSONException catch below does not take.
                                String price = result.getString("price");
                                double dprice = Double.valueOf(price);
                                String currency = result.getString("currency");
                                String productId = result.getString("productId");
                                String paysn = result.getString("paySn");
                                String purchaseToken = result.getString("purchaseToken");
                         Wappier.getInstance().trackPurchase(dprice, currency, paysn, productId, purchaseToken, "PurchaseType.PremiumCurrency");
                                mPayCallback.onSuccess(paysn);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
     });
        // These calls run after GLInit has the listener; they configure the SDK UI and then start
        // login.
        PeldeLiaSDK.getInstance().GLLanguage("ar");
        PeldeLiaSDK.getInstance().GLIsFloatButton(false);
        PeldeLiaSDK.getInstance().GLSetFloatButtonStyle("peldelia_float_black");
        PeldeLiaSDK.getInstance().GLLogin();
        PeldeLiaSDK.getInstance().GoogleInit();
    }

    /**
     * Clears the stored token before notifying both callbacks. Both must be non-null, so
     * setUserCenterCallback must have been called.
     */
    @Override
    public void logout(SDKCallbackListener.ImpLogoutCallback logoutCallback) {
        mLogoutCallback = logoutCallback;
        SharedPrefUtil.clearUserToken(mContext);
        // 注销回调
        mLogoutCallback.onLogout();
        mUserCenterCallback.onLogout();
    }

    public void setUserCenterCallback(SDKCallbackListener.ImpUserCenterCallback mUserCenterCallback) {
        this.mUserCenterCallback = mUserCenterCallback;
    }

    @Override
    public void usercenter() {
        PeldeLiaSDK.getInstance().GLUserCenter();

    }

    @Override
    public void binduser() {
        PeldeLiaSDK.getInstance().GLUserCenter();
    }

    /**
     * Invalid or null params only show a toast. Otherwise the params are kept for StartgooglePay,
     * and the token saved at login supplies the user id and token for the order request.
     */
    @Override
    public void pay(PayParams payParams) {
        if (payParams != null && payParams.paramsCheck()) {
            mPayParams = payParams;
            Token token  =  SharedPrefUtil.getUserToken(mContext);
            NetTool.getInstance().recharge(token.getToken(), mInitParam.getPrChannel(), token.getUserId()
                    , mPayParams.getAmount(), mPayParams.getRealQuantity(), mInitParam.getPrPayKind(), mPayParams.getProductId()
                    , mPayParams.getProductName(), mPayParams.getServerId(), mPayParams.getExtra(), ""/* channelurl*/,
                    mPayParams.getCurrency(), DragonSDK.ISDEBUG ? "1" : "0", mPayParams.getRate(),
                    new NetTool.Callback() {
                        @Override
                        public void doBack(String string) {
                            paresJson(string, false);
                        }
                    });
        } else {
            NetTool.getInstance().showToast("支付参数有误!无法支付!");
        }
    }

    public void setPayCallback(SDKCallbackListener.ImpPayCallback mPayCallback) {
        this.mPayCallback = mPayCallback;
    }

    /**
     * Shared by the login reply (hasToken true) and the order reply (false). Code 0 means success;
     * any other code shows the server message. A parse error reaches the login callback only on
     * the login path.
     */
    private void paresJson(String jsonStr, boolean hasToken) {

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                Util.log(jsonObject.getString("data"));
                if (hasToken) { //token
                    JsonUtil jsonUtil = new JsonUtil();
                    Token token = jsonUtil.parserJson(jsonObject.getString("data"), Token.class);
                    ChannelStatistics.getInstance().login(token.getUserId(), "0", "2", "");
                    mLoginCallback.onSuccess(token.getToken(), token.getUserId());
                    TOKEN_TIME = token.getExpiry();
                    Util.log("TOKEN_TIME=:" + TOKEN_TIME);
                    SharedPrefUtil.setUserToken(mContext, token);

                } else {

                    // The order number from the reply links the SDK purchase to the backend order.
                    String orderNo = jsonObject.getJSONObject("data").getString("order_sn");
                    StartgooglePay(orderNo);
                }
            } else {
                NetTool.getInstance().showToast(jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (hasToken) mLoginCallback.onError(e);
        }

    }

    /**
     * Public, starts at 10.0, and is set to the amount of the latest order.
     */
    public double damount = 10.0;

    /**
     * Returns the id unchanged for the seven listed ids. Any other id becomes the pack1 id; for
     * example, "x" maps to pack1. A null id throws on equals.
     */
    private String matchProdectIdToSKU(String productId) {
        String sku;
        if (productId.equals("com.peldelia.dog.android.pack1")) {
            sku = "com.peldelia.dog.android.pack1";
        } else if (productId.equals("com.peldelia.dog.android.pack2")) {
            sku = "com.peldelia.dog.android.pack2";
        } else if (productId.equals("com.peldelia.dog.android.pack3")) {
            sku = "com.peldelia.dog.android.pack3";
        } else if (productId.equals("com.peldelia.dog.android.pack4")) {
            sku = "com.peldelia.dog.android.pack4";
        } else if (productId.equals("com.peldelia.dog.android.pack5")) {
            sku = "com.peldelia.dog.android.pack5";
        } else if (productId.equals("com.peldelia.dog.android.pack6")) {
            sku = "com.peldelia.dog.android.pack6";
        } else if (productId.equals("com.peldelia.dog.android.card")) {
            sku = "com.peldelia.dog.android.card";
        } else {
            sku = "com.peldelia.dog.android.pack1";
        }
        return sku;
    }

    /**
     * Relies on mPayParams being set by pay before the order reply arrives. The extra map carries
     * a fixed CNY currency, the amount and the order number to GLPay.
     */
    private void StartgooglePay(String orderNo) {

        String ProdectId = matchProdectIdToSKU(mPayParams.getProductId());
        Map<String, Object> params = new HashMap<>();
        params.put("itemId", ProdectId);
        Map<String, Object> extra = new HashMap<>();
        extra.put("currency", "CNY");
        extra.put("price", mPayParams.getAmount());
        damount = Double.valueOf(mPayParams.getAmount());
        extra.put("os_plat", "1");
        extra.put("order_sn", orderNo);
        params.put("extra", extra);

        PeldeLiaSDK.getInstance().GLPay(mContext, ProdectId, extra);
        PeldeLiaSDK.getInstance().GLEventMonitorForOpenProductList();
    }

    @Override
    public void setLogoInitLocation(int gravity) {
    }

    @Override
    public void setInitCallback(SDKCallbackListener.ImpInitCallback mInitCallback) {
        this.mInitCallback = mInitCallback;
    }

    @Override
    public void showIconAfterLogined(boolean isShow) {
    }

    /**
     * Uses the stored login token for the user id and reports the new role to AppsFlyer, channel
     * statistics and the SDK.
     */
    @Override
    public void createRole(String serverId, String serverName, String roleId, String roleName, String roleLevel) {
        Token token  =SharedPrefUtil.getUserToken(mContext);
         AppsFlyerLib.sendTrackingWithEvent(mContext, "registration", "");
        ChannelStatistics.getInstance().createRole(token.getUserId(), serverId, roleId, roleName);
        PeldeLiaSDK.getInstance().GLEventMonitorForGuide(roleId, "1", roleName);

    }

    @Override
    public void enterGame(String serverId, String serverName) {
    }

    @Override
    public void gameQuit(Context context, SDKCallbackListener.ImpGameQuitCallback gameQuitCallback) {
        // Reports success with 0 at once; nothing is shown to the player.
        gameQuitCallback.onSuccess(0);

    }

    /**
     * 修改角色等级
     */
    public void levelUp(RoleInfo roleInfo) {
       // Only keeps the role; nothing else happens here.
       this.roleInfo = roleInfo;
    }

    /**
     * Replaces mContext with the given context, then sets the AppsFlyer key from the channel app
     * key, sets CNY as the currency and sends tracking.
     */
    public void initTrueOnCreate(Context applicationContext,InitParam initParam) {
        mContext = applicationContext;
        AppsFlyerLib.setAppsFlyerKey(initParam.getChannelAppKey());
        Log.i("sdk_log", "devke="+initParam.getChannelAppKey());
        AppsFlyerLib.setCurrencyCode("CNY");
        AppsFlyerLib.sendTracking(applicationContext);

    }


    public void initTrueOnNewIntent(Intent intent) {
    }

    public void initTrueOnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void initTrueOnPause(Context context) {
        // Only pause, resume and destroy reach the SDK; the start, stop and restart hooks are
        // empty.
        PeldeLiaSDK.getInstance().onPause();
    }

    public void initTrueOnStart(Context context) {

    }

    public void initTrueOnStop(Context context) {

    }

    public void initTrueOnRestart(Context context) {

    }

    public void initTrueOnResume(Context context) {
        PeldeLiaSDK.getInstance().onResume();
    }

    public void initTrueOnDestroy(Context context) {
        PeldeLiaSDK.getInstance().onDestroy();
    }


}
