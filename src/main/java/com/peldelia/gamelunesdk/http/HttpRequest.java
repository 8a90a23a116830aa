/*
 * Builds a signed form POST to the SDK server, runs it on a caller-supplied executor, parses the
 * JSON reply and hands the outcome to an HttpCallbackListener through a WeakHandler. The public
 * post(url, param, pool, listener) stores the listener and raw body, computes verify with rsa(),
 * then builds the full URL with setCommonUrl() before queuing post() on the pool; that order
 * matters because the URL embeds verify. The worker sends message 17 with a ResponseInfo or 18
 * with an Error, and the handler callback calls onSuccess or onFailure. mUrl, reqestData, verify
 * and mCallbackListener are instance state read later by the worker and the handler, so they
 * reflect the most recent call.
 */
package com.peldelia.gamelunesdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.JSONUtils;
import com.peldelia.gamelunesdk.util.RSAUtils;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;
import com.peldelia.gamelunesdk.util.WeakHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http请求操作
 */
public class HttpRequest {
	
	private WeakHandler handler;
	/**
	 * Applied separately as the connect timeout and the read timeout, in milliseconds.
	 */
	private final int TIMEOUT = 5 * 1000;
	private Context mContext;
	private String reqestData;
	private String mUrl;
	private HttpCallbackListener mCallbackListener;
	/** 分离出url里的accesstoken 签名后的sign*/
	private String verify;
	private GLApplication application;
	private String CHARSET = "utf-8";
	
	public HttpRequest(Context context){
		this.mContext = context;
		application = GLApplication.getInstance();
		// Message 17 carries a ResponseInfo; 18 carries an Error with a status code in arg1: 9999
		// for a non-200 HTTP reply, 9777 for a reply whose res is not 0, 9888 for exceptions and
		// unparsable JSON.
		handler = new WeakHandler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 17:
					{
						ResponseInfo info = (ResponseInfo) msg.obj;
						mCallbackListener.onSuccess(mUrl,info.data,info.time);
					}
						break;
						
					case 18:
					{
						Error error = (Error) msg.obj;
						// The bytoken login URL gets no toast with the error message; every other
						// URL shows it.
						if(!mUrl.contains("https://sdk.games.example/login/bytoken")){
							//当不时无token登录的时候就弹出错误提示
							Toast.makeText(mContext, error.message, Toast.LENGTH_SHORT).show();
						}
						// A non-200 HTTP reply adds a second, generic toast from the app's string
						// resources.
						if(msg.arg1 ==9999){
							Toast.makeText(mContext, Resource.getString(mContext, "peldelia_request_fail"), Toast.LENGTH_SHORT).show();
						}
						//加日志
						Util.addLog(mContext,application.getInitParam().getGameId(),application.getUser().getUserId(),
								application.getUser().getOpenId(),
								"url="+mUrl+"***statusCode="+msg.arg1+",reqestData="+reqestData.replace("\"", "")+",Error="+error.toString());
						mCallbackListener.onFailure(mUrl,msg.arg1,error);
						// Runs after onFailure, so the listener still sees the stored user;
						// failures built from a plain message leave res at 0 and so never clear
						// it.
						if (error.res == 4) {
							application.clearUser();
						}
					}
						break;
						
					default:
						break;
					}
				return false;
			}
		});
	}
	
	/**
	 * 添加公用的os、gid、lan、verify等参数
	 * @param url 请求地址
	 * @return 拼接好的完整url
	 */
	public String setCommonUrl(String url){
		// In debug mode the production host prefix is swapped for the test host and the rest of
		// the URL is kept.
		if(!PeldeLiaSDK.isDebug()){
			
			mUrl = url;
		}else{

			mUrl = url.replace("https://sdk.games.example", "https://test.appservice.example");
		}
		// Common parameters join with ? when the URL has no query yet, else with &, e.g. .../login
		// gives .../login?os=android&gid=... and .../pay?x=1 gives .../pay?x=1&os=android&gid=....
		// verify must already be set by rsa(); otherwise its previous value, null on a new
		// instance, is appended as text.
		if(!mUrl.contains("?")){
			mUrl +="?";
		}else{
			mUrl +="&";
		}
		mUrl += "os=android&gid="+application.getInitParam().getGameId()+"&lan="+application.getInitParam().getLan()
				+"&verify="+verify;
		
		return mUrl;
	}
	
	/**
	 * 发送请求
	 */
	public void post(){
		try {
			// Content-Length below is the byte count of this UTF-8 encoded body, not the string
			// length.
			byte[] data = Util.encode(reqestData).getBytes("UTF-8");
			URL url = new URL(mUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			//设置连接超时时间
			urlConnection.setConnectTimeout(TIMEOUT);
			urlConnection.setReadTimeout(TIMEOUT);
			//设置为输出
			urlConnection.setDoOutput(true);
			//设置从服务器读取数据
			urlConnection.setDoInput(true);
			//提交方式
			urlConnection.setRequestMethod("POST");
			//设置不使用缓冲
			urlConnection.setUseCaches(false);
			//设置发送数据的格式
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			//设置发送数据的长度
			urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
			//设置的是服务器解析请求体时使用的字符集
			urlConnection.setRequestProperty("Accept-Charset",CHARSET);
			//通过urlContection得到输出流
			OutputStream outStrm = urlConnection.getOutputStream();
			outStrm.write(data);
			outStrm.flush();
			outStrm.close();
			// response() reads the status and body and posts the result; any exception from it or
			// from the write is reported as 9888 carrying only its message.
			response(urlConnection);
			urlConnection.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handlerFailure(9888,e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			handlerFailure(9888,e.getMessage());
		}catch (Exception  e) {
			handlerFailure(9888,e.getMessage());
		}
	}
	
	/**
	 * 发送请求
	 * @param url 请求地址
	 * @param param  请求参数
	 * @param fixedThreadPool  线程池
	 * @param callbackListener  请求回调
	 */
	public synchronized void post(String url,@NonNull Map<String,Object> param,
			ExecutorService fixedThreadPool,HttpCallbackListener callbackListener){
		post(url, JSONUtils.fromObject(param).toString(), fixedThreadPool, callbackListener);
	}
	
	/**
	 * Setup runs under the instance lock, but the network call runs later on the pool and reads
	 * the fields as they are at that moment.
	 */
	public synchronized void post(String url,String param,final ExecutorService fixedThreadPool,final HttpCallbackListener callbackListener){
		
		this.mCallbackListener = callbackListener;
		this.reqestData= param;
		rsa(param);
		setCommonUrl(url);
		fixedThreadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				post();
			}
		});
	}
	
	/**
	 * 回应
	 * @param connection
	 * @throws IOException
	 */
	private void response(HttpURLConnection connection) throws IOException {
		int responseCode = connection.getResponseCode();
		String msg = connection.getResponseMessage();
		// Only HTTP 200 is parsed; other codes report the HTTP code as res and the reason phrase
		// as message.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			InputStream inputStream = connection.getInputStream();
			byte[] read = read(inputStream);
			String result = new String(read);
			try {
				JSONObject jsonObject = new JSONObject(result);
				// res 0 means success and data is taken as a raw string; any other res expects
				// data to be an object with type, error and message, and a missing key throws
				// JSONException, which becomes a 9888 failure.
				if(jsonObject.getInt("res")==0){
					ResponseInfo info = new ResponseInfo();
					info.res = jsonObject.getInt("res");
					info.time = jsonObject.getString("time");
					info.data =jsonObject.getString("data");
					handlerSuccess(info);
				}else{
					Error error = new Error();
					error.res = jsonObject.getInt("res");
					error.time = jsonObject.getString("time");
					JSONObject data = jsonObject.getJSONObject("data");
					error.type = data.getInt("type");
					error.error = data.getString("error");
					error.message = data.getString("message");
					handlerFailure(9777,error);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handlerFailure(9888,e.getMessage());
			}
		}else{
			Error error = new Error();
			error.message = msg;
			error.res = responseCode;
			handlerFailure(9999,error);
		}
	
	}
	/**
	 * @param statusCode
	 * @param msg
	 */
	private void handlerFailure(int statusCode, String msg){
		// Only message is set, so res, type and time keep their defaults.
		Error error = new Error();
		error.message = msg;
		handler.sendMessage(Message.obtain(handler.getHandler(),18,statusCode,-1, error));
	}

	private void handlerFailure(int statusCode, Error error){
		handler.sendMessage(Message.obtain(handler.getHandler(),18,statusCode,-1, error));
	}
	private void handlerSuccess(ResponseInfo info){
		handler.sendMessage(Message.obtain(handler.getHandler(),17,info));
	}
	
	/**
	 * 字节流抓取数据
	 * @param inputStream
	 * @return  字节数组
	 * @throws IOException
	 */
	public byte[] read(InputStream inputStream) throws IOException {
		   ByteArrayOutputStream arrayBuffer = new ByteArrayOutputStream();
		   int len = -1;
		   byte[] b = new byte[1024];
		   // Reads in chunks of up to 1024 bytes until end of stream; the input stream is closed
		   // here, so callers must not reuse it.
		   while ((len = inputStream.read(b)) != -1) {
		    arrayBuffer.write(b, 0, len);
		   }
		   inputStream.close();
		   arrayBuffer.close();
		   return arrayBuffer.toByteArray();
	}
	
	/**
	 * Failure details: res, time and the type, error and message fields from the reply's data
	 * object, or the HTTP code and reason phrase for non-200 replies.
	 */
	public class Error implements Serializable{
		private static final long serialVersionUID = 1L;
		public int res;
		public String time;
		public int type;
		public String error;
		public String message;
		@Override
		public String toString() {
			return "Error [res=" + res + ", time=" + time + ", type=" + type + ", error=" + error + ", message="
					+ message + "]";
		}
	}
	
	/**
	 * Success payload: data holds the reply's data value as a raw string for the listener to
	 * parse.
	 */
	public class ResponseInfo implements Serializable{
		private static final long serialVersionUID = 1L;
		public int res;
		public String time;
		public String data;
		@Override
		public String toString() {
			return "ResponseInfo [res=" + res + ", time=" + time + ", data=" + data + "]";
		}
	}
	
	/**
	 * 按key排序拼接字符串
	 * @return 字符串拼接的key value
	 */
	public String sortParams(Map<String, String> params){
		// Keys are sorted in natural String order and joined as key=value with &, e.g. {b=2, a=1}
		// gives a=1&b=2; a null or empty map gives an empty string. Values are not URL-encoded.
		String prestr = "";

		if(params!=null){
			List<String> keys = new ArrayList<String>(params.keySet()); 
			Collections.sort(keys); 

			for (String key : keys) {
				String value = params.get(key); 
		           prestr = prestr + key + "=" + value + "&"; 
			}
			//去掉最后一个连接符&
			if (prestr.length() > 0) {
				prestr = prestr.substring(0, prestr.length() - 1); 
			}
		}
		return prestr;
	}
	
	/**
	 * md5后数字签名
	 * @param data reqData
	 */
	public  void rsa(String data) {
		try {
			// sign is md5 of base64(body) followed by the access token, RSA-encrypted with the
			// game public key, base64-encoded and then URL-encoded twice. Base64.DEFAULT inserts
			// line breaks, which the URL encoding escapes. On any exception verify is left
			// unchanged.
			String sign = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
			sign = md5(sign + application.getUser().getAccessToken());
			PublicKey publicKey = RSAUtils.loadPublicKey(application.getInitParam().getGamePublicKey());
			/**处理得到可以在URL中传输的参数 */
			byte[] encodeUrl = Base64.encode(RSAUtils.encryptData(sign.getBytes(), publicKey), Base64.DEFAULT);
			verify = URLEncoder.encode(URLEncoder.encode(new String(encodeUrl,"utf-8"),"utf-8"),"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (Exception  e) {
			e.printStackTrace();
		}
	}
	
	/** 
     * md5加密 
     */  
	public  String md5(String str) {
		if (str != null) {
	        try {
	            MessageDigest md5 =  MessageDigest.getInstance("MD5");
	            md5.update(str.getBytes());
	            // Signum 1 keeps the digest positive; toString(16) drops leading zeros, so a
	            // 30-digit result gets two zeros prepended to reach 32. A null input is returned
	            // as null, and if MD5 is unavailable the input comes back unchanged.
	            BigInteger i = new BigInteger(1, md5.digest());
	            str = i.toString(16);
	            while (str.length() < 32) {
					str = "0" + str;
	            }
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        }
	    }
	    return str;
	}  
}
