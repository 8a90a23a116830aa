/*
 * Holds the SDK's per-game state and drives its flows. GLInit records the host Activity and the
 * game's callback, loads the init parameters into the shared GLApplication, applies a saved
 * language and starts a Wappier session when that is enabled. The login and user-center calls open
 * SDK screens, while startGame and GLLogout close those screens, start or stop the floating-button
 * service and report to the game's callback. GLPay asks the server which pay type applies, then
 * either opens the pay page or creates an order and hands it to PlayBilling, whose result returns
 * through handleActivityResult to complete the order. GLInit must run before the other calls, and
 * GoogleInit must run before a Google payment.
 */
package com.peldelia.gamelunesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.PlayBilling;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.service.FloatViewService;
import com.peldelia.gamelunesdk.ui.LoginActivity;
import com.peldelia.gamelunesdk.ui.PaidActivity;
import com.peldelia.gamelunesdk.ui.center.UserCenterActivity;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.JSONUtils;
import com.peldelia.gamelunesdk.util.MLog;
import com.peldelia.gamelunesdk.util.PeldeliaManager;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.wappier.com.Wappier;

/**
 * SDK功能实现：初始化、登录、用户中心、支付、悬浮框、事件上报
 */
public class PeldeLiaSDKDo {

    /** 谷歌支付的 requestCode */
    public static final int GOOGLE_PAY_REQUEST = 10001;

    protected static boolean isDebug = false;
    protected boolean isDebugLog = false;
    /**
     * Set only by GLInit; startGame, GLLogout and the payment completion call it without a null
     * check, so GLInit must come first.
     */
    protected PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener callbackListener;

    /**
     * Null until GLInit. GLUserCenter and the float-button methods check it, but GLLogin and
     * GLLanguage use it directly. handleActivityResult also uses it as the Context for its toasts
     * and for completePayment.
     */
    private Activity activity;
    /**
     * False by default, so createFloatButton starts nothing until the game turns it on.
     */
    private boolean isFloat;
    /**
     * Resource name handed out by getFloatButtonStyle; it is not checked against existing
     * resources.
     */
    private String floatStyle = "peldelia_float_black";
    /**
     * Created by GoogleInit and cleared by onDestroy, so GoogleInit must run again after a destroy
     * before the next Google payment.
     */
    private PlayBilling billing;
    /**
     * Kept between GLPay and handleActivityResult because the Play store result carries no SDK
     * order id. It is a single field, so only the most recent order is remembered.
     */
    private String payOrderId;

    public static boolean isDebug() {
        return isDebug;
    }

    public void GLInit(Activity activity, PeldeLiaCallbackListener.PeldeLiaSDKCallbackListener listener) {
        this.activity = activity;
        this.callbackListener = listener;
        GLInitParam initParam = new GLInitParam();
        // A failed properties load is only logged; the default-filled initParam is still stored
        // below.
        try {
            Util.loadInitParams(activity, initParam);
        } catch (Exception e) {
            MLog.e(Constants.TAG, "load gameluneinit.properties failed", e);
        }
        // Stored before the language step so GLLanguage and the rest of the SDK read and change
        // this same instance.
        GLApplication.getInstance().setInitParam(initParam);
        // A language saved earlier overrides the one from the init parameters.
        String lan = Util.getPara(activity, Constants.SP_LAN);
        if (!TextUtils.isEmpty(lan)) {
            initParam.setLan(lan);
            Util.setLanguage(activity, lan);
        }
        // Only the value 1 starts a session; any other value skips Wappier here, although the
        // eventMonitor methods still call it.
        if (initParam.getWappierState() == 1) {
            Wappier.getInstance().startSession(activity.getApplicationContext());
        }
        // Both requests are sent on every init, whether or not the properties loaded.
        Request.getInstance().getAdConfig(activity);
        Request.getInstance().log(activity);
    }

    public void GLLanguage(String lan) {
        // A null or empty code leaves the current language unchanged.
        if (TextUtils.isEmpty(lan)) {
            return;
        }
        GLApplication.getInstance().getInitParam().setLan(lan);
        Util.setLanguage(activity, lan);
    }

    public void GLLogin() {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public void GLUserCenter() {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, UserCenterActivity.class));
    }

    /**
     * 登录成功：回调游戏，关闭SDK界面，显示悬浮框
     */
    public void startGame(User user) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("openId", user.getOpenId());
        result.put("token", user.getAccessToken());
        result.put("userName", user.getUsername());
        // Screens are closed before the float button appears and before the game is told about the
        // login.
        PeldeliaManager.getPeldeliaManager().finishAllActivity();
        createFloatButton();
        // The game receives a JSON object with openId, token and userName, built from the map
        // above.
        callbackListener.callback(PeldeLiaSDK.LOGIN, JSONUtils.fromObject(result).toString());
    }

    public void GLLogout() {
        // Order: forget the user, stop the float service, close SDK screens, then report LOGOUT
        // with an empty object.
        GLApplication.getInstance().clearUser();
        destoryFloatButton();
        PeldeliaManager.getPeldeliaManager().finishAllActivity();
        callbackListener.callback(PeldeLiaSDK.LOGOUT, "{}");
    }

    public void GLIsFloatButton(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public void GLSetFloatButtonStyle(String style) {
        this.floatStyle = style;
    }

    public String getFloatButtonStyle() {
        return floatStyle;
    }

    public void createFloatButton() {
        // Both the flag and an Activity are needed; with GLInit not yet run this silently does
        // nothing.
        if (isFloat && activity != null) {
            activity.startService(new Intent(activity, FloatViewService.class));
        }
    }

    public void destoryFloatButton() {
        if (activity != null) {
            activity.stopService(new Intent(activity, FloatViewService.class));
        }
    }

    public void GoogleInit() {
        // Uses the Google public key from the init parameters. When billing is not ready the only
        // sign is a toast, and the object is kept anyway.
        billing = new PlayBilling(activity, GLApplication.getInstance().getInitParam().getGooglePublicKey());
        if (!billing.isReady()) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_google_init_error"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 支付：检查支付方式，谷歌支付下单后调起谷歌商店，其它支付打开支付页面
     */
    public void GLPay(final Context context, final String productId, Map<String, Object> extra) {
        // This one map is sent to payCheck, gains payType, and is then sent to pay. The nested
        // extra map turns into a JSON object when JSONUtils converts it.
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("itemId", productId);
        params.put("extra", extra);
        Request.getInstance().payCheck(context, params, new HttpCallbackListener() {
            @Override
            public void onSuccess(String url, String data, String time) {
                try {
                    // A missing payType or non-JSON data ends in payFailed.
                    final String payType = new JSONObject(data).getString("payType");
                    params.put("payType", payType);
                    // Any type other than Google opens PaidActivity with the whole request,
                    // including payType, as JSON under "requestData".
                    if (!Constants.PayType_Google.equals(payType)) {
                        Intent intent = new Intent(context, PaidActivity.class);
                        intent.putExtra("requestData", JSONUtils.fromObject(params).toString());
                        context.startActivity(intent);
                        return;
                    }
                    Request.getInstance().pay(context, params, new HttpCallbackListener() {
                        @Override
                        public void onSuccess(String url, String data, String time) {
                            try {
                                // The order id is saved before the purchase so
                                // handleActivityResult can send it. A Wappier start_pay event is
                                // then recorded, and the Play purchase is launched with
                                // GOOGLE_PAY_REQUEST.
                                payOrderId = new JSONObject(data).getString("orderId");
                                eventMonitorForStartPay(payOrderId, payType);
                                // The cast means the Google branch needs an Activity as its
                                // context.
                                billing.purchase((Activity) context, productId, payOrderId, GOOGLE_PAY_REQUEST);
                            } catch (JSONException e) {
                                payFailed(context);
                            }
                        }

                        @Override
                        public void onFailure(String url, int statusCode, HttpRequest.Error error) {
                            payFailed(context);
                        }
                    });
                } catch (JSONException e) {
                    payFailed(context);
                }
            }

            @Override
            public void onFailure(String url, int statusCode, HttpRequest.Error error) {
                // A failed check uses a different toast text from payFailed.
                Toast.makeText(context, Resource.getString(context, "peldelia_get_pay_fail"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 谷歌商店的支付结果：完成订单后回调游戏
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the host can handle them. True means this
        // result was consumed, whether it succeeded or failed.
        if (requestCode != GOOGLE_PAY_REQUEST) {
            return false;
        }
        // A cancelled result, missing data, or any billing code other than OK counts as failure; a
        // missing code reads as -1.
        if (resultCode != Activity.RESULT_OK || data == null
                || data.getIntExtra(PlayBilling.RESPONSE_CODE, -1) != PlayBilling.BILLING_RESPONSE_RESULT_OK) {
            payFailed(activity);
            return true;
        }
        final String signData = data.getStringExtra(PlayBilling.RESPONSE_INAPP_PURCHASE_DATA);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("orderId", payOrderId);
        params.put("signData", signData);
        params.put("signature", data.getStringExtra(PlayBilling.RESPONSE_INAPP_SIGNATURE));
        // Sends the saved order id with Play's purchase data and signature. The game is called
        // back only after the server accepts them.
        Request.getInstance().completePayment(activity, params, new HttpCallbackListener() {
            @Override
            public void onSuccess(String url, String result, String time) {
                try {
                    // Builds the callback from two sources: price, currency and productId come
                    // from the server's order, while paySn and purchaseToken come from Play's
                    // purchase JSON. A missing key in either means payFailed and no callback.
                    JSONObject order = new JSONObject(result);
                    JSONObject purchase = new JSONObject(signData);
                    JSONObject callback = new JSONObject();
                    callback.put("price", order.getString("amount"));
                    callback.put("currency", order.getString("currency"));
                    callback.put("productId", order.getString("itemId"));
                    callback.put("paySn", purchase.getString("orderId"));
                    callback.put("purchaseToken", purchase.getString("purchaseToken"));
                    callbackListener.callback(PeldeLiaSDK.PAY, callback.toString());
                } catch (JSONException e) {
                    payFailed(activity);
                }
            }

            @Override
            public void onFailure(String url, int statusCode, HttpRequest.Error error) {
                payFailed(activity);
            }
        });
        return true;
    }

    /**
     * Shared toast for every failing step after the pay-type check.
     */
    private void payFailed(Context context) {
        Toast.makeText(context, Resource.getString(context, "peldelia_pay_fail"), Toast.LENGTH_SHORT).show();
    }

    public void eventMonitorForGuide(String roleId, String serverId, String extra) {
        // Fields are joined with colons; server "1", role "r42" and extra "Knight" give
        // "guide:1:r42:Knight".
        Wappier.getInstance().trackAction("guide:" + serverId + ":" + roleId + ":" + extra);
    }

    public void eventMonitorForOpenProductList() {
        Wappier.getInstance().trackAction("open_product_list");
    }

    public void eventMonitorForAccountUpgrade() {
        Wappier.getInstance().trackAction("account_upgrade");
    }

    public void eventMonitorForStartPay(String orderId, String payType) {
        // Records the pay type before the order id, e.g. "start_pay:" + payType + ":" + orderId.
        Wappier.getInstance().trackAction("start_pay:" + payType + ":" + orderId);
    }

    public void eventMonitorForOtherCompletePay(String orderId, String productId, String currency, String price,
            String payType, boolean isSandbox) {
        // The price string is parsed as a double, so a non-numeric price throws
        // NumberFormatException here.
        Wappier.getInstance().trackPurchase(Double.parseDouble(price), currency, orderId, productId, null, payType);
    }

    public void eventMonitorForLevel(String levelAction) {
        Wappier.getInstance().trackAction("level:" + levelAction);
    }

    public void eventMonitorForAchievement() {
        Wappier.getInstance().trackAction("achievement");
    }

    public void onResume() {
        Wappier.getInstance().onResume();
    }

    public void onPause() {
        Wappier.getInstance().onPause();
    }

    public void onDestroy() {
        // Stops the float service and flushes queued Wappier events, then drops billing.
        destoryFloatButton();
        Wappier.getInstance().flush();
        billing = null;
    }
}
