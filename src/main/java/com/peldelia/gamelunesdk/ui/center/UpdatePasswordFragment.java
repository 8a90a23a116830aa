/*
 * Lets a user change a password: onCreateView binds the three password fields and the buttons, and
 * reads the User passed in the arguments under "user". A tap on the update button runs the checks
 * in isVerify, then calls passwordUpdate directly, calls refreshToken first, or sends the user to
 * the shortcut login, depending on two Util checks of the User's expiry values. refreshToken and
 * passwordUpdate chain through their callbacks. A refresh success saves the returned User and
 * retries the update, and an update failure with httpcode 9777 and error.res 4 starts a refresh.
 * On success the new User is saved, handed to the target fragment with request code 3, and this
 * fragment pops itself off the back stack.
 */
package com.peldelia.gamelunesdk.ui.center;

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

/**
 * 修改密码
 */
public class UpdatePasswordFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton imgbtn_back, imgbtn_close;
    private Button      btn_update_password;
    private EditText    edit_old_password, edit_new_password, edit_again_new_password;
    /**
     * Starts as the User from the arguments and is replaced by the parsed server response after
     * each successful refresh or update, so later requests and sendResult use the newest User.
     */
    private User        user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(Resource.getLayout(activity, "peldelia_update_password"), container, false);
        initVersion(contentView);
        
        imgbtn_back = (ImageButton) contentView.findViewById(Resource.getId(activity, "peldelia_imgbtn_back"));
        imgbtn_close = (ImageButton) contentView.findViewById(Resource.getId(activity, "peldelia_imgbtn_close"));
        edit_old_password = (EditText) contentView.findViewById(Resource.getId(activity, "peldelia_edit_old_password"));
        edit_new_password = (EditText) contentView.findViewById(Resource.getId(activity, "peldelia_edit_new_password"));
        edit_again_new_password = (EditText) contentView.findViewById(Resource.getId(activity, "peldelia_edit_again_new_password"));
        btn_update_password = (Button) contentView.findViewById(Resource.getId(activity, "peldelia_btn_update_password"));
        btn_update_password.setOnClickListener(this);
        imgbtn_close.setOnClickListener(this);
        imgbtn_back.setOnClickListener(this);

        // The caller must supply arguments that hold a User under "user". A missing bundle throws
        // here, and a missing entry leaves user null, which onClick later dereferences.
        user = (User) getArguments().getSerializable("user");
        return contentView;
    }

    /**
     * Checks the fields in a fixed order, stops at the first failure, shows one toast for it and
     * returns false. The old password goes through the same four checks as the new one: non-empty,
     * then the three Util rules. After that the new password must differ from the old, and the
     * confirmation must be non-empty and equal to the new one. Example: identical old and new
     * values that pass every rule stop at the sameness check with peldelia_password_old_new_same.
     */
    private boolean isVerify() {
        if (TextUtils.isEmpty(edit_old_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_cannot_empty"), Toast.LENGTH_LONG).show();
        } else if (!Util.isPasswordTo(edit_old_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule_to"), Toast.LENGTH_LONG).show();
        } else if (!Util.isPasswordLenght(edit_old_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule_length"), Toast.LENGTH_LONG).show();
        } else if (!Util.isPassword(edit_old_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule"), Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(edit_new_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_cannot_empty"), Toast.LENGTH_LONG).show();
        } else if (!Util.isPasswordTo(edit_new_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule_to"), Toast.LENGTH_LONG).show();
        } else if (!Util.isPasswordLenght(edit_new_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule_length"), Toast.LENGTH_LONG).show();
        } else if (!Util.isPassword(edit_new_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule"), Toast.LENGTH_LONG).show();
        } else if (edit_old_password.getText().toString().equals(edit_new_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_old_new_same"), Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(edit_again_new_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_cannot_empty"), Toast.LENGTH_LONG).show();
        } else if (!edit_new_password.getText().toString().equals(edit_again_new_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_inconformity"), Toast.LENGTH_LONG).show();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Sends the stored refresh token and user id. On success it parses and saves the returned
     * User, then retries passwordUpdate with the same field text. The progress bar stays shown
     * across that retry and is cancelled here only on failure or a parse error.
     */
    private void refreshToken() {
        Request.getInstance().reflushTokenLogin(activity, user.getRefreshToken(), user.getUserId(), new HttpCallbackListener() {
            @Override
            public void onSuccess(String url, String json, String time) {
                try {
                    user = Request.getInstance().paresJsonForUser(json, time);
                    Request.getInstance().changeUserDB(user, activity);
                    passwordUpdate();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.cancel();
                }
            }

            @Override
            public void onFailure(String url, int httpcode, HttpRequest.Error error) {
                progressBar.cancel();
                // Only this code pair shows the server's message and sends the user to the
                // shortcut login. Any other failure just hides the progress bar without a message.
                if (httpcode == 9777 && error.res == 4) {
                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();
                    skipShortcutLoginFragment(user);
                }
            }
        });
    }

    /**
     * Reads the field text at call time, so a retry from refreshToken sends whatever the fields
     * hold then.
     */
    private void passwordUpdate() {
        Request.getInstance().updatePassword(activity, edit_old_password.getText().toString(), edit_new_password.getText().toString(), new HttpCallbackListener() {
            @Override
            public void onSuccess(String url, String json, String time) {
                progressBar.cancel();
                try {
                    user = Request.getInstance().paresJsonForUser(json, time);
                    Request.getInstance().changeUserDB(user, activity);
                    // The User is saved before this check, so the stored record is updated even if
                    // the fragment was detached while the request ran. Only the UI steps after it
                    // need the fragment attached.
                    if (!isAdded()) return;
                    sendResult();
                    // sendResult runs before the pop, so the target fragment receives the new User
                    // before this fragment leaves.
                    getFragmentManager().popBackStackImmediate();
                    Toast.makeText(activity, Resource.getString(activity, "peldelia_update_ok"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String url, int httpcode, HttpRequest.Error error) {
                // This code pair runs refreshToken, which calls passwordUpdate again on success.
                // The progress bar is left showing for that retry.
                if (httpcode == 9777 && error.res == 4) {
                    refreshToken();
                } else {
                    progressBar.cancel();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.equals(imgbtn_back)) {
            getFragmentManager().popBackStackImmediate();
        } else if (v.equals(imgbtn_close)) {

            // Close recreates the float button on the UI thread and then finishes the hosting
            // activity, rather than only popping this fragment.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PeldeLiaSDK.getInstance().createFloatButton();
                }
            });

            activity.finish();
        } else if (v.equals(btn_update_password)) {
            // Taps for which Util.isFastClick returns true are ignored before any check or request
            // runs.
            if (Util.isFastClick())
                return;
            if (isVerify()) {
                // There are three outcomes. When both Util expiry checks return true, a toast is
                // shown and the user goes to the shortcut login with no request. When only the
                // first returns true, the token is refreshed and the update follows from its
                // callback. Otherwise the update is sent directly. The progress bar is shown only
                // on the two request paths.
                if (Util.isAccessToken(user.getAccessExpires())) {
                    if (Util.isRefreshToken(user.getRefreshExpires())) {
                        Toast.makeText(activity, Resource.getString(activity, "peldelia_tips_login_token_overdue"), Toast.LENGTH_LONG).show();
                        skipShortcutLoginFragment(user);
                    } else {
                        progressBar.show();
                        refreshToken();
                    }
                } else {
                    progressBar.show();
                    passwordUpdate();
                }
            }
        }
    }

    /**
     * Hands the updated User to the fragment that set this one as its target, using request code 3
     * and RESULT_OK. Does nothing when no target is set.
     */
    private void sendResult() {
        if (getTargetFragment() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("user", user);
        getTargetFragment().onActivityResult(3, Activity.RESULT_OK, intent);
    }

}
