/*
 * Demonstrates the SDK from a single activity, with three buttons that trigger login, the user
 * centre and a sample payment. onCreate registers the init, user-centre and pay callbacks, loads
 * configuration from assets and initialises the SDK in test mode. The restart, back-press and
 * activity-result hooks are all forwarded to the SDK.
 */
package com.brinevia.test;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brinevia.sdk.DragonSDK;
import com.brinevia.sdk.NetTool;
import com.brinevia.sdk.SDKCallbackListener;
import com.brinevia.sdk.Util;
import com.peldelia.gamelunesdk.pojo.InitParam;
import com.brinevia.sdk.pojo.PayParams;

import java.io.IOException;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button login = new Button(this);
		login.setText("登录");
		Button usercenter = new Button(this);
		usercenter.setText("个人中心");
		Button pay = new Button(this);
		pay.setText("充值");
		LinearLayout ll = new LinearLayout(this);
		ll.addView(login);
		ll.addView(usercenter);
		ll.addView(pay);
		setContentView(ll);

		// Registered before init runs below, so the callback is already in place when
		// initialisation reports its result.
		DragonSDK.getInstance().setInitCallback(new SDKCallbackListener.ImpInitCallback() {
			
			@Override
			public void onFinished(String channel, String sub_channel, String plat, String uuid) {
				Util.log("渠道平台:"+channel+"平台子渠道"+sub_channel+"设备平台"+plat+"设备唯一号"+uuid);
				
			}
		});
		
		InitParam initParam=new InitParam();
		try {
			// If loading throws, nothing after it in the try block runs and the SDK is never
			// initialised, yet the callbacks and button handlers below are still attached.
			Util.loadInitParams(this, initParam);
			// 打开测试模式
			NetTool.getInstance().IstestUrlpath(true);
			DragonSDK.getInstance().init(this, initParam);
			DragonSDK.getInstance().initTrueOnCreate(this, initParam);
			DragonSDK.getInstance().openDebug();
		} catch (IOException e) {
			Log.e("load failed", "load init params error");
		}
		DragonSDK.getInstance().setUserCenterCallback(new SDKCallbackListener.ImpUserCenterCallback() {
			
			@Override
			public void onLogout() {
				Util.log("has logout");			
			}
			
			@Override
			public void onFailed() {
				
			}
			
			@Override
			public void onBindUser() {
				
			}
		});

		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DragonSDK.getInstance().login(new SDKCallbackListener.ImpLoginCallback() {
					@Override
					public void onSuccess(String token, String uid) {
						// Util.log prints only after logging is enabled with Util.setlog(true);
						// the token itself is not kept.
						Util.log(uid);
					}
					@Override
					public void onFailure(String code) {
						Util.log(code);
					}
					@Override
					public void onError(Throwable ex) {}
				});
			}
		});
		
		usercenter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DragonSDK.getInstance().usercenter();
			}
		});
		
		pay.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Every field, including amount and quantity, is passed as a string; these are
				// fixed sample values.
				PayParams payParams = new PayParams();
				payParams.setAmount("1"); //金额
				payParams.setProductId("com.peldelia.dog.android.pack1"); //商品id
				payParams.setProductName("6元钻石"); //商品名称
				payParams.setServerId("1");  //游戏服务器id
				payParams.setExtra("201702090312210000005370_20035");  //透传参数
				payParams.setCurrency("rmb"); //币种
				payParams.setRealQuantity("1");  //购买数量
		
				DragonSDK.getInstance().pay(payParams);
			}
		});
		
		// Set after the click handlers but still inside onCreate, which finishes before any click
		// can be handled, so this callback is in place for the first payment.
		DragonSDK.getInstance().setPayCallback(new SDKCallbackListener.ImpPayCallback() {
			
			@Override
			public void onSuccess(String orderId) {
				Util.log(orderId);
			}
			
			@Override
			public void onFailure(String code, String orderId) {
				Util.log(code.concat(" | ").concat(orderId));
			}
		});
	}

	@Override
	protected void onRestart() {
		// The SDK hook runs before the superclass's onRestart.
		DragonSDK.getInstance().initTrueOnRestart(MainActivity.this);
		super.onRestart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so back never closes the activity directly. The
		// activity finishes only when gameQuit reports success, and a cancel leaves it open.
		DragonSDK.getInstance().gameQuit(MainActivity.this, new SDKCallbackListener.ImpGameQuitCallback() {
			
			@Override
			public void onCancel() {
			}
			
			@Override
			public void onSuccess(int code) {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are handed to the SDK before the superclass sees them.
		DragonSDK.getInstance().onActivityResultGoogle(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
