/*
 * Handles login with a typed account name and password, and links to the register and
 * forgot-password screens. onCreateView caps field lengths, turns the privacy policy and service
 * terms phrases into bold links, and wires the clicks. A login click validates the fields and
 * shows the progress bar. It then fetches an auth code and passes the code with the credentials to
 * Request.standardLogin.
 */
package com.peldelia.gamelunesdk.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;
import com.peldelia.gamelunesdk.view.URLSpanNoUnderline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StandardLoginFragment extends BaseFragment implements View.OnClickListener{
	private ImageButton imgbtn_back;
	private EditText edit_username, edit_password;
	private Button btn_login;
	private TextView txt_register,txt_forget_account_and_password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View inflate = inflater.inflate(Resource.getLayout(activity, "peldelia_standardlogin"), container, false);
		initVersion(inflate);
		imgbtn_back=(ImageButton)inflate.findViewById(Resource.getId(activity, "peldelia_imgbtn_back"));
		edit_username=(EditText)inflate.findViewById(Resource.getId(activity, "peldelia_edit_username"));
		edit_password=(EditText)inflate.findViewById(Resource.getId(activity, "peldelia_edit_password"));
		btn_login=(Button)inflate.findViewById(Resource.getId(activity, "peldelia_btn_login"));
		txt_register=(TextView)inflate.findViewById(Resource.getId(activity, "peldelia_txt_register"));
		txt_forget_account_and_password=(TextView)inflate.findViewById(Resource.getId(activity, "peldelia_txt_forget_account_and_password"));
		// Length filters cap input at the limits set in Util, so characters beyond them are
		// dropped as they are typed.
		edit_username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Util.ACCOUNT_MAX_LENGTH)});
		edit_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Util.PASSWORD_MAX_LENGTH)});
		TextView txt_sign_privacy_policy_and_service_terms=(TextView)inflate.findViewById(Resource.getId(activity, "peldelia_txt_login_privacy_policy_and_service_terms"));
		SpannableString sp=new SpannableString(txt_sign_privacy_policy_and_service_terms.getText().toString());
		Matcher m;
		// Each phrase resource is compiled as a regular expression, and every match gets a link
		// span plus bold; e.g. a phrase found twice yields two links.
		Pattern p= Pattern.compile(getString(Resource.getString(activity, "peldelia_privacy_policy")));
		m=p.matcher(txt_sign_privacy_policy_and_service_terms.getText().toString());
		while (m.find()){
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
		// Without LinkMovementMethod the link spans would not react to taps.
		txt_sign_privacy_policy_and_service_terms.setMovementMethod(LinkMovementMethod.getInstance());

		imgbtn_back.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		txt_register.setOnClickListener(this);
		txt_forget_account_and_password.setOnClickListener(this);
		// The underline flag makes the register and forgot-password texts look like links.
		txt_register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txt_register.getPaint().setAntiAlias(true);
		txt_forget_account_and_password.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txt_forget_account_and_password.getPaint().setAntiAlias(true);
		return inflate;
	}

	/**
	 * Checks the username first and the password second, so only the first missing field gets a
	 * toast. Whitespace-only input counts as filled because isEmpty tests only the length.
	 */
	private boolean isVerify() {
		boolean valid = false;
		if (TextUtils.isEmpty(edit_username.getText().toString())) {
			Toast.makeText(activity,Resource.getString(activity, "peldelia_account_cannot_empty"), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(edit_password.getText().toString())) {
			Toast.makeText(activity,Resource.getString(activity, "peldelia_password_cannot_empty"), Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public void onClick(View v) {
		// Back is handled before the fast-click guard, so it always responds and pops this
		// fragment off the back stack at once.
		if(v.equals(imgbtn_back)){
			getFragmentManager().popBackStackImmediate();
		}else if(!Util.isFastClick()){
			if(v.equals(btn_login)){/** 登陆*/
				if (isVerify()) {
					progressBar.show();

					// The auth code must be fetched before standardLogin, which receives the
					// progress bar; a JSON error or a request failure cancels the bar here
					// instead.
					Request.getInstance().getAuthCode(activity, new HttpCallbackListener() {
						@Override
						public void onSuccess(String url, String response, String logintime) {
							try {
								JSONObject jsonObject =new JSONObject(response);

								// The fields are read again at this point, so any text changed
								// while the auth request was pending is what gets sent.
								Request.getInstance().standardLogin(activity, progressBar, edit_username.getText().toString(), edit_password.getText().toString(),jsonObject.getString("authCode"));
							}catch (Exception e) {
								e.printStackTrace();
								progressBar.cancel();
							}
						}

						@Override
						public void onFailure(String url, int code, HttpRequest.Error error) {
							progressBar.cancel();
						}
					});
				}
			}else if(v.equals(txt_register)){
				// Replacing the peldelia_parent container and adding to the back stack lets the
				// back button return to this screen.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				RegisterFragment registerFragment = new RegisterFragment();
				transaction.replace(Resource.getId(getActivity(),"peldelia_parent"), registerFragment);
				transaction.addToBackStack("RegisterFragment");
				transaction.commit();
			}else if(v.equals(txt_forget_account_and_password)){
				// 忘记账号密码
				FragmentTransaction transaction =  getFragmentManager().beginTransaction();
				// Same pattern as registration, under its own back-stack name.
				ForgetPasssFragment forgetPasssFragment =new ForgetPasssFragment();
				transaction.replace(Resource.getId(getActivity(), "peldelia_parent"),forgetPasssFragment);
				transaction.addToBackStack("ForgetPasssFragment");
				transaction.commit();
			}
		}

	}
}
