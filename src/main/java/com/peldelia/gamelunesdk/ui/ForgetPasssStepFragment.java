/*
 * Second step of a password reset: shows the username passed by ForgetPasssFragment, takes the new
 * password twice, and once isVerify passes sends the email, key and new password to
 * Request.forgetPassword along with the progress bar. It reads username, email and key from its
 * arguments, so it must be created with that bundle.
 */
package com.peldelia.gamelunesdk.ui;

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

import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

/**
 * 用户修改密码
 */
public class ForgetPasssStepFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton imgbtn_back;
    private TextView txt_nikename;
    private EditText edit_password, edit_again_password;
    private Button btn_confirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(Resource.getLayout(activity, "peldelia_forgetpasswordstep"), container, false);
        initVersion(inflate);

        imgbtn_back = (ImageButton) inflate.findViewById(Resource.getId(activity, "peldelia_imgbtn_back"));
        txt_nikename = (TextView) inflate.findViewById(Resource.getId(activity, "peldelia_txt_nikename"));
        txt_nikename.setText(getArguments().getString("username"));
        edit_password = (EditText) inflate.findViewById(Resource.getId(activity, "peldelia_edit_password"));
        edit_again_password = (EditText) inflate.findViewById(Resource.getId(activity, "peldelia_edit_again_password"));
        btn_confirm = (Button) inflate.findViewById(Resource.getId(activity, "peldelia_btn_confirm"));

        btn_confirm.setOnClickListener(this);
        imgbtn_back.setOnClickListener(this);
        return inflate;
    }

    /**
     * 输入密码是否合法输入
     *
     * @return
     */
    private boolean isVerify() {

        // Only the first failure gets a toast; the three rule checks run on the first field alone,
        // while the second only has to be non-empty and equal to it.
        if (TextUtils.isEmpty(edit_password.getText()) || TextUtils.isEmpty(edit_again_password.getText())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_cannot_empty"), Toast.LENGTH_SHORT).show();
        } else if (!Util.isPasswordTo(edit_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule_to"), Toast.LENGTH_SHORT).show();
        } else if (!Util.isPasswordLenght(edit_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule_length"), Toast.LENGTH_SHORT).show();
        } else if (!Util.isPassword(edit_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_rule"), Toast.LENGTH_SHORT).show();
        } else if (!edit_password.getText().toString().equals(edit_again_password.getText().toString())) {
            Toast.makeText(activity, Resource.getString(activity, "peldelia_password_inconformity"), Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {

        // Back pops straight to the email and code screen; other clicks are throttled by
        // Util.isFastClick.
        if (v.equals(imgbtn_back)) {
            getFragmentManager().popBackStackImmediate();
        } else if (!Util.isFastClick()) {
            //Verify Password  验证密码
            if (isVerify()) {
                // This class never cancels the bar; the bar object is passed into forgetPassword,
                // and no callback is given here.
                progressBar.show();
                Request.getInstance().forgetPassword(activity, progressBar, getArguments().getString("email"), getArguments().getString("key"), edit_password.getText().toString());
            }
        }

    }

}
