/*
 * Shows the account center for the most recently stored user, inflating one layout for "GL"
 * accounts and another for every other account type, and routes each click to a sub-screen, logout
 * or closing. The user field is shared state: it is read from the database in onCreateView, passed
 * as the serialized "user" argument to each sub-fragment, replaced after a token refresh and
 * replaced again by results in onActivityResult. Changing the email runs a chain of calls: expiry
 * checks, then optionally refreshToken, which stores the new user and calls getCodeUpdateEmail,
 * which opens the email screen. progressBar is shown before the chain starts and is cancelled by
 * the callbacks that end it.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.impl.UserCenterCallBackValue;
import com.peldelia.gamelunesdk.ui.BaseFragment;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.PeldeliaManager;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends BaseFragment implements View.OnClickListener {
    private ImageButton imgbtn_close;
    private Button btn_logout, btn_account_upgrade;
    /**
     * Current account, handed to every sub-fragment and overwritten after a successful token
     * refresh or an OK activity result.
     */
    private User user;
    private TextView txt_nikename;
    private ImageView img_head, img_google, img_facebook, img_device, img_update;
    private TextView txt_password_update, txt_email_update;
    /**
     * Root view kept as a field so initViewGL and initViewDevice can look up views after
     * onCreateView has inflated it.
     */
    private View inflate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The DAO is closed right after the read, so no database handle stays open while the
        // screen is shown.
        user = UserDao.getInstance(activity).getLast();
        UserDao.getInstance(activity).close();
        // With no stored user the SDK logs out and null is returned, so the fragment shows no view
        // and no field below is bound.
        if (user == null) {
            PeldeLiaSDK.getInstance().GLLogout();
            return null;
        }
        if (user.getUserType().equals(Constants.AccountType_GL)) {//判断用户类型是否为GL类型的
            inflate = inflater.inflate(Resource.getLayout(activity, "peldelia_usercenter"), container, false);
        } else {
            inflate = inflater.inflate(Resource.getLayout(activity, "peldelia_usercenter_device"), container, false);
        }
        // Runs after inflation because it is given the new root view.
        initVersion(inflate);
        imgbtn_close = (ImageButton) inflate.findViewById(Resource.getId(activity, "peldelia_imgbtn_close"));
        img_head = (ImageView) inflate.findViewById(Resource.getId(activity, "peldelia_img_head"));
        txt_nikename = (TextView) inflate.findViewById(Resource.getId(activity, "peldelia_txt_nikename"));

        btn_logout = (Button) inflate.findViewById(Resource.getId(activity, "peldelia_btn_logout"));

        btn_logout.setOnClickListener(this);

        imgbtn_close.setOnClickListener(this);
        // The same type check picks which views to bind. Views that exist only in the other layout
        // stay null, for example btn_account_upgrade for a GL user.
        if (user.getUserType().equals(Constants.AccountType_GL)) {//判断用户类型是否为GL类型的
            initViewGL();
        } else {
            initViewDevice();
        }
        // Set for both layouts, after the type-specific setup.
        txt_nikename.setText(user.getNickName());
        return inflate;
    }

    /**
     * Device layout: alternate head image and the upgrade button, with no username, edit links or
     * bind icons.
     */
    private void initViewDevice() {
        img_head.setImageResource(Resource.getDrawable(activity, "peldelia_head_portrait_img_v"));
        btn_account_upgrade = (Button) inflate.findViewById(Resource.getId(activity, "peldelia_btn_account_upgrade"));
        btn_account_upgrade.setOnClickListener(this);
    }

    /**
     * GL layout: shows the username, makes nickname, password and email editable, and marks each
     * bound login method.
     */
    private void initViewGL() {
        TextView txt_username = (TextView) inflate.findViewById(Resource.getId(activity, "peldelia_txt_username"));
        img_update = (ImageView) inflate.findViewById(Resource.getId(activity, "peldelia_img_update"));
        txt_password_update = (TextView) inflate.findViewById(Resource.getId(activity, "peldelia_txt_password_update"));
        txt_email_update = (TextView) inflate.findViewById(Resource.getId(activity, "peldelia_txt_email_update"));

        img_device = (ImageView) inflate.findViewById(Resource.getId(activity, "peldelia_img_device"));
        img_facebook = (ImageView) inflate.findViewById(Resource.getId(activity, "peldelia_img_facebook"));
        img_google = (ImageView) inflate.findViewById(Resource.getId(activity, "peldelia_img_google"));

        txt_username.setText(user.getUsername());

        img_update.setOnClickListener(this);
        txt_password_update.setOnClickListener(this);
        txt_email_update.setOnClickListener(this);

        img_head.setImageResource(Resource.getDrawable(activity, "peldelia_head_portrait_img"));

        // setFlags replaces all paint flags with just the underline flag, so anti-aliasing has to
        // be switched back on after it.
        txt_password_update.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txt_password_update.getPaint().setAntiAlias(true);//抗锯齿
        txt_email_update.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txt_email_update.getPaint().setAntiAlias(true);//抗锯齿

        // userBind must be a JSON object with boolean keys device, facebook and google; a true
        // value swaps in the highlighted icon and false keeps the layout default. getBoolean
        // throws on a missing or non-boolean key, which skips the remaining checks; for example,
        // device true with facebook absent highlights only the device icon.
        try {
            JSONObject object = new JSONObject(user.getUserBind());
            if (object.getBoolean("device")) {
                img_device.setImageResource(Resource.getDrawable(activity, "peldelia_phone_small_b"));
            }
            if (object.getBoolean("facebook")) {
                img_facebook.setImageResource(Resource.getDrawable(activity, "peldelia_facebook_small_b"));
            }
            if (object.getBoolean("google")) {
                img_google.setImageResource(Resource.getDrawable(activity, "peldelia_google_plus_small_b"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Closing is not throttled: the float button is recreated on the UI thread and the
        // activity is finished.
        if (v.equals(imgbtn_close)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PeldeLiaSDK.getInstance().createFloatButton();
                }
            });
            PeldeliaManager.getPeldeliaManager().finishActivity();
        } else {
            // Every other click is dropped while Util.isFastClick reports true.
            if (!Util.isFastClick()) {//快速点击判断
                // Comparing with a field that was never bound in the current layout is always
                // false, so those branches cannot fire.
                if (v.equals(img_update)) {// 更新昵称
                    // Each sub-screen replaces the "peldelia_parent" container and is pushed on
                    // the back stack under its own name, so Back returns to this screen.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    UpdateNikenameFragment updateNikenameFragment = new UpdateNikenameFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", user);
                    updateNikenameFragment.setArguments(bundle);
                    transaction.replace(Resource.getId(activity, "peldelia_parent"), updateNikenameFragment);
                    transaction.addToBackStack("UpdateNikenameFragment");
                    transaction.commit();
                } else if (v.equals(btn_logout)) {//注销登录
                    PeldeLiaSDK.getInstance().GLLogout();
                } else if (v.equals(txt_password_update)) {//更改密码
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", user);
                    updatePasswordFragment.setArguments(bundle);
                    transaction.replace(Resource.getId(activity, "peldelia_parent"), updatePasswordFragment);
                    transaction.addToBackStack("UpdatePasswordFragment");
                    transaction.commit();
                } else if (v.equals(txt_email_update)) {//更换邮箱
                    // When Util.isAccessToken reports true for the access expiry, the refresh
                    // expiry is checked next: a true from Util.isRefreshToken shows the overdue
                    // message and opens the shortcut login, otherwise the token is refreshed
                    // before the email code is requested. A false access check requests the code
                    // directly.
                    if (Util.isAccessToken(user.getAccessExpires())) {
                        if (Util.isRefreshToken(user.getRefreshExpires())) {
                            Toast.makeText(activity, Resource.getString(activity, "peldelia_tips_login_token_overdue"), Toast.LENGTH_LONG).show();
                            skipShortcutLoginFragment(user);//Token 过期重定向到登录界面
                        } else {
                            progressBar.show();
                            refreshToken();//刷新Token
                        }
                    } else {
                        progressBar.show();
                        getCodeUpdateEmail();
                    }
                } else if (v.equals(btn_account_upgrade)) {//账户升级
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    AccountUpgradeFragment accountUpgradeFragment = new AccountUpgradeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", user);
                    accountUpgradeFragment.setArguments(bundle);
                    transaction.replace(Resource.getId(activity, "peldelia_parent"), accountUpgradeFragment);
                    transaction.addToBackStack("AccountUpgradeFragment");
                    transaction.commit();

                }
            }
        }
    }

    /**
     * 更换邮箱
     */
    private void getCodeUpdateEmail() {
        // Requests the email-change code and, on success, opens UpdateEmailFragment with the
        // current user.
        Request.getInstance().getCodeUpdateEmail(activity, new HttpCallbackListener() {
            @Override
            public void onSuccess(String url, String data, String serverTimerInterval) {
                // The response can arrive after the fragment is detached, when getFragmentManager
                // is no longer usable, so it returns first.
                if (!isAdded()) return;
                progressBar.cancel();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                UpdateEmailFragment updateEmailFragment = new UpdateEmailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("user",user);
                updateEmailFragment.setArguments(bundle);
                transaction.replace(Resource.getId(activity, "peldelia_parent"), updateEmailFragment);
                transaction.addToBackStack("UpdateEmailFragment");
                // commitAllowingStateLoss because the callback may run after the activity saved
                // its state, where commit() would throw IllegalStateException.
                transaction.commitAllowingStateLoss();
            }


            @Override
            public void onFailure(String url, int errorState, HttpRequest.Error error) {
                // For errorState 9777 with res 4 the progress bar stays up and refreshToken
                // retries, and its callbacks cancel the bar; any other failure only cancels the
                // bar.
                if (errorState == 9777 && error.res == 4) {
                    refreshToken();
                } else {
                    progressBar.cancel();
                }
            }
        });
    }

    /**
     * 刷新Token
     */
    private void refreshToken() {
        // Uses the stored refresh token and user id. On success the parsed user replaces the field
        // and is written back through changeUserDB before getCodeUpdateEmail runs again, so the
        // retry uses the new tokens.
        Request.getInstance().reflushTokenLogin(activity, user.getRefreshToken(), user.getUserId(), new HttpCallbackListener() {
            @Override
            public void onSuccess(String url, String data, String serverTimerInterval) {
                try {
                    user = Request.getInstance().paresJsonForUser(data, serverTimerInterval);
                    Request.getInstance().changeUserDB(user, activity);
                    getCodeUpdateEmail();//刷新token 成功执行 获取更换邮箱验证码
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.cancel();
                }
            }

            @Override
            public void onFailure(String url, int errorState, HttpRequest.Error error) {
                progressBar.cancel();
                // Only errorState 9777 with res 4 shows the server message and redirects to login;
                // any other failure just hides the progress bar.
                if (errorState == 9777 && error.res == 4) {//refreshToken过期 重定向登录页面
                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();
                    skipShortcutLoginFragment(user);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and then data must carry a "user" extra, which replaces the
        // field. Request code 1 refreshes the nickname; code 4 pops the back stack at once and
        // notifies the host activity, which must implement UserCenterCallBackValue or the cast
        // throws ClassCastException.
        if (resultCode == Activity.RESULT_OK) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_update_ok"), Toast.LENGTH_LONG).show();
            user = (User) data.getSerializableExtra("user");
            if (requestCode == 1) {
                txt_nikename.setText(user.getNickName());
            } else if (requestCode == 4) {
                getFragmentManager().popBackStackImmediate();
                ((UserCenterCallBackValue) activity).accountUpgradeChange();
            }
        }
    }
}
