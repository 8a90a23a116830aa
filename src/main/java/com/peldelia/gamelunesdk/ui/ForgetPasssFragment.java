/*
 * First step of a password reset. Tapping the send link, once the email passes isVerify, asks the
 * server for a code and then disables the link for a 60-second countdown driven by a Timer and the
 * shared second field. The reset button checks email and code, exchanges them with the server for
 * a key and username, and replaces the container with ForgetPasssStepFragment carrying key,
 * username and email. onDestroy cancels the timer.
 */
package com.peldelia.gamelunesdk.ui;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码
 * 1:输入邮箱获取邮箱验证码
 * 2:输入邮箱，验证码，请求接口，成功后跳转下一界面
 * 3:请求接口修改密码
 */
public class ForgetPasssFragment extends BaseFragment implements View.OnClickListener{

    private ImageButton imgbtn_back;
    private EditText edit_email, edit_code; //邮箱账号、邮箱验证码
    private TextView txt_send_code; //发送邮箱验证码
    private Button btn_password_reset;
    private Timer timer;
    private int second;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(Resource.getLayout(activity, "peldelia_forgetpassword"), container, false);
        initVersion(inflate);

        imgbtn_back = (ImageButton) inflate.findViewById(Resource.getId(activity, "peldelia_imgbtn_back"));
        edit_email = (EditText) inflate.findViewById(Resource.getId(activity, "peldelia_edit_email")); //邮箱账号
        edit_code = (EditText) inflate.findViewById(Resource.getId(activity, "peldelia_edt_code")); //邮箱验证码
        txt_send_code = (TextView) inflate.findViewById(Resource.getId(activity, "peldelia_txt_send_code")); //发送验证码
        btn_password_reset = (Button) inflate.findViewById(Resource.getId(activity, "peldelia_btn_password_reset"));
        //发送验证码添加下划线
        txt_send_code.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txt_send_code.getPaint().setAntiAlias(true);//抗锯齿

        txt_send_code.setOnClickListener(this);
        btn_password_reset.setOnClickListener(this);
        imgbtn_back.setOnClickListener(this);
        return inflate;
    }

    /**
     * 输入Email或者邮箱验证码是否正确
     * @param isCode true 邮箱是否正确
     *               false 邮箱验证码+邮箱是否正确
     * @return
     */
    private boolean isVerify(boolean isCode) {

        // Checks stop at the first failure, which gets a toast; the email is trimmed, the code
        // only tested for emptiness. A well-formed email with an empty code passes when isCode is
        // true but shows the code-empty toast when it is false.
        String strEmail = edit_email.getText().toString().trim();
        if (TextUtils.isEmpty(strEmail)) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_email_cannot_empty"), Toast.LENGTH_SHORT).show();
        } else if (!Util.isEmail(strEmail)) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_email_input_true"), Toast.LENGTH_SHORT).show();
        } else if (isCode) {
            return true;
        } else if (TextUtils.isEmpty(edit_code.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_code_cannot_empty"), Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {

        // Back is checked before Util.isFastClick, so going back is never throttled; the other two
        // buttons act only when isFastClick returns false.
        if (v.equals(imgbtn_back)) {
            getFragmentManager().popBackStackImmediate();
        } else if (!Util.isFastClick()) {
            if (v.equals(txt_send_code)) {
                //Verify Email  验证邮箱
                if (isVerify(true)) {
                    // The bar stays up until the callback cancels it on success or failure.
                    progressBar.show();
                    Request.getInstance().getCodeForgetPassword(activity, edit_email.getText().toString().trim(), new HttpCallbackListener() {
                        @Override
                        public void onSuccess(String url, String data, String time) {
                            // The reply can arrive after the fragment has been removed; then no
                            // views are touched.
                            if (!isAdded()) return;
                            progressBar.cancel();
                            // The link is disabled only after a successful send, so a failed
                            // request leaves it available for another try.
                            startResendCountdown();
                        }

                        @Override
                        public void onFailure(String url, int errorCode, HttpRequest.Error error) {
                            progressBar.cancel();
                        }
                    });
                }
            } else if (v.equals(btn_password_reset)) {
                if (isVerify(false)) {
                    progressBar.show();
                    // The code is sent as typed, the email trimmed.
                    Request.getInstance().exchangeForgetPassword(activity, edit_code.getText().toString(), edit_email.getText().toString().trim(), new HttpCallbackListener() {
                        @Override
                        public void onSuccess(String url, String data, String time) {
                            if (!isAdded()) return;
                            progressBar.cancel();
                            try {
                                // The reply must carry "key" and "username"; if either is missing,
                                // JSONException is caught and printed and no navigation happens,
                                // leaving the user here with the bar already hidden.
                                JSONObject jsonObject = new JSONObject(data);
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                // Replace whatever is in the fragment_container view with this fragment,
                                // and add the transaction to the back stack so the user can navigate back
                                ForgetPasssStepFragment stepFragment = new ForgetPasssStepFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("key", jsonObject.getString("key"));
                                bundle.putSerializable("username", jsonObject.getString("username"));
                                // Email is read from the field when the reply arrives and passed
                                // on so the next step can send it with the new password.
                                bundle.putSerializable("email", edit_email.getText().toString().trim());
                                stepFragment.setArguments(bundle);
                                fragmentTransaction.replace(Resource.getId(getActivity(), "peldelia_parent"), stepFragment);
                                // On the back stack so the next step's back button returns to this
                                // screen.
                                fragmentTransaction.addToBackStack("ForgetPasssStepFragment");

                                // Commit the transaction
                                fragmentTransaction.commitAllowingStateLoss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String url, int errorCode, HttpRequest.Error error) {
                            progressBar.cancel();
                        }
                    });
                }

            }
        }

    }

    /**
     * 获取验证码后，做60秒重试
     */
    private void startResendCountdown() {
        // Shows 60 at once and disables the link, so no second request or countdown can start
        // meanwhile.
        second = 60;
        txt_send_code.setEnabled(false);
        txt_send_code.setText(String.valueOf(second));

        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // The timer thread must not touch views, so each tick is posted to the UI thread,
                // where second is also changed, keeping second on one thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks show 59 down to 1; on the tick where second reaches 0 the timer
                        // stops and the link is re-enabled with its send label, about 60 seconds
                        // after the send.
                        second--;
                        if (second > 0) {
                            txt_send_code.setText(String.valueOf(second));
                        } else {
                            timer.cancel();
                            txt_send_code.setEnabled(true);
                            txt_send_code.setText(Resource.getString(activity, "peldelia_code_send"));
                        }
                    }
                });
            }
        };
        // A daemon timer, so it never keeps the process alive; first tick 1 s after scheduling,
        // then one per second.
        timer = new Timer(true);
        timer.schedule(task, 1000, 1000);       //延时1000ms后执行，1000ms执行一次
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks once the fragment is destroyed; timer is null if no code was ever
        // sent.
        if (timer != null) {
            timer.cancel();
        }
    }

}
