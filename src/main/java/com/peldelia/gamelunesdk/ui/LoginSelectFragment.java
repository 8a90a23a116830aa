/*
 * Shows the login-method choice screen and runs the logins it can start without another screen.
 * Each method has a text button and an image button sharing one click path: standard login
 * replaces this fragment with StandardLoginFragment, other login adds OtherLoginFragment on top of
 * it, and device login requests an auth code and then calls deviceLogin. When LoginActivity passes
 * third-party data as arguments, onResume consumes them once and either asks for an app restart,
 * runs the auth-code and thirdLogin chain, or reports an existing login. The activity, progressBar
 * and application fields come from BaseFragment.
 */
package com.peldelia.gamelunesdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.PeldeliaManager;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 功能：登录选择
 */
public class LoginSelectFragment extends BaseFragment implements View.OnClickListener{

	private Button btn_login_standard;
	private Button btn_login_device;
	private Button btn_login_other;
	private ImageButton imgbtn_login_standard;
	private ImageButton imgbtn_login_device;
	private ImageButton imgbtn_login_other;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Resource.getLayout(activity, "peldelia_loginselect"), container, false);
		initVersion(view);
		btn_login_standard = (Button) view.findViewById(Resource.getId(activity, "peldelia_btn_login_standard"));
		btn_login_device = (Button) view.findViewById(Resource.getId(activity, "peldelia_btn_login_device"));
		btn_login_other = (Button) view.findViewById(Resource.getId(activity, "peldelia_btn_login_other"));
		imgbtn_login_standard = (ImageButton) view.findViewById(Resource.getId(activity, "peldelia_imgbtn_login_standard"));
		imgbtn_login_device = (ImageButton) view.findViewById(Resource.getId(activity, "peldelia_imgbtn_login_device"));
		imgbtn_login_other = (ImageButton) view.findViewById(Resource.getId(activity, "peldelia_imgbtn_login_other"));
		btn_login_standard.setOnClickListener(this);
		btn_login_device.setOnClickListener(this);
		btn_login_other.setOnClickListener(this);
		imgbtn_login_standard.setOnClickListener(this);
		imgbtn_login_device.setOnClickListener(this);
		imgbtn_login_other.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Drops clicks that Util.isFastClick flags as too close to an earlier one, so a double tap
		// does not start two logins.
		if(Util.isFastClick()){
			return;
		} 
		if (v.equals(btn_login_standard) || v.equals(imgbtn_login_standard)) {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			StandardLoginFragment fragment = new StandardLoginFragment();
			// replace swaps this screen out, while the other-login branch below uses add and keeps
			// this screen underneath.
			fragmentTransaction.replace(Resource.getId(getActivity(), "peldelia_parent"), fragment);
			fragmentTransaction.addToBackStack("StandardLoginFragment");
			fragmentTransaction.commit();
		}  else if (v.equals(btn_login_device) || v.equals(imgbtn_login_device)) {
			// The progress dialog is cancelled here on failure or on an unreadable response; on
			// success it is passed to deviceLogin, which takes over closing it.
			progressBar.show();
			Request.getInstance().getAuthCode(activity, new HttpCallbackListener() {

				@Override
				public void onSuccess(String url, String content, String time) {
					try{
						JSONObject jsonObject = new JSONObject(content); 
						Request.getInstance().deviceLogin(activity, progressBar,jsonObject.getString("authCode"));
					}catch(Exception e){
						e.printStackTrace();
						progressBar.cancel();
					}
				}

				@SuppressLint("ShowToast")
				@Override
				public void onFailure(String url, int statusCode, HttpRequest.Error error) {
					// Every failure hides the progress dialog; only status 9777 builds a toast
					// from the error message.
					progressBar.cancel();
					if(statusCode == 9777){
						Toast.makeText(activity, error.message, Toast.LENGTH_SHORT);
					}
				}
			});
		}  else if (v.equals(btn_login_other) || v.equals(imgbtn_login_other)) {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			OtherLoginFragment fragment = new OtherLoginFragment();
			fragmentTransaction.add(Resource.getId(getActivity(), "peldelia_parent"), fragment);
			fragmentTransaction.addToBackStack("OtherLoginFragment");
			fragmentTransaction.commit();
		}
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		Bundle arguments = getArguments();
		if(arguments != null && !arguments.isEmpty()){
			String third = arguments.getString("third");
			String openId = arguments.getString("thirdInfo");
			// Cleared right away so that later resumes, such as returning from another screen, do
			// not start the same third-party login again.
			arguments.clear();
			// Without init data or a game id the login cannot proceed, and the user is asked to
			// restart the app.
			if(GLApplication.getInstance().getInitParam() == null || TextUtils.isEmpty(GLApplication.getInstance().getInitParam().getGameId())){
				showRestartAppDialog();
			}else{
				// An empty user id means nobody is logged in yet; otherwise a second login is
				// refused with a dialog.
				if(TextUtils.isEmpty(application.getUser().getUserId())){
					getAuthCode(third, openId);
				}else{
					showRepeatLoginAppDialog();
				}
			}
		}
	}
	
	/**
	 * Returns true for the back key and false for every other key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
		    return true;
		}
		return false;
	}
	
	/**
	 * 获取登录授权码
	 */
	private void getAuthCode(final String third , final String thirdInfo){
		// Two chained requests: the auth code from the first response is passed to thirdLogin
		// together with the third-party name and info.
		progressBar.show();
		final Request request = Request.getInstance();
		request.getAuthCode(activity, new HttpCallbackListener() {
			@Override
			public void onSuccess(String url, String content, String time) {
				try {
					String authCode = new JSONObject(content).getString("authCode");
					request.thirdLogin(activity,third,thirdInfo, authCode, new HttpCallbackListener() {
						
						@Override
						public void onSuccess(String url, String content, String time) {
							// The progress dialog is closed before parsing, so it does not stay up
							// if the user JSON is bad.
							progressBar.cancel();
							try {
								User user = request.paresJsonForUser(content,time);
								request.responseLogin(user,activity);
								// After responseLogin handles the parsed user, every activity
								// tracked by the manager is finished, closing the login flow.
								PeldeliaManager.getPeldeliaManager().finishAllActivity();
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(activity, Resource.getString(activity, "peldelia_url_invalidation"), Toast.LENGTH_SHORT).show();
							}
						}
						
						@Override
						public void onFailure(String url, int statusCode, HttpRequest.Error error) {
							if(progressBar != null){
								progressBar.cancel();
							}
						}
					});
				} catch (Exception e) {
					// Reached when the auth-code response has no authCode or cannot be parsed, or
					// when starting thirdLogin throws.
					e.printStackTrace();
					progressBar.cancel();
					Toast.makeText(activity, Resource.getString(activity, "peldelia_url_invalidation"), Toast.LENGTH_SHORT).show();
				} 
			}
			@Override
			public void onFailure(String url, int statusCode, HttpRequest.Error error) {
				progressBar.cancel();
			}
		});
	}
	
	/**
	 * desc:如果没有初始化，则返回重启应用
	 */
	private void showRestartAppDialog(){
		// The dialog offers only a restart button, which calls Util.restartAPP.
		new AlertDialog.Builder(activity).setTitle(Resource.getString(activity, "peldelia_prompt"))  
       .setMessage(Resource.getString(activity, "peldelia_restart_app_message"))  
       .setPositiveButton(Resource.getString(activity, "peldelia_restart_app"), new DialogInterface.OnClickListener() {  
	           @Override  
	           public void onClick(DialogInterface dialog, int which) {  
	        	   dialog.cancel();
	        	   Util.restartAPP(activity);
	           }  
       }).show();  
	}
	
	private void showRepeatLoginAppDialog(){
		new AlertDialog.Builder(activity).setTitle(Resource.getString(activity, "peldelia_prompt"))  
       .setMessage(Resource.getString(activity, "peldelia_repeat_login"))  
       .setPositiveButton(Resource.getString(activity, "peldelia_confirm"), new DialogInterface.OnClickListener() {  
	           @Override  
	           public void onClick(DialogInterface dialog, int which) {  
	        	   // Float button creation is posted to the UI thread before the dialog closes and
	        	   // all tracked activities are finished.
	        	   activity.runOnUiThread(new Runnable() {

	    				@Override
	    				public void run() {
	    					PeldeLiaSDK.getInstance().createFloatButton(); 
    					}
    				});
	        	   dialog.cancel();
	        	   PeldeliaManager.getPeldeliaManager().finishAllActivity();
	           }  
       }).show();
	}

}
