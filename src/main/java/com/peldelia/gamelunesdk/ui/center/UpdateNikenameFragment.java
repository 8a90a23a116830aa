/*
 * Changes the nickname of the user passed in the fragment arguments, showing the old name and
 * taking a new one. A button click validates the input, then checks the token expiries. It either
 * sends the user to the shortcut login, refreshes the token and then updates, or updates at once.
 * refreshToken and nikenameUpdate call each other through their callbacks, and the progress dialog
 * stays open until one of them ends the chain. On success the name is written to the local user
 * row, the target fragment receives it under request code 1, and this fragment is popped.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.ui.BaseFragment;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import org.json.JSONException;

@SuppressLint("ShowToast")
public class UpdateNikenameFragment extends BaseFragment implements View.OnClickListener
{

	private ImageButton imgbtn_back, imgbtn_close;
	private TextView txt_old_nikename;
	private EditText edit_new_nikename;
	private Button btn_confirm_update;

	private User user;

	private String nickName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(Resource.getLayout(activity, "peldelia_update_nikename"), container, false);
		initVersion(view);
		imgbtn_back = (ImageButton) view.findViewById(Resource.getId(activity, "peldelia_imgbtn_back"));
		imgbtn_close = (ImageButton) view.findViewById(Resource.getId(activity, "peldelia_imgbtn_close"));
		txt_old_nikename = (TextView) view.findViewById(Resource.getId(activity, "peldelia_txt_old_nikename"));
		edit_new_nikename = (EditText) view.findViewById(Resource.getId(activity, "peldelia_edit_new_nikename"));
		btn_confirm_update = (Button) view.findViewById(Resource.getId(activity, "peldelia_btn_confirm_update"));

		user = (User) getArguments().getSerializable("user");
		// The arguments must hold a User under "user". It is read here at once to fill in the old
		// name, so a missing user fails as soon as the view is created.
		txt_old_nikename.setText(user.getNickName());

		btn_confirm_update.setOnClickListener(this);
		imgbtn_close.setOnClickListener(this);
		imgbtn_back.setOnClickListener(this);

		return view;
	}

	/**
	 * The new name is not trimmed, so a name made only of spaces passes the empty check and is
	 * left to the length rule in Util.isNikenameLenght.
	 */
	private boolean isVerify()
	{
		boolean valid = false;
		if (TextUtils.isEmpty(this.edit_new_nikename.getText().toString()))
		{
			Toast.makeText(activity, Resource.getString(activity, "peldelia_nickname_cannot_empty"), Toast.LENGTH_LONG).show();
		}
		else if (!Util.isNikenameLenght(this.edit_new_nikename.getText().toString()))
		{
			Toast.makeText(activity, Resource.getString(activity, "peldelia_nickname_rule_length"), Toast.LENGTH_LONG).show();
		}
		else
		{
			valid = true;
		}

		return valid;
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
		else if (v.equals(btn_confirm_update) && !Util.isFastClick() && isVerify())
		{
			// The name is kept in a field, so the retry that follows a token refresh sends the
			// same name even if the text is edited in the meantime.
			nickName = edit_new_nikename.getText().toString();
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
				nikenameUpdate();

			}
		}
	}

	private void refreshToken()
	{
		// A successful refresh replaces the held user and its stored row, then retries
		// nikenameUpdate. Only status 9777 with res 4 shows the server message and leads to the
		// shortcut login.
		Request.getInstance().reflushTokenLogin(activity, user.getRefreshToken(), user.getUserId(), new HttpCallbackListener()
		{
			@Override
			public void onSuccess(String url, String data, String time)
			{
				try
				{
					user = Request.getInstance().paresJsonForUser(data, time);
					Request.getInstance().changeUserDB(user, activity);
					nikenameUpdate();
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

	private void nikenameUpdate()
	{
		Request.getInstance().updateNickname(activity, nickName, new HttpCallbackListener()
		{
			@Override
			public void onSuccess(String url, String data, String time)
			{
				// When the fragment is detached, this returns before closing the dialog and before
				// updating the database.
				if (!isAdded()) return;
				progressBar.cancel();
				UserDao userDao = UserDao.getInstance(activity);
				// The row is chosen by the application's current user id, not by the user held in
				// this fragment.
				userDao.updateByIdForNickName(application.getUser().getUserId(), nickName);
				userDao.close();
				sendResult();
				getFragmentManager().popBackStackImmediate();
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
		if (getTargetFragment() != null)
		{
			Intent intent = new Intent();
			// The name is read again from the field rather than from nickName, so it is whatever
			// the field shows at this moment. The receiver gets only this string, not a User.
			intent.putExtra("nickName", edit_new_nikename.getText().toString());
			getTargetFragment().onActivityResult(1, Activity.RESULT_OK, intent);
		}
	}

}
