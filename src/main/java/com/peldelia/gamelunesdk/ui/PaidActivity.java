/*
 * Shows a payment page in a WebView, hears about the chosen payment through the "control"
 * JavaScript bridge, and reports the result when the screen closes. onCreate posts the encoded
 * request data to the create-order URL. When the page calls jscall with function "otherPay", the
 * order id is saved and a start-of-pay event is recorded. onDestroy uses that saved orderId: if it
 * is set, it asks the server for the order info and, when the status is nonzero, sends a PAY
 * callback and a completion event. After that it clears cookies and the cache.
 */
package com.peldelia.gamelunesdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.MLog;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PaidActivity extends BaseActivity 
	implements View.OnClickListener{
	private WebView webview;
	private ImageButton imgbtn_back;
	private ImageButton imgbtn_close;
	
	/**
	 * Stays null until the page reports "otherPay", and onDestroy queries the order only when it
	 * is non-empty.
	 */
	private String orderId;
	private String otherPaySuccessResponseData = "";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView adds any content to the
		// window.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		isFullScreen = true;
		setContentView(Resource.getLayout(this, "peldelia_payother"));
		super.onCreate(savedInstanceState);
		
		initVersion();
		
		// The same request data goes into the URL, through getCreateOrderViewUrl, and into the
		// POST body, through Util.encode.
		String requestData = getIntent().getStringExtra("requestData");
		
		imgbtn_back = (ImageButton) findViewById(Resource.getId(this, "peldelia_imgbtn_back"));
		imgbtn_close = (ImageButton) findViewById(Resource.getId(this, "peldelia_imgbtn_close"));
		
		imgbtn_back.setOnClickListener(this);
		imgbtn_close.setOnClickListener(this);
		
    	webview = (WebView)findViewById(Resource.getId(this, "peldelia_webview"));
    	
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
		
		webview.addJavascriptInterface(new JsInteration(), "control");
		
		webview.setDrawingCacheEnabled(true);
		webview.setWebChromeClient(new MyWebChromeClient());
		webview.setWebViewClient(new MyWebViewClient());
		
		byte[] decode = null;
		try {
			// Every Java platform must support UTF-8, so the catch is not expected to run. If it
			// did, decode would stay null.
			decode = Util.encode(requestData).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// postUrl sends decode as the POST body for the create-order page.
		webview.postUrl(Request.getInstance().getCreateOrderViewUrl(this,requestData), decode);

		initVersion();

	}

	/**
	 * After each finished load, calls the page's alertMessage("content") as a javascript: URL.
	 */
	private void callPageScripts(WebView webView) {
        String call = "javascript:alertMessage(\"content\")";
        webView.loadUrl(call);
	}
    
    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
    	// Returns true only when the back key stepped back in the WebView history; false leaves
    	// the key to normal activity handling.
    	if (webview.canGoBack() && keyCoder == KeyEvent.KEYCODE_BACK) {
			webview.goBack();
			return true;
		}else{
			return false;
		}
    }
    
    @Override
    public void onClick(View v) {
    	// The back button steps back through the web history if it can, and closes the screen
    	// otherwise. The close button always closes it.
    	if (v.equals(imgbtn_back)) {
    		if (webview.canGoBack()) {
    			webview.goBack();
    		}else{
    			finish();
    		}
    	}
    	if (v.equals(imgbtn_close)) {
    		finish();
    	}
    }
    
    public class JsInteration {	

        @JavascriptInterface
        public void jscall(final String json) {
        	MLog.e("peldelia_http", json);
        	
        	try {
				JSONObject object = new JSONObject(json);
				String function = object.getString("function");

				if (function.equals("otherPay")) {
					JSONObject dataObject = object.getJSONObject("data");
					
					// A later "otherPay" message replaces the saved orderId, so onDestroy only
					// checks the last order reported.
					orderId = dataObject.getString("orderId");
					String payType = dataObject.getString("payType");
					otherPaySuccessResponseData = dataObject.toString();
					
                	PeldeLiaSDK.getInstance().eventMonitorForStartPay(orderId, payType);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        }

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
    		MLog.d("peldelia_http", "shouldOverrideUrlLoading"+":"+url);
    		// Keeps every navigation inside this WebView; returning true stops the system from
    		// opening another app.
    		view.loadUrl(url);
			return true;
    	}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			callPageScripts(webview);			
		}
		
		//SSL证书无效时提示用户并取消加载
    	@Override
    	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
    		// The dialog only offers cancel, which stops the load, and proceed is never called.
    		AlertDialog.Builder builder = new AlertDialog.Builder(PaidActivity.this);
    		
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

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (!TextUtils.isEmpty(orderId)) {
			// The application context is used because the reply to this request may arrive after
			// the activity has been destroyed.
			Request.getInstance().getOrderInfo(getApplicationContext(),
					orderId, new HttpCallbackListener() {

						@Override
						public void onSuccess(String url, String dataJson,
								String time) {
							try {					
								JSONObject object = new JSONObject(dataJson);

								int status = object.getInt("status");
								
								// Any nonzero status counts as paid; status 0 sends no callback.
								if (status!=0) {
									String orderId = object.getString("orderId");
									String itemId = object.getString("itemId");
									String payType = object.getString("payType");
									String currency = object.getString("currency");
									String price = object.getString("amount");
									boolean isSandbox = object.getBoolean("isSandbox");
									
									// Builds the callback JSON by joining strings. For example,
									// orderId "A1", itemId "gem", payType "card", amount "0.99"
									// and currency "USD" give
									// {"orderId":"A1","productId":"gem","payType":"card","price":"0.99","currency":"USD"},
									// with itemId renamed to productId and amount to price.
									String callBackContent = "{\"orderId\":\"" + orderId + 
																"\",\"productId\":\"" + itemId + 
																"\",\"payType\":\"" + payType + 
																"\",\"price\":\"" + price + 
																"\",\"currency\":\"" + currency + "\"}";
				                     
				                     PeldeLiaSDK.getInstance().getCallbackListener().callback(
				                             PeldeLiaSDK.PAY,callBackContent);
									 
									 PeldeLiaSDK.getInstance().eventMonitorForOtherCompletePay(orderId,itemId,currency,price,payType,isSandbox);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(String url,
								int statusCode, HttpRequest.Error error) {
						}
					});
			}	
		
		// These cleanup steps run right away, without waiting for the order query. Cookies are
		// cleared from the app-wide CookieManager.
		CookieSyncManager.createInstance(this);  
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		webview.setWebChromeClient(null);
		webview.setWebViewClient(null);
		webview.getSettings().setJavaScriptEnabled(false);
		webview.clearCache(true);
		
	}
	
}
