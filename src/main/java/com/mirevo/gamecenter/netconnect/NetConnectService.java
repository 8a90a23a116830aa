/*
 * Builds signed form requests for the game-center server and starts them on background tasks, and
 * also assembles signed payment page addresses. Each request method fills a map with the same
 * common fields (app key, auth type, time, token, platform, device id and channel), adds its own
 * fields, and hands the map as the first of three slots to a task bound to one NetConfig endpoint.
 * The token comes from getAuthToken over the current time and the private key, so initParams must
 * run first; until then the key, private key and channel are empty strings. Account and game-info
 * results reach the caller through the given Handler, while the analytics and online calls pass
 * none.
 */
package com.mirevo.gamecenter.netconnect;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.mirevo.gamecenter.netconnect.task.ChangePwdAsyncTask;
import com.mirevo.gamecenter.netconnect.task.CommonAsyncTask;
import com.mirevo.gamecenter.netconnect.task.GameInfoAsyncTask;
import com.mirevo.gamecenter.netconnect.task.LoginAccountAsyncTask;
import com.mirevo.gamecenter.netconnect.task.RegisterAccountAsyncTask;
import com.mirevo.gamecenter.netconnect.util.MD5;
import com.mirevo.gamecenter.netconnect.util.RootStatusHelper;
import com.mirevo.gamecenter.netconnect.util.Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NetConnectService {

	/**
	 * Shared by every call and written only by initParams; a later initParams call replaces the
	 * values for all following requests.
	 */
	private static String appKey = "";
	private static String mPrivateKey = "";
	private static String channelId = "";
	private static String platform = "22";

	/** AuthToken = md5( md5(time+private key).substring(5,21) ) */
	private static String getAuthToken(String aTimeStamp, String aPrivateKey) {
		String saltedTime = aTimeStamp + aPrivateKey;
		String saltedHash = MD5.md5_string(saltedTime);
		// Keeps the sixteen characters at indexes 5 to 20 of the first hash; a hash shorter than
		// 21 characters would throw here.
		String hashSlice = saltedHash.substring(5, 21);
		return MD5.md5_string(hashSlice);
	}

	public static void initParams(String aAppKey, String aPrivateKey,
			String channelId) {

		appKey = aAppKey;
		mPrivateKey = aPrivateKey;
		// The parameter hides the field of the same name, so the class name is needed to assign
		// the field instead of the parameter itself.
		NetConnectService.channelId = channelId;
	}

	/**
	 * Sends device and app details with no Handler; unlike the account calls it has no try/catch,
	 * so a failure such as a null dm reaches the caller.
	 */
	public static void callGameAnalytics(Context context, String sdkVersion,
			DisplayMetrics dm) {
		String timestamp = Util.getCurTimestamp();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("appkey", appKey);
		map.put("authtype", "0");
		map.put("time", timestamp);
		map.put("token", getAuthToken(timestamp, mPrivateKey));
		map.put("platform", platform);

		map.put("udid", Util.getOpenUDID());
		map.put("chid", channelId);

		map.put("device", Build.MODEL);
		map.put("version", Util.getVersionName(context));
		map.put("osversion", Build.VERSION.SDK);
		map.put("isPirated", RootStatusHelper.isDeviceRooted() ? "1" : "0");
		// Width and height joined by an asterisk, e.g. 1080 by 1920 gives "1080*1920".
		map.put("resolution", dm.widthPixels + "*" + dm.heightPixels);
		map.put("netType", Util.getNetType(context));
		map.put("carrier", Util.getProvidersName(context));

		map.put("sdkversion", sdkVersion);

		CommonAsyncTask analyticsTask = new CommonAsyncTask(
				NetConfig.GAME_ANALYTICS_URL);

		// A generic array cannot be created directly, so a raw Map array is built and the
		// unchecked assignment is suppressed; only slot 0 carries the form, and the other two
		// slots are null.
		@SuppressWarnings("unchecked")
		Map<String, String>[] params = new Map[] { map, null, null };
		analyticsTask.execute(params);
	}

	@SuppressWarnings("unchecked")
	public static void callChangePwd(Context context, Handler handler,
			String oldPwd, String newPwd, String userName) {
		try {
			String timestamp = Util.getCurTimestamp();

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("appkey", appKey);
			map.put("authtype", "0");
			map.put("time", timestamp);
			map.put("token", getAuthToken(timestamp, mPrivateKey));
			map.put("platform", platform);
			map.put("udid", Util.getOpenUDID());
			map.put("chid", channelId);
			map.put("username", userName);
			map.put("oldpwd", oldPwd);
			map.put("newpwd", newPwd);
			// The new password goes to the task constructor as well as into the form.
			ChangePwdAsyncTask changePwdTask = new ChangePwdAsyncTask(handler,
					NetConfig.GAME_CENTER_CHANGE_PWD_URL, newPwd);
			Map<String, String>[] params = new Map[] { map, null, null };
			changePwdTask.execute(params);

		} catch (Exception e) {
			// A failure while building or starting the request is only printed; this method sends
			// nothing to the handler in that case.
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static void doLoginAccount(Context context, Handler handler,
			String username, String password) {

		try {

			String timestamp = Util.getCurTimestamp();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("appkey", appKey);
			map.put("authtype", "0");
			map.put("time", timestamp);
			map.put("token", getAuthToken(timestamp, mPrivateKey));
			map.put("platform", platform);
			map.put("udid", Util.getOpenUDID());
			map.put("chid", channelId);
			map.put("username", username);
			map.put("password", password);
			// As with registration, the password is handed to the task separately from the form
			// too.
			LoginAccountAsyncTask loginAccountTask = new LoginAccountAsyncTask(context,
					handler, NetConfig.GAME_CENTER_USER_LOGIN_URL, password);
			Map<String, String>[] params = new Map[] { map, null, null };
			loginAccountTask.execute(params);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static void doRegisterAccount(Context context, Handler handler,
			String username, String password) {

		try {

			String timestamp = Util.getCurTimestamp();
			Map<String, String> map = new HashMap<String, String>();
			map.put("appkey", appKey);
			map.put("authtype", "0");
			map.put("time", timestamp);
			map.put("token", getAuthToken(timestamp, mPrivateKey));
			map.put("platform", platform);
			map.put("udid", Util.getOpenUDID());
			map.put("chid", channelId);
			map.put("username", username);
			map.put("password", password);
			RegisterAccountAsyncTask registerAccountTask = new RegisterAccountAsyncTask(
					context, handler, NetConfig.GAME_CENTER_USER_REGISTER_URL, password);
			Map<String, String>[] params = new Map[] { map, null, null };
			registerAccountTask.execute(params);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends only the common fields; no try/catch here, so an exception reaches the caller, and the
	 * reply goes to the handler through GameInfoAsyncTask.
	 */
	@SuppressWarnings("unchecked")
	public static void doGameInfo(Context context,Handler handler) {

		String timestamp = Util.getCurTimestamp();
		Map<String, String> map = new HashMap<String, String>();
		map.put("appkey", appKey);
		map.put("authtype", "0");
		map.put("time", timestamp);
		map.put("token", getAuthToken(timestamp, mPrivateKey));
		map.put("platform", platform);
		map.put("udid", Util.getOpenUDID());
		map.put("chid", channelId);
		GameInfoAsyncTask gameInfoTask = new GameInfoAsyncTask(handler, NetConfig.GAME_CENTER_GAME_INFO_URL);
		Map<String, String>[] params = new Map[] { map, null, null };
		gameInfoTask.execute(params);
	}

	/**
	 * Builds the same address as the overload that takes a price, with the amount fixed at "100".
	 */
	public static String getPayWebViewUrl(Context context, String pubKey,
			String privateKey, String sid, String userAcId,
			String callbackInfo) {
		String cash = "100";
		// Seconds since the epoch, read directly from the clock rather than through
		// Util.getCurTimestamp.
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		String udid = Util.getOpenUDID();
		// Values are joined with no separators, so their order is part of the hash; cash 100
		// followed by user 42 contributes "10042" to the string.
		String preToken = time + cash + userAcId + sid + pubKey
				+ privateKey + udid;
		String token = MD5.md5_string(preToken);
		try {
			// Only the callback info is URL-encoded; the other values go into the query unchanged,
			// and any exception here leaves it empty.
			callbackInfo = URLEncoder.encode(callbackInfo, "utf-8");
		} catch (Exception e) {
			callbackInfo = "";
		}

		return "https://pay.gamehub.example/?g=" + pubKey + "&s=" + sid
				+ "&u=" + userAcId + "&c=" + cash + "&i=" + time + "&d="
				+ udid + "&h=" + channelId + "&p=" + platform + "&t=" + token
				+ "&e=" + callbackInfo;
	}

	public static String getPayWebViewUrl(Context context, String pubKey,
			String privateKey, String sid, String userAcId,
			String callbackInfo, String payPrice) {
		String cash = "100";
		// A null, empty or "0" price keeps the default: "0" gives cash "100", while "600" gives
		// cash "600".
		if (payPrice != null && !payPrice.equals("") && !payPrice.equals("0"))
			cash = payPrice;

		String time = String.valueOf(System.currentTimeMillis() / 1000);
		String udid = Util.getOpenUDID();
		String preToken = time + cash + userAcId + sid + pubKey
				+ privateKey + udid;
		String token = MD5.md5_string(preToken);
		try {
			callbackInfo = URLEncoder.encode(callbackInfo, "utf-8");
		} catch (Exception e) {
			callbackInfo = "";
		}

		return "https://pay.gamehub.example/?g=" + pubKey + "&s=" + sid
				+ "&u=" + userAcId + "&c=" + cash + "&i=" + time + "&d="
				+ udid + "&h=" + channelId + "&p=" + platform + "&t=" + token
				+ "&e=" + callbackInfo;
	}

	/**
	 * Reports a player's session and role; vgLevel is sent under the key "level", and no handler
	 * receives the reply.
	 */
	@SuppressWarnings("unchecked")
	public static void doOnlinePNum(Context context, String uid, String psid,
			String role, String vgLevel, String isfirst, String sessid) {
		String timestamp = Util.getCurTimestamp();

		Map<String, String> map = new HashMap<String, String>();
		map.put("appkey", appKey);
		map.put("authtype", "0");
		map.put("time", timestamp);
		map.put("token", getAuthToken(timestamp, mPrivateKey));
		map.put("platform", platform);
		map.put("udid", Util.getOpenUDID());
		map.put("chid", channelId);

		map.put("uid", uid);
		map.put("psid", psid);
		map.put("role", role);
		map.put("level", vgLevel);
		map.put("isfirst", isfirst);
		map.put("sessid", sessid);
		
		CommonAsyncTask onlineNumTask = new CommonAsyncTask(NetConfig.GAME_ONLINE_URL);
		Map<String, String>[] params = new Map[] { map, null, null };
		onlineNumTask.execute(params);
	}

}
