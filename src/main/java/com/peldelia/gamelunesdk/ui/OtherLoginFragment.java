/*
 * Shows a web page where the user picks another way to log in, and acts on JSON messages that the
 * page sends through the JavaScript bridge named "control". The jscall method stores the message
 * in jsonCall, and loginThird later parses that field. For a social login, getAuthCode first
 * fetches an auth code from the server, and loginThird then passes it on to Request.thirdLogin.
 * For a skip login, loginThird opens a server-built URL in an external browser and moves to
 * another screen. onDestroy clears cookies and the cache and detaches the WebView's clients.
 */
package com.peldelia.gamelunesdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.MLog;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class OtherLoginFragment extends BaseFragment implements View.OnClickListener {
	
	private ImageButton imgbtn_back;
	/**
	 * The last raw JSON message from the page. It is written by jscall and read by loginThird, so
	 * it must be set before loginThird runs.
	 */
	private String jsonCall;
	private WebView webview;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    	View view = inflater.inflate(Resource.getLayout(activity, "peldelia_loginother"), container, false);

        initVersion(view);
        return view;
    }
    
    
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	// getView() only has a value after onCreateView has returned, which is why the views are
    	// looked up here.
    	imgbtn_back = (ImageButton) getView().findViewById(Resource.getId(activity, "peldelia_imgbtn_back"));
    	imgbtn_back.setOnClickListener(this);
    	
    	webview = (WebView)getView().findViewById(Resource.getId(activity, "peldelia_webview"));
    	
    	WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setAllowFileAccess(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// The page reaches this object as window.control, so a page calls control.jscall(json) to
		// talk to the SDK.
		webview.addJavascriptInterface(new JsInteration(), "control");
		
		webview.setDrawingCacheEnabled(true);
		webview.setWebChromeClient(new MyWebChromeClient());
		webview.setWebViewClient(new MyWebViewClient());

		// The first page loaded is the platform-choice URL; every later navigation is handled by
		// MyWebViewClient.
		webview.loadUrl(Request.getInstance().getChooseplatformUrl(activity));
		
		super.onActivityCreated(savedInstanceState);
	}



	public class JsInteration {	
		
        @JavascriptInterface
        public void jscall(final String json) {
        	MLog.e(Constants.TAG, json);
        	
        	jsonCall = json;
        	MLog.e(Constants.TAG, "OtherLogin==jsonCall:"+jsonCall);
        	
        	// This is a plain substring test on the raw text. The exact "function" field is only
        	// checked later, in loginThird.
        	if (jsonCall.contains("socialLogin")) {
				getAuthCode();
			}else {
				// An empty auth code is passed on this path; the skipLogin branch in loginThird
				// does not use it.
				loginThird("");
			}
        	
        }

    }

	/**
	 * Runs the page's androidBridge() and then alertMessage("content") as javascript: URLs, in
	 * that order, after a page finishes loading.
	 */
	private void callPageScripts(WebView webView) {
		String call = "javascript:androidBridge()";
        webView.loadUrl(call);
        call = "javascript:alertMessage(\"content\")";	
        webView.loadUrl(call);
	}
	
	/**
	 * On success, reads "authCode" from the reply and continues with loginThird. onFailure is
	 * empty, so after a failed request no login call is made.
	 */
	private void getAuthCode(){

		Request.getInstance().getAuthCode(activity, new HttpCallbackListener() {

			@Override
			public void onSuccess(String url, String dataJson, String time) {
				
				try {
					
					JSONObject object = new JSONObject(dataJson);
					String authCode = object.getString("authCode");
					loginThird(authCode);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String url, int statusCode, HttpRequest.Error error) {
				
			}
		});
	}

	/**
	 * Branches on the "function" field of jsonCall. For example,
	 * {"function":"socialLogin","data":{"third":"x","thirdInfo":"y"}} leads to
	 * thirdLogin(activity, "x", "y", authCode). Any other function name does nothing, and a JSON
	 * parse error is only printed.
	 */
	private void loginThird(String authCode){
		try {
			JSONObject objectJscall = new JSONObject(jsonCall);
			
			String function = objectJscall.getString("function");
			if (function.equals("socialLogin")) {
				JSONObject data = objectJscall.getJSONObject("data");
			
				String third = data.getString("third");
				String thirdInfo = data.getString("thirdInfo");
				Request.getInstance().thirdLogin(activity, third, thirdInfo, authCode);
			}
			
			if (function.equals("skipLogin")) {
				JSONObject data = objectJscall.getJSONObject("data");
				String controller = data.getString("controller");
				String action = data.getString("action");

				String skipLoginUrl = Request.getInstance().getSkipLoginUrl(activity, controller, action);
				// If Chrome is installed, the ACTION_VIEW intent is sent with a category;
				// otherwise a plain ACTION_VIEW lets the system pick an app. Either way,
				// skipLoginSelectFragment runs next.
				boolean chromeInstalled = Util.isPkgInstalled(activity, "com.android.chrome");
				if (chromeInstalled) {
					Intent intent = new Intent("com.android.chrome");
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse(skipLoginUrl));
					startActivity(intent);
				}else{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(skipLoginUrl));
					startActivity(i);
				}
				
				skipLoginSelectFragment();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    
    /**
     * 网页可后退时拦截返回键
     */
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Returns true only when the back key was used up by stepping back in the WebView history.
		// Otherwise it returns false and leaves the key to the caller.
		if (webview.canGoBack() && keyCoder == KeyEvent.KEYCODE_BACK) {
			webview.goBack();
			return true;
		}else{
			return false;
		}		
	}


	@Override
	public void onClick(View v) {

		if (v.equals(imgbtn_back)) {
			if (webview.canGoBack()) {
				webview.goBack();
			}else{
				// With no web history left, the back button pops this fragment off the back stack
				// at once.
				getFragmentManager().popBackStackImmediate();
			}
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		
		// Removes every cookie held by the app-wide CookieManager, not only the cookies of this
		// page.
		CookieSyncManager.createInstance(activity);  
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		
		webview.setWebChromeClient(null);
		webview.setWebViewClient(null);
		webview.getSettings().setJavaScriptEnabled(false);
		webview.clearCache(true);
	}
    
    
	
    class MyWebChromeClient extends WebChromeClient{
    	
    	@Override
    	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg){
			return super.onCreateWindow(view, dialog, userGesture, resultMsg);
    	}
    	
    }
    
    
    class MyWebViewClient extends WebViewClient{
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url){
    		MLog.d(Constants.TAG, "shouldOverrideUrlLoading"+":"+url);
    		// Loads each navigation inside this same WebView and returns true, so links do not
    		// leave for an external browser.
    		view.loadUrl(url);
			return true;
    	}
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		if (!url.contains("jscall://")) {
    			callPageScripts(webview);
			}

    	}
    	//SSL证书无效时提示用户并取消加载
    	@Override
    	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		
    		builder.setMessage("Server SSL Certificate seems invalid.");
    		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				handler.cancel();
    			}
    		});
    		AlertDialog dialog = builder.create();
    		dialog.show();
    	}
    }
    
}
