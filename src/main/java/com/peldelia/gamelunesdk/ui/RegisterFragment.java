/*
 * Shows an account registration form and checks its fields before sending them. isVerify tests the
 * username, then the email, then the password fields, and shows a toast only for the first rule
 * that fails. onClick sends the register request only when the click is not too fast after the
 * last one and isVerify passes. On success, it parses the reply into a User and hands it to
 * Request.responseLogin. onCreateView also turns the privacy policy and service terms phrases in a
 * text view into bold, clickable links.
 */
package com.peldelia.gamelunesdk.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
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

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;
import com.peldelia.gamelunesdk.view.URLSpanNoUnderline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {
	
	private Button btn_register;
	private EditText edit_username;
	private EditText edit_password;
	private EditText edit_again_password;
	private EditText edit_email;
	private ImageButton imgbtn_back;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    	View view = inflater.inflate(Resource.getLayout(activity, "peldelia_register"), container, false);
    	
    	initVersion(view);
    	
    	imgbtn_back = (ImageButton) view.findViewById(Resource.getId(activity, "peldelia_imgbtn_back"));
    	View imgbtn_close = view.findViewById(Resource.getId(activity, 
				"peldelia_imgbtn_close"));
		// This screen hides its close button, so only the back button is shown.
		imgbtn_close.setVisibility(View.GONE);
		
		edit_username = (EditText) view.findViewById(Resource.getId(activity, "peldelia_edit_username"));
		edit_email = (EditText) view.findViewById(Resource.getId(activity, "peldelia_edit_email"));
		edit_password = (EditText) view.findViewById(Resource.getId(activity, "peldelia_edit_password"));
		edit_again_password = (EditText) view.findViewById(Resource.getId(activity, "peldelia_edit_again_password"));
		btn_register = (Button) view.findViewById(Resource.getId(activity, "peldelia_btn_register"));
		
		// The length filters cap how much can be typed, while isVerify still checks the length
		// rules itself.
		edit_username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Util.ACCOUNT_MAX_LENGTH)});
		edit_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Util.PASSWORD_MAX_LENGTH)});
		edit_again_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Util.PASSWORD_MAX_LENGTH)});
		
		//隐私政策和服务条款
		TextView txt_privacyANDservice = (TextView) view.findViewById(Resource.getId(activity, "peldelia_txt_sign_privacy_policy_and_service_terms"));
		
		// Spans are added to a copy of the text, and the copy is set back on the view once all
		// links are in place.
		SpannableString sp = new SpannableString(txt_privacyANDservice.getText().toString());

		// The localized phrase is compiled as a regular expression, and each place it occurs in
		// the text gets a link and a bold span.
		Pattern p = Pattern.compile(getString(Resource.getString(activity, "peldelia_privacy_policy")));
		Matcher m = p.matcher(txt_privacyANDservice.getText().toString());
		while (m.find()) {
		    int start = m.start();
		    int end = m.end();	
		    sp.setSpan(new URLSpanNoUnderline(Util.getPrivacyPolicy(activity)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    sp.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		p = Pattern.compile(getString(Resource.getString(activity, "peldelia_service_terms")));
		m = p.matcher(txt_privacyANDservice.getText().toString());
		while (m.find()) {
		    int start = m.start();
		    int end = m.end();	 
		    sp.setSpan(new URLSpanNoUnderline(Util.getServiceTerms(activity)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    sp.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		txt_privacyANDservice.setText(sp);
        // Without LinkMovementMethod, the URL spans would show but could not be tapped.
        txt_privacyANDservice.setMovementMethod(LinkMovementMethod.getInstance());
		
        btn_register.setOnClickListener(this);
        imgbtn_back.setOnClickListener(this);
        return view;
    }

	/**
	 * Returns true only when every check passes. The username and email are trimmed, but the
	 * passwords are checked and compared exactly as typed, spaces included.
	 */
	private boolean isVerify() {
		boolean valid = false;
		
		String uname = edit_username.getText().toString().trim();
		if (TextUtils.isEmpty(uname)) {
			Toast.makeText(activity, Resource.getString(activity, "peldelia_account_cannot_empty"), Toast.LENGTH_SHORT).show();
		}
		else if (!Util.isAccountTo(uname)) {
			Toast.makeText(activity, Resource.getString(activity, "peldelia_account_rule_to"), Toast.LENGTH_SHORT).show();
		}
		else if (!Util.isAccountLenght(uname)) {
			Toast.makeText(activity, Resource.getString(activity, "peldelia_account_rule_length"), Toast.LENGTH_SHORT).show();
		}
		else if (!Util.isAccount(uname)) {
			Toast.makeText(activity, Resource.getString(activity, "peldelia_account_rule"), Toast.LENGTH_SHORT).show();
		}
		else{
			
			String email = edit_email.getText().toString().trim();
			
			if (TextUtils.isEmpty(email)) {
				Toast.makeText(activity, Resource.getString(activity, "peldelia_email_cannot_empty"), Toast.LENGTH_SHORT).show();
			}
			else if (!Util.isEmail(email)) {
				Toast.makeText(activity, Resource.getString(activity, "peldelia_email_input_true"), Toast.LENGTH_SHORT).show();
			}
			else if (TextUtils.isEmpty(edit_password.getText().toString()) 
					|| TextUtils.isEmpty(edit_again_password.getText())) {
				Toast.makeText(activity, Resource.getString(activity, 
						"peldelia_password_cannot_empty"), Toast.LENGTH_SHORT).show();
			}
			else if (!Util.isPasswordTo(edit_password.getText().toString())){
				Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule_to"), Toast.LENGTH_SHORT).show();
			}
			else if (!Util.isPasswordLenght(edit_password.getText().toString())){
				Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule_length"), Toast.LENGTH_SHORT).show();
			}
			else if (!Util.isPassword(edit_password.getText().toString())) {
				Toast.makeText(activity, Resource.getString(activity, 
						"peldelia_password_rule"), Toast.LENGTH_SHORT).show();
			}
			else if (!edit_password.getText().toString().equals(edit_again_password.getText().toString())) {
				Toast.makeText(activity, Resource.getString(activity, 
						"peldelia_password_inconformity"), Toast.LENGTH_SHORT).show();
			}
			else {
				valid = true;
			}			
		}

		
		return valid;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(imgbtn_back)) {
			getFragmentManager().popBackStackImmediate();
		}
		else if (!Util.isFastClick() && isVerify()) {
			progressBar.show();
			// The username and email are sent trimmed, matching what isVerify checked. The
			// password is sent untrimmed.
			Request.getInstance().register(activity, edit_username.getText().toString().trim(),
					edit_password.getText().toString(), edit_email.getText().toString().trim(), new HttpCallbackListener() {
				@Override
				public void onSuccess(String url, String dataJson, String time) {
					progressBar.cancel();
					
					try {
						Toast.makeText(activity, Resource.getString(activity, "peldelia_register_ok"), Toast.LENGTH_SHORT).show();
						// If parsing the reply fails, the JSONException is printed and
						// responseLogin is skipped, although the success toast has already been
						// shown.
						User user = Request.getInstance().paresJsonForUser(dataJson, time);
						
						Request.getInstance().responseLogin(user, activity);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(String url, int statusCode, HttpRequest.Error error) {
					progressBar.cancel();
					// The server's error message is shown only for status 9777; any other failure
					// just hides the progress bar.
					if(statusCode == 9777){
						Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
