/*
 * Sends signed form POSTs for account and payment calls and hands each HTTP 200 response body to a
 * Callback on the UI thread. The singleton is set up by init, which stores the Context and copies
 * keys out of InitParam; IstestUrlpath picks which base URLs the static BASEUSERURL and PAYUSERURL
 * hold. Each public request method adds device fields to the caller's map, then a sign method
 * builds an MD5 signature over the sorted params and passes the map to a background POST worker.
 * Network failures surface as toasts routed through the Handler, and the notify path schedules
 * another attempt 3 seconds after each thrown failure.
 */
package com.brinevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.brinevia.channelstatistics.ChannelStatistics.DeviceUuidFactory;
import com.peldelia.gamelunesdk.pojo.InitParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class NetTool {
	/**
	 * Created lazily by getInstance and shared by every caller in the process.
	 */
	private static NetTool netTool;

	/**
	 * 正式环境
	 */
	public final static String BASE_URL = "https://us.p1.sdk-service.example/service/sdk";
	public final static String PAY_URL = "https://us.p2.sdk-service.example/payment";

	/**
	 * 开发测试环境
	 */
	public final static String TEST_BASE_URL = "https://p1.test.sdk-service.example/service/sdk";
	public final static String TEST_PAY_URL = "https://p2.test.sdk-service.example/payment";

	public final static String USER_PROTOCOL_URL = "http://us.p1.sdk-service.example/policies_terms.html";

	/**
	 * Mutable statics read when each request URL is built, so IstestUrlpath affects only requests
	 * started after it; they start at the production values.
	 */
	public static String BASEUSERURL = BASE_URL;
	public static String PAYUSERURL = PAY_URL;

	/**
	 * init replaces all five from InitParam; PAYSECRET and PAYKEY are used for pay requests,
	 * SECRET and KEY for the others, and APPID is sent as pj.
	 */
	String PAYSECRET = "secrettest";
	String PAYKEY = "keytest";
	String SECRET = "secret";
	String KEY = "key";
	String APPID = "appid";
	/**
	 * Second segment of every signature base string, as in secret&POST&url&params.
	 */
	String method = "POST";
	private Context context;
	private InitParam initParam;

	/**
	 * Builds the instance on first call; because the handler field is constructed then with the
	 * no-argument Handler constructor, that first call must run on a thread with a Looper,
	 * normally the main thread.
	 */
	public static NetTool getInstance() {
		if (netTool == null) {
			netTool = new NetTool();
		}
		return netTool;
	}

	/**
	 * Must run before any request method, since they read context for the device UUID, MAC and
	 * UI-thread callback, and initParam for channel ids.
	 */
	public void init(Context c, InitParam initParam) {
		this.context = c;
		this.initParam = initParam;

		KEY = this.initParam.getPassportKey();
		SECRET = this.initParam.getPassportSecret();
		PAYKEY = this.initParam.getPayKey();
		PAYSECRET = this.initParam.getPaySecret();
		APPID = this.initParam.getAppId();
	}

	/**
	 * 根据是否测试接口 设置接口路径
	 * 
	 * @param istest
	 */
	public void IstestUrlpath(Boolean istest) {
		// Unboxes istest, so a null Boolean throws NullPointerException; false selects the
		// production pair and true the test pair.
		if (!istest) {
			BASEUSERURL = BASE_URL;
			PAYUSERURL = PAY_URL;
		} else {
			BASEUSERURL = TEST_BASE_URL;
			PAYUSERURL = TEST_PAY_URL;
		}
	}

	/**
	 * 渠道登录
	 * 
	 * @param platform
	 * @param bmap
	 * @param callback
	 */
	public void bridging(String platform, Map<String, String> bmap, Callback callback) {
		// Platform x gives BASEUSERURL + "/bridging/x"; this same string is both signed and posted
		// to.
		String urlStr = BASEUSERURL.concat("/bridging/").concat(platform);
		try {
			// Adds fields to the caller's map, which must be mutable and is changed in place: u1
			// is the encoded device UUID, u2 the encoded JSON {"mac":...}, ch the channel id. If a
			// step throws, fields added so far stay and the request still goes out.
			bmap.put("u1", passportEncodeUtf8(new DeviceUuidFactory(context).getDeviceUuid().toString()));
			bmap.put("os", "1");
			bmap.put("u2", passportEncodeUtf8(new JSONObject().put("mac", getLocalMacAddress(context)).toString()));
			bmap.put("ch", initParam.getDwChannelId());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		productSignAndRequest(bmap, urlStr, callback);
	}

	/**
	 * 快速登录
	 * 
	 * @param platform
	 * @param qmap
	 * @param callback
	 */
	public void quicklog(String platform, Map<String, String> qmap, Callback callback) {
		// Same field set as bridging, posted to /quicklog/ plus the platform.
		String urlStr = BASEUSERURL.concat("/quicklog/").concat(platform);
		try {
			qmap.put("u1", passportEncodeUtf8(new DeviceUuidFactory(context).getDeviceUuid().toString()));
			qmap.put("os", "1");
			qmap.put("u2", passportEncodeUtf8(new JSONObject().put("mac", getLocalMacAddress(context)).toString()));
			qmap.put("ch", initParam.getDwChannelId());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		productSignAndRequest(qmap, urlStr, callback);
	}

	/**
	 * 登录接口 /auth/!{p}
	 * 
	 * @param p
	 *            平台
	 * @param amap
	 *            必要参数
	 * @param callback
	 */
	public void auth(String p, Map<String, String> amap, Callback callback) {
		// Unlike bridging, this sends r=1 and no os field.
		String urlStr = BASEUSERURL.concat("/auth/").concat(p);
		try {
			amap.put("u1", passportEncodeUtf8(new DeviceUuidFactory(context).getDeviceUuid().toString()));
			amap.put("u2", passportEncodeUtf8(new JSONObject().put("mac", getLocalMacAddress(context)).toString()));
			amap.put("ch", initParam.getDwChannelId());
			amap.put("r", "1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		productSignAndRequest(amap, urlStr, callback);
	}

	public void register(String p, Map<String, String> qmap, Callback callback) {
		// Adds l=1 and r=1 on top of the same device fields as auth.
		String urlStr = BASEUSERURL.concat("/register/").concat(p);
		try {
			qmap.put("u1", passportEncodeUtf8(new DeviceUuidFactory(context).getDeviceUuid().toString()));
			qmap.put("u2", passportEncodeUtf8(new JSONObject().put("mac", getLocalMacAddress(context)).toString()));
			qmap.put("ch", initParam.getDwChannelId());
			qmap.put("l", "1");
			qmap.put("r", "1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		productSignAndRequest(qmap, urlStr, callback);
	}

	public void bindplatment(String pm, Map<String, String> bmap, Callback callback) {
		// The path has no platform suffix; pm is taken from initParam.getPbChannel(), and u1 is
		// the only device field added.
		String urlStr = BASEUSERURL.concat("/bindplatment");
		try {
			bmap.put("u1", passportEncodeUtf8(new DeviceUuidFactory(context).getDeviceUuid().toString()));
			bmap.put("pm", initParam.getPbChannel());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		productSignAndRequest(bmap, urlStr, callback);
	}

	public void notify(String pm, Map<String, String> bmap, Callback callback) {
		// Posts to the pay base URL with the device UUID as udid, but is signed with SECRET by
		// productSignAndRequestnotify and sent through the retrying worker.
		String urlStr = PAYUSERURL.concat("/notify");
		try {
			bmap.put("udid", passportEncodeUtf8(new DeviceUuidFactory(context).getDeviceUuid().toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		productSignAndRequestnotify(bmap, urlStr, callback);
	}

	/**
	 * Base fields for passport requests, keyed with KEY and tagged with APPID as pj. The nonce is
	 * the MD5 hex of one millisecond read and the timestamp is a separate read, so the two can
	 * differ by a millisecond.
	 */
	public Map<String, String> productParams() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("oauth_consumer_key", KEY);
		params.put("oauth_nonce", encryptMd5(String.valueOf(System.currentTimeMillis())));
		params.put("oauth_signature_method", "MD5");
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis()));
		params.put("oauth_version", "1.0");
		params.put("pj", APPID);
		return params;
	}

	public void recharge(String token, String channel, String userId, String amount, String quantity, String payKind,
			String productId, String productName, String serverId, String extra, String channelUrl, String currency, String isDebug,
			String rate, Callback callback) {

		// Starts from productPayParams, so the consumer key is PAYKEY; pj is added here because
		// that base map lacks it.
		String urlStr = PAYUSERURL.concat("/recharge");
		Map<String, String> params = productPayParams();
		params.put("token", token);
		params.put("pj", APPID);

		params.put("p", channel);

		try {
			// If encoding throws, udid is left out and the request still goes out.
			params.put("udid", passportEncodeUtf8(new DeviceUuidFactory(context).getDeviceUuid().toString()));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}

		// These values are sent as given, because the body is joined as key=value pairs without
		// further encoding.
		params.put("pu", userId);
		params.put("a", amount);
		params.put("pt", payKind);
		params.put("pn", productId);
		params.put("ta", quantity);
		try {
			// Only the product name, extra and channel URL are percent-encoded; passportEncodeUtf8
			// turns null into an empty string.
			params.put("tl", passportEncodeUtf8(productName));

			params.put("e", passportEncodeUtf8(extra));
			params.put("e3", passportEncodeUtf8(channelUrl));

		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		params.put("gs", serverId);
		params.put("c", currency);

		params.put("is", isDebug);
		params.put("ra", rate);
		params.put("os", "1");
		Util.log(urlStr);
		productPaySignAndRequest(params, urlStr, callback);
	}

	/**
	 * Pay version of productParams: consumer key PAYKEY and no pj, which recharge adds itself.
	 */
	public Map<String, String> productPayParams() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("oauth_consumer_key", PAYKEY);
		params.put("oauth_nonce", encryptMd5(String.valueOf(System.currentTimeMillis())));
		params.put("oauth_signature_method", "MD5");
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis()));
		params.put("oauth_version", "1.0");
		return params;
	}

	public void productPaySignAndRequest(Map<String, String> params, String url, Callback callback) {
		try {

			// The sorted string is built before oauth_signature is added, so the signature covers
			// every other field but not itself.
			String param = sortParams(params);
			StringBuilder sb = new StringBuilder();

			// Base string is encode(PAYSECRET)&POST&encode(url)&encode(sortedParams); the sorted
			// string is encoded as a whole, so its & and = become %26 and %3D.
			sb.append(URLEncoder.encode(PAYSECRET, "utf-8")).append("&").append(method).append("&")
					.append(URLEncoder.encode(url, "utf-8")).append("&").append(URLEncoder.encode(param, "utf-8"));

			// Turns URLEncoder's form-style output into percent style before hashing: + becomes
			// %20, * becomes %2A and %7E becomes ~.
			String signatureBaseString = sb.toString().replace("+", "%20").replace("*", "%2A").replace("%7E", "~");

			// The signature is the 32-character lowercase hex MD5 of the base string.
			String oauth_signature = encryptMd5(signatureBaseString);

			params.put("oauth_signature", oauth_signature);
			Util.log("--recharge--【url】" + url);
			submitPostData(url, params, callback);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * 签名并提交请求
	 * 
	 * @param params
	 * @param url
	 * @param callback
	 */
	public void productSignAndRequest(Map<String, String> params, String url, Callback callback) {
		// Same recipe as productPaySignAndRequest but keyed with SECRET; bridging, quicklog, auth,
		// register and bindplatment all go through here.
		try {

			String param = sortParams(params);
			StringBuilder sb = new StringBuilder();

			sb.append(URLEncoder.encode(SECRET, "utf-8")).append("&").append(method).append("&")
					.append(URLEncoder.encode(url, "utf-8")).append("&").append(URLEncoder.encode(param, "utf-8"));

			String signatureBaseString = sb.toString().replace("+", "%20").replace("*", "%2A").replace("%7E", "~");

			String oauth_signature = encryptMd5(signatureBaseString);

			params.put("oauth_signature", oauth_signature);
			Util.log("--bridging--【url】" + url);

			submitPostData(url, params, callback);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * notify
	 * 
	 * @param params
	 * @param url
	 * @param callback
	 */
	public void productSignAndRequestnotify(Map<String, String> params, String url, Callback callback) {
		// Signs exactly like productSignAndRequest and differs only in handing off to
		// submitPostDatanotify.
		try {

			String param = sortParams(params);
			StringBuilder sb = new StringBuilder();

			sb.append(URLEncoder.encode(SECRET, "utf-8")).append("&").append(method).append("&")
					.append(URLEncoder.encode(url, "utf-8")).append("&").append(URLEncoder.encode(param, "utf-8"));

			String signatureBaseString = sb.toString().replace("+", "%20").replace("*", "%2A").replace("%7E", "~");

			String oauth_signature = encryptMd5(signatureBaseString);

			params.put("oauth_signature", oauth_signature);
			Util.log("--bridging--【url】" + url);

			submitPostDatanotify(url, params, callback);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * 判断网络类型
	 * 
	 * @return 返回网络类型
	 */
	private int getNetStatus() {
		// Returns the ConnectivityManager type constant of the active network, or -1 when there is
		// none or it is not available.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		int i = -1;
		if (ni != null && ni.isAvailable()) {
			Log.d("activity net work: ", ni.getTypeName());
			i = ni.getType();
		}
		return i;
	}

	@SuppressWarnings("unused")
	private boolean checkNetwork() {
		// Shows a long toast on the calling thread and returns false when getNetStatus reports -1.
		boolean flag = true;
		if (getNetStatus() == -1) {
			flag = false;
			Toast.makeText(context, "请检查是否开启网络", Toast.LENGTH_LONG).show();
		}
		return flag;
	}

	private void submitPostData(final String urlString, final Map<String, String> params, final Callback callback) {
		// Each request gets its own new thread, so callbacks for concurrent requests can arrive in
		// any order.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					// 新建一个URL对象
					URL url = new URL(urlString);
					// The body is the same sorted key=value string used for signing, turned into
					// bytes with the platform default charset; pre-encoded fields such as u1 go
					// out in their encoded form.
					byte[] data = sortParams(params).getBytes();
					// 打开一个HttpURLConnection连接
					HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
					// 设置连接超时时间
					httpURLConnection.setConnectTimeout(3000);
					// 设置是否从httpUrlConnection读入，默认情况下是true
					httpURLConnection.setDoInput(true);
					// 设置是否向httpUrlConnection输出
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setRequestMethod("POST");
					// Post 请求不能使用缓存
					httpURLConnection.setUseCaches(false);
					httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// Set from the byte array length, so multi-byte characters are counted
					// correctly.
					httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
					OutputStream outputStream = httpURLConnection.getOutputStream();
					outputStream.write(data);
					outputStream.close();
					// getResponseCode sends the request and reads the status line.
					int response = httpURLConnection.getResponseCode();
					Util.log("--http response code--" + String.valueOf(response));
					httpURLConnection.getResponseMessage();
					// Only status 200 reaches the callback; any other status just disconnects with
					// no toast.
					if (response == HttpURLConnection.HTTP_OK) {
						InputStream inptStream = httpURLConnection.getInputStream();
						// The body is read fully on this worker thread; the callback then runs on
						// the UI thread, which needs context to be an Activity, otherwise the cast
						// throws and the catch-all shows its toast.
						final byte[] bytes = read(inptStream);
						Util.log("--passport response result--" + new String(bytes));
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								callback.doBack(new String(bytes));
							}
						});
					}
					httpURLConnection.disconnect();
				} catch (ConnectTimeoutException e) {
					// This thread cannot show a Toast directly, so each failure type posts its
					// text through handler.
					showToast("连接服务器超时！");
				} catch (HttpHostConnectException e) {
					// HttpHostConnectException extends ConnectException, which extends
					// SocketException, so these catches must stay in this order.
					showToast("连接服务器异常！");
				} catch (ConnectException e) {
					showToast("连接服务器异常！");
				} catch (SocketTimeoutException e) {
					showToast("连接服务器超时！");
				} catch (SocketException e) {
					showToast("连接服务器异常！");
					e.printStackTrace();
				} catch (UnknownHostException e) {
					showToast("服务器解析异常！");
					e.printStackTrace();
				} catch (Exception e) {
					// Also takes a malformed URL and a failed Activity cast.
					showToast("未知错误！");
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 同 submitPostData，失败时 3 秒后重试
	 */
	private void submitPostDatanotify(final String urlString, final Map<String, String> params, final Callback callback) {
		// Each attempt is a fresh thread, and retries post the same map unchanged, oauth_signature
		// included.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					// 新建一个URL对象
					URL url = new URL(urlString);
					byte[] data = sortParams(params).getBytes();
					// 打开一个HttpURLConnection连接
					HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
					// 设置连接超时时间
					httpURLConnection.setConnectTimeout(3000);
					// 设置是否从httpUrlConnection读入，默认情况下是true
					httpURLConnection.setDoInput(true);
					// 设置是否向httpUrlConnection输出
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setRequestMethod("POST");
					// Post 请求不能使用缓存
					httpURLConnection.setUseCaches(false);
					httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
					OutputStream outputStream = httpURLConnection.getOutputStream();
					outputStream.write(data);
					outputStream.close();
					int response = httpURLConnection.getResponseCode();
					Util.log("--http response code--" + String.valueOf(response));
					httpURLConnection.getResponseMessage();
					// As in submitPostData, a non-200 status neither calls back nor retries; only
					// a thrown exception leads to retryNotifyLater.
					if (response == HttpURLConnection.HTTP_OK) {
						InputStream inptStream = httpURLConnection.getInputStream();
						final byte[] bytes = read(inptStream);
						Util.log("--passport response result--" + new String(bytes));
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								callback.doBack(new String(bytes));
							}
						});
					}
					httpURLConnection.disconnect();
				} catch (ConnectTimeoutException e) {
					showToast("连接服务器超时！");
					// Every catch below, the catch-all included, schedules another attempt, and
					// nothing limits how many attempts are made.
					retryNotifyLater(urlString, params, callback);
				} catch (HttpHostConnectException e) {
					showToast("连接服务器异常！");
					retryNotifyLater(urlString, params, callback);
				} catch (ConnectException e) {
					showToast("连接服务器异常！");
					retryNotifyLater(urlString, params, callback);
				} catch (SocketTimeoutException e) {
					showToast("连接服务器超时！");
					retryNotifyLater(urlString, params, callback);
				} catch (SocketException e) {
					showToast("连接服务器异常！");
					retryNotifyLater(urlString, params, callback);
					e.printStackTrace();
				} catch (UnknownHostException e) {
					showToast("服务器解析异常！");
					retryNotifyLater(urlString, params, callback);
					e.printStackTrace();
				} catch (Exception e) {
					showToast("未知错误！");
					retryNotifyLater(urlString, params, callback);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 3 秒后重试 submitPostDatanotify
	 */
	private void retryNotifyLater(final String urlString, final Map<String, String> params, final Callback callback) {
		// One Timer per retry; the task cancels it first so its thread ends after this single run.
		final Timer mTimer = new Timer();
		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				mTimer.cancel();
				// Starts a new worker thread rather than making the request on the timer thread.
				submitPostDatanotify(urlString, params, callback);
			}
		};
		mTimer.schedule(t, 3000);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 273 is 0x111, the what value showToast sets; any other value is ignored.
			case 273:
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only posts a Message, so worker threads can call it; the toast is shown by handler on its
	 * own Looper thread.
	 */
	public void showToast(String text) {
		Message message = new Message();
		message.obj = text;
		message.what = 0x111;
		handler.sendMessage(message);
	}

	/**
	 * Copies 1024-byte chunks until read returns -1, then closes the input stream; closing a
	 * ByteArrayOutputStream has no effect, so toByteArray still returns the data.
	 */
	private static byte[] read(InputStream inputStream) throws IOException {
		ByteArrayOutputStream arrayBuffer = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			arrayBuffer.write(buffer, 0, len);
		}
		inputStream.close();
		arrayBuffer.close();

		return arrayBuffer.toByteArray();

	}

	/**
	 * Joins entries in ascending key order as key=value&, then drops the trailing &; {b=2, a=1}
	 * gives a=1&b=2. Keys are ordered by String.compareTo, so upper-case keys come before
	 * lower-case ones, and a null value appears as the text null.
	 */
	private String sortParams(Map<String, String> params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys);
		String prestr = "";
		for (String key : keys) {
			String value = params.get(key);
			prestr = prestr + key + "=" + value + "&";
		}

		int index = prestr.length() - 1;
		prestr = prestr.substring(0, index);
		return prestr;
	}

	/**
	 * Returns the lowercase hex MD5 of the text's UTF-8 bytes; the process exits if MD5 is
	 * unavailable.
	 */
	private String encryptMd5(String text) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
		}
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {

			// Pads one-digit bytes, so 0x0A is written as 0a and each of the 16 digest bytes
			// yields exactly two characters.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		}
		return md5StrBuff.toString();
	}

	/**
	 * check bearer
	 * 
	 * @param c
	 * @return 网络类型
	 */
	private String checkNetworkInfo(Context c) {
		// Returns wifi or wwan for the active network type, and null when there is no active
		// network or it is of another type.
		ConnectivityManager conMan = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

		// mobile 3G Data Network
		boolean mobile = false;
		if (conMan.getActiveNetworkInfo() != null
				&& conMan.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
			mobile = true;
		}

		// wifi
		boolean wifi = false;
		if (conMan.getActiveNetworkInfo() != null
				&& conMan.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
			wifi = true;
		}

		String str = null;

		if (mobile) {
			str = "wwan";
		}
		if (wifi) {
			str = "wifi";
		}

		return str;
	}

	/**
	 * URL编码：UTF-8
	 */
	public static String passportEncodeUtf8(String param) throws UnsupportedEncodingException {
		// Null or blank input is encoded as the empty string, so callers never put null into the
		// map. Otherwise, for example, a b*~ comes out of URLEncoder as a+b*%7E and leaves here as
		// a%20b%2A~.
		if (param != null && !"".equals(param.trim())) {
			param = URLEncoder.encode(param, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} else {
			param = URLEncoder.encode("", "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		}
		return param;
	}

	/**
	 * Receives the raw response body text; it is called only for HTTP 200 and only on the UI
	 * thread.
	 */
	public interface Callback {
		void doBack(String result);
	}

	/**
	 * 获取手机的MAC地址
	 * 
	 * @param ctx
	 * @return MAC地址
	 */
	private String getLocalMacAddress(Context ctx) {
		// Returns whatever WifiInfo reports as the MAC; the request methods wrap it as JSON in the
		// u2 field.
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

}
