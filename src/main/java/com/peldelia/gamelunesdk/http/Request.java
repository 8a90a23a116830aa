/*
 * Builds and sends the SDK's login, account, payment, log and ad-configuration requests to one
 * fixed HTTPS host through a single lazily created instance. Most account and payment calls add
 * the current user's access token and user id, read from the shared GLApplication user, as token
 * and uid query parameters, so a user must be set before those calls run. Each call makes a new
 * HttpRequest and passes it the one three-thread pool held here, along with either the caller's
 * listener or an internal one. The internal login listeners parse the reply with paresJsonForUser,
 * which also stores the user on the application; responseLogin then saves the user to the
 * database, shows a welcome toast and starts the game.
 */
package com.peldelia.gamelunesdk.http;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.bean.AdImage;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.dao.AdImageDao;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.CustomProgressBar;
import com.brinevia.channelstatistics.ChannelStatistics.DeviceUuidFactory;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.PeldeliaManager;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求类（单例模式）
 */
public class Request extends HttpConstants {
	
	/**
	 * The shared instance, created on the first getInstance call and returned by every later one.
	 */
	private static Request instance;
	
	/**
	 * Source of the current user whose token and uid go into most URLs; the login calls clear that
	 * user before sending.
	 */
	private GLApplication application;
	/**
	 * Every post call in this class is given this same pool, so all requests from the SDK share
	 * its three threads.
	 */
	private ExecutorService fixedThreadPool;
	
	
	/**
	 * Only the first call runs the constructor, so the application reference and the pool are
	 * captured once and shared by all callers.
	 */
	public static Request getInstance(){
		if(instance==null){
			instance = new Request();
		}
		return instance;
	}
	
	private Request(){
		this.application = GLApplication.getInstance();
		this.fixedThreadPool =Executors.newFixedThreadPool(3);
	}

	/**
	 * 第三方登陆url获取
	 * 
	 * @return
	 */
	public String getChooseplatformUrl(Context context) {
		HttpRequest httpRequest = new HttpRequest(context);
		// Only builds and returns a URL for a page to load; no request is sent here.
		String url = httpRequest.setCommonUrl("https://sdk.games.example/social/login");
		return url;
	}

	/**
	 * 支付页面url加载
	 * 
	 * @return
	 */
	public String getCreateOrderViewUrl(Context context,String payParams) {
		HttpRequest httpRequest = new HttpRequest(context);
		// rsa is called on the same HttpRequest before setCommonUrl, and its return value is not
		// used here, so the call order on this object matters.
		httpRequest.rsa(payParams);
		// For example, token "abc" and uid "42" give ".../pay/createOrderView?token=abc&uid=42"
		// before setCommonUrl processes it.
		String url = httpRequest.setCommonUrl("https://sdk.games.example/pay/createOrderView" + "?" + "token" + "=" + application.getUser().getAccessToken()
				+ "&" + "uid" + "=" + application.getUser().getUserId());
		return url;
	}
	
	/**
	 * 忘记密码/绑定邮箱 等页面url加载
	 * 
	 * @return
	 */
	public String getSkipLoginUrl(Context context,String controller, String action) {
		HttpRequest httpRequest = new HttpRequest(context);
		// Controller and action become path segments, e.g. "user" and "bind" give ".../user/bind";
		// neither is escaped.
		String url = httpRequest.setCommonUrl("https://sdk.games.example/" + controller + "/" + action);
		return url;
	}
	/**
	 * 获取订单信息接口
	 * 
	 * @param context
	 * @param payNumber
	 * @param callbackListener
	 */
	public void getOrderInfo(Context context,String payNumber, HttpCallbackListener callbackListener) {
		// Reads token and uid from the current user at call time, so a user must already be set on
		// the application.
		String url = "https://sdk.games.example/pay/getOrderInfo" + "?" + "token" + "=" + application.getUser().getAccessToken() + "&" + "uid"
				+ "=" + application.getUser().getUserId();
		Map<String, Object> infoParas = new HashMap<String, Object>();
		// The caller's payNumber is sent under the key orderId.
		infoParas.put("orderId", payNumber);
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post(url, infoParas, fixedThreadPool, callbackListener);
	}

	/**
	 * 读取本地日志并提交服务器，成功后删除本地日志文件
	 * 
	 * @param context
	 */
	public void log(final Context context) {
		final String log = Util.readLog(context);
		// Nothing is sent when there is no stored log, and readLog must return a non-null string
		// because isEmpty is called on it.
		if (!log.isEmpty()) {
			String url = "https://sdk.games.example/log/sendLog" + "?" + "token" + "=" + application.getUser().getAccessToken() + "&" + "uid"
					+ "=" + application.getUser().getUserId();
			HttpRequest httpRequest = new HttpRequest(context);
			// The log text is placed inside the JSON array without escaping, so it must already be
			// comma-separated JSON values: a log of {"a":1},{"b":2} gives
			// {"os":"android","logs":[{"a":1},{"b":2}]}.
			String params = "{\"os\":\"android\",\"logs\":[" + log + "]}";
			httpRequest.post(url, params, fixedThreadPool, new HttpCallbackListener() {
				@Override
				public void onSuccess(String requestUrl, String result, String time) {
					// The local log file is deleted only after a successful upload, so a failed
					// upload leaves the file in place.
					File file = Util.newFile(context, Constants.LOG_CACHE, Constants.LOG);
					if (file.exists()) {
						file.delete();
					}
				}

				@Override
				public void onFailure(String requestUrl, int errorCode, HttpRequest.Error error) {

				}
			});
		}
	}
	/**
	 * 判断支付的版本信息
	 * 
	 * @param context
	 * @param params
	 * @param callbackListener
	 */
	public void payCheck(Context context, Map<String, Object> params, HttpCallbackListener callbackListener) {
		String url = "https://sdk.games.example/pay/checkPayType" + "?" + "token" + "=" + application.getUser().getAccessToken()
				+ "&" + "uid" + "=" + application.getUser().getUserId();
		// Adds a fixed version value to the caller's own map, which changes that map; a null map
		// is sent without it.
		if (params != null) {
			params.put("version", 9);
		}
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post(url, params, fixedThreadPool, callbackListener);
	}

	/**
	 * 获取服务器透传token
	 * 
	 * @param context
	 * @param callbackListener
	 */
	public void getAuthCode(Context context, HttpCallbackListener callbackListener) {
		// The stored user is cleared before the auth code is fetched, so no earlier session's
		// token stays on the application.
		application.clearUser();
		HttpRequest httpRequest = new HttpRequest(context);
		// No query string and an empty body.
		httpRequest.post("https://sdk.games.example/auth/getAuthCode", "", fixedThreadPool, callbackListener);
	}

	/**
	 * 广告配置信息获取
	 * 
	 * @param context
	 */
	public void getAdConfig(final Context context) {
		String url = "https://sdk.games.example/ad/getAdConf";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("os", "android");
		// Sends the ad version stored in preferences, the same key that paresJsonForAd compares
		// against and updates.
		params.put("ver", Util.getPara(context, Constants.SP_VER));

		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post(url, params, fixedThreadPool, new HttpCallbackListener() {
			@Override
			public void onSuccess(String requestUrl, String result, String time) {
				// The reply is parsed here, and the local ad table is replaced only when the
				// server's version differs from the stored one.
				paresJsonForAd(context,result);
			}

			@Override
			public void onFailure(String requestUrl, int errorCode, HttpRequest.Error error) {

			}
		});
	}
	/**
	 * 完成支付
	 * @param context
	 * @param params
	 * @param callbackListener
	 */
	public void completePayment(Context context, Map<String, Object> params, HttpCallbackListener callbackListener) {
		String url = "https://sdk.games.example/pay/completePayment" + "?" + "token" + "=" + application.getUser().getAccessToken()
				+ "&" + "uid" + "=" + application.getUser().getUserId();
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post(url, params, fixedThreadPool, callbackListener);
	}
	/**
	 * 发起支付
	 * @param context
	 * @param params
	 * @param callbackListener
	 */
	public void pay(Context context, Map<String, Object> params, HttpCallbackListener callbackListener) {
		// Same token and uid query as completePayment; the order fields come entirely from the
		// caller's map.
		String url = "https://sdk.games.example/pay/createOrder" + "?" + "token" + "=" + application.getUser().getAccessToken()
				+ "&" + "uid" + "=" + application.getUser().getUserId();
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post(url, params, fixedThreadPool, callbackListener);
	}
	/***
	 * 游客账号注册正式账号
	 * @param context
	 * @param username
	 * @param pwd
	 * @param email
	 * @param callbackListener
	 */
	public void accountUpgrade(Context context, String username, String pwd, String email, HttpCallbackListener callbackListener) {
		String url = "https://sdk.games.example/user/complete" + "?" + "token" + "=" + application.getUser().getAccessToken()
				+ "&" + "uid" + "=" + application.getUser().getUserId();
		HttpRequest httpRequest = new HttpRequest(context);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user", username);
		// The password goes through httpRequest.md5 before sending, as in register, standardLogin
		// and forgetPassword, so the server receives that value and not the plain text.
		params.put("pwd", httpRequest.md5(pwd));
		params.put("email", email);
		httpRequest.post(url, params, fixedThreadPool, callbackListener);
	}

	/**
	 * 账号昵称更改
	 * @param context
	 * @param nickname
	 * @param callbackListener
	 */
	public void updateNickname(Context context, String nickname, HttpCallbackListener callbackListener) {
		String url = "https://sdk.games.example/user/setnickname" + "?" + "token" + "=" + application.getUser().getAccessToken()
				+ "&" + "uid" + "=" + application.getUser().getUserId();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("nickName", nickname);
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post(url, params, fixedThreadPool, callbackListener);
	}

	/**
	 * 账号邮箱更改，获取验证码
	 * 
	 * @param context
	 * @param callbackListener
	 */
	public void getCodeUpdateEmail(Context context, HttpCallbackListener callbackListener) {
		String url = "https://sdk.games.example/user/getCodeForChangeEmail" + "?" + "token" + "=" + application.getUser().getAccessToken() + "&"
				+ "uid" + "=" + application.getUser().getUserId();
		HttpRequest httpRequest = new HttpRequest(context);
		// An empty body; the user is identified only by the token and uid in the query.
		httpRequest.post(url, "", fixedThreadPool, callbackListener);
	}

	/**
	 * 账号邮箱得更改
	 * 
	 * @param code
	 * @param email
	 *            （输入的新邮箱）
	 */
	public void updateEmail(Context context,String code, String email, HttpCallbackListener callbackListener) {
		String url = "https://sdk.games.example/user/changeemail" + "?" + "token" + "=" + application.getUser().getAccessToken() + "&" + "uid" + "="
				+ application.getUser().getUserId();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		params.put("email", email);
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post(url, params, fixedThreadPool, callbackListener);
	}

	/**
	 * 用户密码更改
	 * 
	 * @param oldPwd
	 * @param newPwd
	 * @param callbackListener
	 */
	public void updatePassword(Context context, String oldPwd, String newPwd, HttpCallbackListener callbackListener) {
		String url = "https://sdk.games.example/user/changepwd" + "?" + "token" + "=" + application.getUser().getAccessToken() + "&" + "uid" + "="
				+ application.getUser().getUserId();
		HttpRequest httpRequest = new HttpRequest(context);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oldPwd", httpRequest.md5(oldPwd));
		params.put("newPwd", httpRequest.md5(newPwd));
		httpRequest.post(url, params, fixedThreadPool, callbackListener);
	}

	/**
	 * 忘记密码后重设密码，成功后直接登录
	 * 
	 * @param context
	 * @param progressBar
	 * @param email
	 * @param code
	 * @param pwd
	 */
	public void forgetPassword(final Context context, final CustomProgressBar progressBar, String email, String code,
			String pwd) {
		HttpRequest httpRequest = new HttpRequest(context);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		// The verification code is sent under the key "key", not "code" as in
		// exchangeForgetPassword.
		params.put("key", code);
		params.put("pwd", httpRequest.md5(pwd));
		httpRequest.post("https://sdk.games.example/user/forgotpwd", params, fixedThreadPool, new HttpCallbackListener() {
			@Override
			public void onSuccess(String requestUrl, String result, String time) {
				// The progress bar is cancelled before parsing, so the dialog closes even if
				// parsing throws.
				progressBar.cancel();
				try {
					// A missing field throws before responseLogin runs, so nothing is saved or
					// started and the application user stays unset.
					User user = paresJsonForUser(result,time);
					responseLogin(user,context);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String requestUrl, int errorCode, HttpRequest.Error error) {
				progressBar.cancel();
			}
		});
	}

	/**
	 * 获取忘记密码的验证码
	 * 
	 * @param context
	 * @param email
	 * @param callbackListener
	 */
	public void getCodeForgetPassword(Context context, String email, HttpCallbackListener callbackListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post("https://sdk.games.example/user/getcodeforforgotpwd", params, fixedThreadPool, callbackListener);
	}

	/**
	 * 验证用户邮箱和验证码
	 * 
	 * @param context
	 * @param code
	 * @param email
	 * @param callbackListener
	 */
	public void exchangeForgetPassword(Context context, String code, String email, HttpCallbackListener callbackListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("code", code);
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post("https://sdk.games.example/user/exchangeforforgotpwd", params, fixedThreadPool, callbackListener);
	}

	/**
	 * 用户注册
	 * 
	 * @param username
	 * @param password
	 * @param email
	 * @param callbackListener
	 */
	public void register(Context context, String username, String password, String email, HttpCallbackListener callbackListener) {
		HttpRequest httpRequest = new HttpRequest(context);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user", username);
		params.put("pwd", httpRequest.md5(password));
		params.put("email", email);
		httpRequest.post("https://sdk.games.example/user/register", params, fixedThreadPool, callbackListener);
	}

	/**
	 * 账号登录
	 * 
	 * @param username
	 * @param password
	 * @param code
	 * @param context
	 * @param progressBar
	 */
	public void standardLogin(final Context context, final CustomProgressBar progressBar, String username, String password,
			String code) {
		// The current user is cleared first, so after a failed login no user remains on the
		// application.
		application.clearUser();
		HttpRequest httpRequest = new HttpRequest(context);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user", username);
		params.put("pwd", httpRequest.md5(password));
		params.put("code", code);
		// Unlike the methods that take a caller's listener, the result is handled here: success
		// leads to login handling, and failure only closes the progress bar.
		httpRequest.post("https://sdk.games.example/login/bypwd", params, fixedThreadPool, new HttpCallbackListener() {
			@Override
			public void onSuccess(String requestUrl, String result, String time) {
				progressBar.cancel();
				try {
					User user = paresJsonForUser(result,time);
					responseLogin(user,context);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String requestUrl, int errorCode, HttpRequest.Error error) {
				progressBar.cancel();
			}
		});
	}

	/**
	 * token登录
	 * 
	 * @param token
	 * @param refreshToken
	 * @param id
	 * @param callbackListener
	 */
	public void tokenLogin(Context context, String token, String refreshToken, String id, HttpCallbackListener callbackListener) {
		application.clearUser();
		// Only the access token is put on the freshly cleared user; the token and id from the
		// parameters are used directly in the URL.
		application.getUser().setAccessToken(token);
		String url = "https://sdk.games.example/login/bytoken" + "?" + "token" + "=" + token + "&" + "uid" + "=" + id;
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post(url, "", fixedThreadPool, callbackListener);
	}

	/**
	 * 游客登录
	 * 
	 * @param context
	 * @param progressBar
	 * @param code
	 */
	public void deviceLogin(final Context context, final CustomProgressBar progressBar, String code) {
		application.clearUser();
		Map<String, Object> params = new HashMap<String, Object>();
		DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);
		// The device UUID string is the identifier the guest account is keyed on.
		params.put("device", deviceUuidFactory.getDeviceUuid().toString());
		params.put("code", code);
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post("https://sdk.games.example/login/bydevice", params, fixedThreadPool, new HttpCallbackListener() {
			@Override
			public void onSuccess(String requestUrl, String result, String time) {
				progressBar.cancel();
				try {
					User user = paresJsonForUser(result,time);
					responseLogin(user,context);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String requestUrl, int errorCode, HttpRequest.Error error) {
				progressBar.cancel();
			}
		});
	}

	/**
	 * 刷新token
	 * 
	 * @param refreshToken
	 * @param id
	 * @param callbackListener
	 */
	public void reflushTokenLogin(Context context, String refreshToken, String id, HttpCallbackListener callbackListener) {
		application.clearUser();
		// Only uid goes in the query because the user was just cleared and there is no token to
		// add; the refresh token goes in the body.
		String url = "https://sdk.games.example/login/byreflushtoken" + "?" + "uid" + "=" + id;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("refreshToken", refreshToken);
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post(url, params, fixedThreadPool, callbackListener);
	}

	/**
	 * 第三方登录
	 * 
	 * @param third
	 * @param thirdInfo
	 * @param code
	 */
	public void thirdLogin(final Context context,String third, String thirdInfo, String code) {
		application.clearUser();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("third", third);
		params.put("thirdInfo", thirdInfo);
		params.put("code", code);
		HttpRequest httpRequest = new HttpRequest(context);
		// Unlike the other internal login listeners, this one shows no progress bar and ignores
		// failure.
		httpRequest.post("https://sdk.games.example/login/byThird", params, fixedThreadPool, new HttpCallbackListener() {
			@Override
			public void onSuccess(String requestUrl, String result, String time) {
				try {
					User user = paresJsonForUser(result,time);
					responseLogin(user,context);
					// All activities are finished only after responseLogin has saved the user,
					// shown the toast and started the game.
					PeldeliaManager.getPeldeliaManager().finishAllActivity();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String requestUrl, int errorCode, HttpRequest.Error error) {

			}
		});

	}

	/**
	 * 第三方登录（依自定义回调函数使用）
	 * 
	 * @param third
	 * @param thirdInfo
	 * @param code
	 * @param httpCallbackLis
	 */
	public void thirdLogin(Context context, String third, String thirdInfo, String code,
			HttpCallbackListener httpCallbackLis) {
		// This overload leaves parsing and login handling to the caller's listener, so it must
		// call paresJsonForUser and responseLogin itself if wanted.
		application.clearUser();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("third", third);
		params.put("thirdInfo", thirdInfo);
		params.put("code", code);
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.post("https://sdk.games.example/login/byThird", params, fixedThreadPool, httpCallbackLis);

	}

	/**
	 * 处理登录后的各种操作
	 */
	public void responseLogin(User user,Context context) {
		// The user is written to the database before the toast and startGame, so the game starts
		// with the user already stored.
		changeUserDB(user,context);
		// The welcome text is the nickname followed by the string resource looked up by name
		// through Resource.getString.
		Toast toast = Toast.makeText(context, user.getNickName() + context.getString(Resource.getString(context, "peldelia_welcome_game")),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		PeldeLiaSDK.getInstance().startGame(user);
	}
	/**
	 * 数据解析
	 * @param result
	 * @param logintime
	 * @return
	 * @throws JSONException
	 */
	public User paresJsonForUser(String result,String logintime) throws JSONException {
		// Expects {"openId":…, "token":{accessToken, refreshToken, accessExpires, refreshExpires},
		// "userInfo":{uid, type, nickName, email, user, bind}}; getString and getInt throw
		// JSONException on any missing key, which ends parsing.
		User user = new User();
		JSONObject jsonObject = new JSONObject(result);
		user.setOpenId(jsonObject.getString("openId"));
		JSONObject tokenObj = jsonObject.getJSONObject("token");
		user.setAccessToken(tokenObj.getString("accessToken"));
		user.setRefreshToken(tokenObj.getString("refreshToken"));
		user.setAccessExpires(tokenObj.getInt("accessExpires"));
		user.setRefreshExpires(tokenObj.getInt("refreshExpires"));
		JSONObject userInfo = jsonObject.getJSONObject("userInfo");
		user.setUserId(userInfo.getString("uid"));
		user.setUserType(userInfo.getString("type"));
		user.setNickName(userInfo.getString("nickName"));
		user.setEmail(userInfo.getString("email"));
		user.setUsername(userInfo.getString("user"));
		user.setUserBind(userInfo.getString("bind"));
		// The login time passed to the listener is stored as given, without any parsing.
		user.setLogintime(logintime);
		// The application user is replaced only after every field has parsed, so a partly filled
		// user is never set.
		application.setUser(user);
		return user;
	}
	/**
	 * 改变用户信息数据库
	 */
	public void changeUserDB(User user,Context context) {
		// Each call inserts the user and then closes the DAO, so no DAO stays open between logins.
		UserDao udao = UserDao.getInstance(context);
		udao.insertData(user);
		udao.close();
	}
	/**
	 * 广告配置解析（版本变化时更新本地广告数据）
	 * 
	 * @param result
	 */
	private void paresJsonForAd(Context context,String result) {
		String ver_sp;
		try {
			JSONObject jsonObject = new JSONObject(result);
			ver_sp = Util.getPara(context, Constants.SP_VER);
			// Nothing changes when the stored and server versions match; for example, stored "3"
			// and server "4" rebuild the table, while "4" and "4" leave it as it is.
			if (!(ver_sp.equals(jsonObject.getString("ver")))) {
				JSONArray jsonArray = jsonObject.getJSONArray("conf");
				List<AdImage> images = new ArrayList<AdImage>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each conf element must be a JSON object with id, img and url, and the list
					// is fully built before any database change, so a bad entry leaves the old
					// table untouched.
					JSONObject adConf = (JSONObject) jsonArray.get(i);
					images.add(new AdImage(adConf.getString("id"), adConf.getString("img"),
							adConf.getString("url")));
				}
				AdImageDao adImageDao = AdImageDao.getInstance(context);
				// Existing rows are deleted only when a version was stored before; with no stored
				// version, the new rows are inserted without deleting anything.
				if (!(ver_sp.equals("")))
					adImageDao.deleteAll();
				adImageDao.insertListData(images);
				adImageDao.close();
				// The new version is saved last, so if anything before this throws, the old
				// version stays and the next getAdConfig call tries again.
				Util.savePara(context, Constants.SP_VER, jsonObject.getString("ver"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
}
