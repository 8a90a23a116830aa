/*
 * Offers a one-tap login for an account already saved on the device, or moves to the login
 * selection screen when no saved account remains. onCreateView loads every saved User from
 * UserDao, selects the first one, and shows its nickname and account-type icon. The spinner dialog
 * lets the user pick an account or delete one. Pressing login checks the stored expiry values and
 * then calls login, refreshToken or dropCurrentUser. login and refreshToken can call each other,
 * and each removal ends in spinnerChange or skipLoginSelectFragment.
 */
package com.peldelia.gamelunesdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.ui.adapter.UserAdapter;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;
import com.peldelia.gamelunesdk.view.URLSpanNoUnderline;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutLoginFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout spinner;
    private Button btn_login;
    private TextView txt_login_change,txt_username;
    private ImageView img_channel;
    /**
     * All saved accounts in the order selectAll returns them; the list shrinks in place on
     * deletion, and row positions from the dialog index straight into it.
     */
    private List<User> userAll;
    /**
     * Account currently chosen for login; it can be null after a deletion until spinnerChange
     * reselects the first entry.
     */
    private User user;
    /**
     * Kept so the delete callback inside the adapter can close the chooser when the last account
     * is removed.
     */
    private AlertDialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View inflate = inflater.inflate(Resource.getLayout(activity, "peldelia_loginshortcut"), container,false);
		initVersion(inflate);
		spinner=(RelativeLayout)inflate.findViewById(Resource.getId(activity, "peldelia_spinner"));
		img_channel=(ImageView)inflate.findViewById(Resource.getId(activity, "peldelia_img_channel"));
		txt_username=(TextView)inflate.findViewById(Resource.getId(activity, "peldelia_txt_username"));
		btn_login=(Button)inflate.findViewById(Resource.getId(activity, "peldelia_btn_login"));
		txt_login_change=(TextView)inflate.findViewById(Resource.getId(activity, "peldelia_txt_login_change"));
		TextView txt_sign_privacy_policy_and_service_terms=(TextView)inflate.findViewById(Resource.getId(activity, "peldelia_txt_login_privacy_policy_and_service_terms"));
		SpannableString sp=new SpannableString(txt_sign_privacy_policy_and_service_terms.getText().toString());
		// The resource text is compiled as a regular expression, and every match in the terms line
		// gets a bold link span; e.g. a line containing the phrase twice gets two links.
		Pattern p = Pattern.compile(getString(Resource.getString(activity, "peldelia_privacy_policy")));
		Matcher m=p.matcher(txt_sign_privacy_policy_and_service_terms.getText().toString());
		while (m.find()) {
			int start=m.start();
			int end=m.end();
			sp.setSpan(new URLSpanNoUnderline(Util.getPrivacyPolicy(activity)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		p =Pattern.compile(getString(Resource.getString(activity, "peldelia_service_terms")));
		m=p.matcher(txt_sign_privacy_policy_and_service_terms.getText().toString());
		while (m.find()) {
			int start=m.start();
			int end=m.end();
			sp.setSpan(new URLSpanNoUnderline(Util.getServiceTerms(activity)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		txt_sign_privacy_policy_and_service_terms.setText(sp);
		// LinkMovementMethod is needed for the URL spans to react to taps.
		txt_sign_privacy_policy_and_service_terms.setMovementMethod(LinkMovementMethod.getInstance());
		
		btn_login.setOnClickListener(this);
		txt_login_change.setOnClickListener(this);
		spinner.setOnClickListener(this);
		
		// Saved accounts are read once here, and the DAO is closed right after the read.
		UserDao userDao = UserDao.getInstance(activity);
		userAll = userDao.selectAll();
		userDao.close();
		// With no saved account there is nothing to offer, so the fragment switches straight to
		// the selection screen.
		if(userAll.size()==0){
			skipLoginSelectFragment();
		}else{
			user=userAll.get(0);
			spinnerChange();
			txt_login_change.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			txt_login_change.getPaint().setAntiAlias(true);
			setImageType();
		}
		return inflate;
	}


	/**
	 * Keeps user if it is still in userAll, otherwise falls back to the first entry. With an empty
	 * list it changes nothing, so callers handle the empty case first. Only the nickname text is
	 * updated, not the icon.
	 */
	private void spinnerChange(){
		if(user!=null&&userAll.contains(user)){
			txt_username.setText(user.getNickName()); 
		} else{
			if(userAll.size()>0){
				user=userAll.get(0);
				txt_username.setText(user.getNickName());
			}
		}
	}
	
	/**
	 * Maps the account type to its small channel icon; a type matching none of the four constants
	 * leaves the previous image. Requires user to be non-null.
	 */
	private void setImageType(){
		if(user.getUserType().equals(Constants.AccountType_Guest)){
			img_channel.setImageResource(Resource.getDrawable(activity, "peldelia_phone_small_b"));
		}else if(user.getUserType().equals(Constants.AccountType_GL)){
			img_channel.setImageResource(Resource.getDrawable(activity, "peldelia_gl_small_b"));
		}else if(user.getUserType().equals(Constants.AccountType_GooglePlus)){
			img_channel.setImageResource(Resource.getDrawable(activity, "peldelia_google_plus_small_b"));
		}else if(user.getUserType().equals(Constants.AccountType_Facebook)){
			img_channel.setImageResource(Resource.getDrawable(activity, "peldelia_facebook_small_b"));
		}
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that Util.isFastClick flags are ignored, so a double tap does not open two
		// dialogs or start two logins.
		if(!Util.isFastClick()){
			if(v.equals(spinner)){
				AlertDialog.Builder builder =new AlertDialog.Builder(activity);
				// The adapter's own click listener deletes a row, while the dialog's item listener
				// selects one.
				builder.setAdapter(new UserAdapter(userAll,activity,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row's tag holds its position in userAll as text; e.g. tag "2"
						// removes the third account from the list and from the database.
						User info = userAll.get(Integer.valueOf(v.getTag().toString()));
						userAll.remove(info);
						UserDao userDao =UserDao.getInstance(activity);
						userDao.deleteById(info.getUserId());
						userDao.close();
						// Clearing user lets spinnerChange fall back to the first remaining
						// account.
						if(info.equals(user)){
							user=null;
						}
						if(userAll.size()==0){
							dialog.cancel();
							skipLoginSelectFragment();
						}else{
							spinnerChange();
						}
					}
				}), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						// which is the tapped row's index into userAll.
						user=userAll.get(which);
						spinnerChange();
						setImageType();
						dialog.cancel();
					}
				});		
				dialog= builder.show();
			}else if(v.equals(btn_login)){//进入游戏
				// When isAccessToken and isRefreshToken both report true, a toast is shown and the
				// account is deleted. When only isAccessToken is true, the token is refreshed
				// first. Otherwise the stored access token is used directly.
				if (user!=null) {
					if (Util.isAccessToken(user.getAccessExpires())) {
						if (Util.isRefreshToken(user.getRefreshExpires())) {
							Toast.makeText(activity, Resource.getString(activity, "peldelia_tips_login_token_overdue"), Toast.LENGTH_SHORT).show();
							dropCurrentUser();
						} else {
							progressBar.show();
							refreshToken();
						}
					}else{
						progressBar.show();
						login();
					}
				}
			} else if(v.equals(txt_login_change)){
				skipLoginSelectFragment();
			}
		}
	}
	
	/**
	 * Exchanges the stored refresh token for new user data, then logs in with it. The progress bar
	 * stays up across both requests and is cancelled here only on a parse error or a failure.
	 */
	private void refreshToken() {
		Request.getInstance().reflushTokenLogin(activity, user.getRefreshToken(), user.getUserId(), new HttpCallbackListener() {
			@Override
			public void onSuccess(String url, String response,String logintime) {
				try {
					user = Request.getInstance().paresJsonForUser(response, logintime);
					login();
				} catch (JSONException e) {
					e.printStackTrace();
					progressBar.cancel();
				}
			}
			@Override
			public void onFailure(String url, int code, HttpRequest.Error error) {
				if (!isAdded()) return;
				progressBar.cancel();
				// Only error code 9777 with res 4 removes the account; any other failure keeps the
				// account for another try.
				if(code==9777){
					if(error.res==4){
						dropCurrentUser();
					}
				}
			}
		});
	}

	/**
	 * Logs in with the stored tokens and copies the returned openId and userInfo fields onto user.
	 * It then publishes user to the application and hands it to responseLogin. A missing JSON key
	 * throws, and the login stops after the progress bar has already been cancelled.
	 */
	private void login(){
		Request.getInstance().tokenLogin(activity, user.getAccessToken(), user.getRefreshToken(), user.getUserId(), new HttpCallbackListener() {
			@Override
			public void onSuccess(String url, String response,String logintime) {
				if (!isAdded()) return;
				progressBar.cancel();
				try {
					JSONObject jsonObject =new JSONObject(response);
					user.setOpenId(jsonObject.getString("openId"));
					JSONObject userInfo = jsonObject.getJSONObject("userInfo");
					user.setUserId(userInfo.getString("uid"));
					user.setUserType(userInfo.getString("type"));
					user.setNickName(userInfo.getString("nickName"));
					user.setEmail(userInfo.getString("email"));
					user.setUserBind(userInfo.getString("bind"));
					user.setLogintime(logintime);
					application.setUser(user);
					Request.getInstance().responseLogin(user, activity);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(String url, int code, HttpRequest.Error error) {
				// Code 9777 with res 4 triggers a refresh, and a successful refresh calls login
				// again, so the two methods can alternate while the server keeps returning that
				// error.
				if(code==9777&&error.res==4){
					refreshToken();
				}else{
					progressBar.cancel();
				}
			}
		});
	}
	
	@SuppressLint("ShowToast")
	private void dropCurrentUser() {
		UserDao userDao =UserDao.getInstance(activity);
		userDao.deleteById(user.getUserId());
		userDao.close();
		userAll.remove(user);
		user=null;
		if(userAll.size()==0){
			skipLoginSelectFragment();
		}else{
			spinnerChange();
		}
	}

	/**
	 * Reports the back key as handled (true), so it does nothing on this screen; every other key
	 * returns false.
	 */
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return false;
		}
	}
}
