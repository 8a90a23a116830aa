/*
 * Upgrades the user passed in the fragment arguments to a named account with a username, email and
 * password. It reuses the registration layout, with the policy text hidden and the button
 * relabelled. A click on the button runs local validation, a fast-click guard and a check of the
 * stored token expiries. It then either sends the user to the shortcut login, refreshes the token
 * first, or calls the upgrade directly. refreshToken and accountUpgrade call each other from their
 * callbacks, and the progress dialog stays open across that chain until one of its endings closes
 * it. On success the new user is stored, handed to the target fragment under request code 4, and
 * this fragment is popped.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.ui.BaseFragment;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import org.json.JSONException;

public class AccountUpgradeFragment extends BaseFragment implements View.OnClickListener
{

	private ImageButton imgbtn_back;
	private ImageButton imgbtn_close;

	private EditText edit_username;
	private EditText edit_email;
	private EditText edit_password;
	private EditText edit_again_password;

	private Button btn_upgrade;

	private User user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mView = inflater.inflate(Resource.getLayout(activity, "peldelia_register"), container, false);
		this.imgbtn_back = (ImageButton) mView.findViewById(Resource.getId(activity, "peldelia_imgbtn_back"));
		this.imgbtn_close = (ImageButton) mView.findViewById(Resource.getId(activity, "peldelia_imgbtn_close"));
		this.edit_username = (EditText) mView.findViewById(Resource.getId(activity, "peldelia_edit_username"));
		this.edit_email = (EditText) mView.findViewById(Resource.getId(activity, "peldelia_edit_email"));
		this.edit_password = (EditText) mView.findViewById(Resource.getId(activity, "peldelia_edit_password"));
		this.edit_again_password = (EditText) mView.findViewById(Resource.getId(activity, "peldelia_edit_again_password"));
		this.btn_upgrade = (Button) mView.findViewById(Resource.getId(activity, "peldelia_btn_register"));

		// These filters stop input at the maximum lengths while it is typed; the email field has
		// no filter, so only isVerify checks it.
		this.edit_username.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Util.ACCOUNT_MAX_LENGTH) });
		this.edit_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Util.PASSWORD_MAX_LENGTH) });
		this.edit_again_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Util.PASSWORD_MAX_LENGTH) });
		mView.findViewById(Resource.getId(activity, "peldelia_txt_sign_privacy_policy_and_service_terms")).setVisibility(View.GONE);
		this.btn_upgrade.setText(Resource.getString(activity, "peldelia_account_upgrade"));

		this.btn_upgrade.setOnClickListener(this);
		this.imgbtn_back.setOnClickListener(this);
		this.imgbtn_close.setOnClickListener(this);

		initVersion(mView);

		// The arguments must carry a serializable User under "user"; the click and token paths
		// read its tokens and expiries without a null check.
		user = (User) getArguments().getSerializable("user");

		return mView;
	}

	/**
	 * Checks run in a fixed order, and only the first failing rule shows a toast. The account and
	 * email are trimmed, but the passwords are taken as typed. The password rules apply to the
	 * first field only; the second field need only equal it.
	 */
	private boolean isVerify()
	{
		boolean valid = false;
		String account = this.edit_username.getText().toString().trim();
		if (TextUtils.isEmpty(account))
		{
			Toast.makeText(activity, Resource.getString(activity, "peldelia_account_cannot_empty"), Toast.LENGTH_LONG).show();
		}
		else if (!Util.isAccountTo(account))
		{
			Toast.makeText(activity, Resource.getString(activity, "peldelia_account_rule_to"), Toast.LENGTH_LONG).show();
		}
		else if (!Util.isAccountLenght(account))
		{
			Toast.makeText(activity, Resource.getString(activity, "peldelia_account_rule_length"), Toast.LENGTH_LONG).show();
		}
		else if (!Util.isAccount(account))
		{
			Toast.makeText(activity, Resource.getString(activity, "peldelia_account_rule"), Toast.LENGTH_LONG).show();
		}
		else
		{
			String email = this.edit_email.getText().toString().trim();
			if (TextUtils.isEmpty(email))
			{
				Toast.makeText(activity, Resource.getString(activity, "peldelia_email_cannot_empty"), Toast.LENGTH_LONG).show();
			}
			else if (!Util.isEmail(email))
			{
				Toast.makeText(activity, Resource.getString(activity, "peldelia_email_input_true"), Toast.LENGTH_LONG).show();
			}
			else if (TextUtils.isEmpty(this.edit_password.getText().toString()) || TextUtils.isEmpty(this.edit_again_password.getText().toString()))
			{
				Toast.makeText(activity, Resource.getString(activity, "peldelia_password_cannot_empty"), Toast.LENGTH_LONG).show();
			}
			else
			{
				if (!Util.isPasswordTo(this.edit_password.getText().toString()))
				{
					Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule_to"), Toast.LENGTH_LONG).show();
				}
				else if (!Util.isPasswordLenght(this.edit_password.getText().toString()))
				{
					Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule_length"), Toast.LENGTH_LONG).show();
				}
				else if (!Util.isPassword(this.edit_password.getText().toString()))
				{
					Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule"), Toast.LENGTH_LONG).show();
				}
				else if (!this.edit_password.getText().toString().equals(edit_again_password.getText().toString()))
				{
					Toast.makeText(activity, Resource.getString(activity, "peldelia_password_inconformity"), Toast.LENGTH_LONG).show();
				}
				else
				{
					valid = true;
				}
			}
		}
		return valid;
	}

	/**
	 * On success, the server response replaces the held user and its database row before the
	 * upgrade is retried, so accountUpgrade sends the new token. Only status 9777 with res 4 leads
	 * to the shortcut login; any other failure just closes the dialog without a message.
	 */
	private void refreshToken()
	{
		Request.getInstance().reflushTokenLogin(activity, user.getRefreshToken(), user.getUserId(), new HttpCallbackListener()
		{
			@Override
			public void onSuccess(String url, String data, String time)
			{
				try
				{
					user = Request.getInstance().paresJsonForUser(data, time);
					Request.getInstance().changeUserDB(user, activity);
					accountUpgrade();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					progressBar.cancel();
				}
			}

			@Override
			public void onFailure(String url, int statuscode, HttpRequest.Error error)
			{
				progressBar.cancel();
				if (statuscode == 9777 && error.res == 4)
				{
					Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();
					skipShortcutLoginFragment(user);
				}
			}
		});
	}

	private void accountUpgrade()
	{
		Request.getInstance().accountUpgrade(activity, this.edit_username.getText().toString().trim(), this.edit_password.getText().toString(), this.edit_email.getText().toString().trim(),
				new HttpCallbackListener()
				{

					@Override
					public void onSuccess(String url, String data, String time)
					{
						// The dialog is closed before the isAdded check, so it is dismissed even
						// if the fragment has already been detached.
						progressBar.cancel();
						PeldeLiaSDK.getInstance().eventMonitorForAccountUpgrade();
						try
						{
							user = Request.getInstance().paresJsonForUser(data, time);
							// The database receives the new user even when the fragment is
							// detached. Only the result and the back-stack pop are skipped then,
							// because both need an attached fragment.
							Request.getInstance().changeUserDB(user, activity);
							if (!isAdded()) return;
							sendResult();
							getFragmentManager().popBackStackImmediate();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String url, int statuscode, HttpRequest.Error error)
					{
						// token rejected by the server: refresh it and retry
						if (statuscode == 9777 && error.res == 4)
						{
							refreshToken();
						}
						else
						{
							progressBar.cancel();
						}
					}
				});
	}

	private void sendResult()
	{
		// Nothing is sent when no target fragment was set. Request code 4 keeps this result apart
		// from the email (2) and nickname (1) screens.
		if (getTargetFragment() != null)
		{
			Intent intent = new Intent();
			intent.putExtra("user", user);
			getTargetFragment().onActivityResult(4, Activity.RESULT_OK, intent);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.equals(this.imgbtn_back))
		{
			getFragmentManager().popBackStackImmediate();
		}
		else if (v.equals(this.imgbtn_close))
		{
			// onClick runs on the UI thread, so runOnUiThread runs the task at once, creating the
			// float button before the activity finishes.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					PeldeLiaSDK.getInstance().createFloatButton();
				}
			});
			activity.finish();
		}
		else
		{
			if (isVerify())
			{
				if (!Util.isFastClick())
				{
					// When Util.isAccessToken is true for the access expiry, the refresh expiry
					// decides the path. If Util.isRefreshToken is also true, the user goes to the
					// shortcut login; otherwise the token is refreshed and the upgrade follows
					// from the refresh callback.
					if (Util.isAccessToken(user.getAccessExpires()))
					{
						if (Util.isRefreshToken(user.getRefreshExpires()))
						{
							Toast.makeText(activity, Resource.getString(activity, "peldelia_tips_login_token_overdue"), Toast.LENGTH_LONG).show();
							skipShortcutLoginFragment(user);
						}
						else
						{
							progressBar.show();
							refreshToken();
						}
					}
					else
					{
						progressBar.show();
						accountUpgrade();
					}
				}
			}
		}
	}

}
