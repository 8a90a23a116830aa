/*
 * Callbacks for login and registration outcomes; the success callbacks carry a UserInfo, and
 * onLoginPageClose returns a boolean to its caller.
 */
package com.mirevo.gamecenter.netconnect.listener;

import android.app.Activity;

import com.mirevo.gamecenter.netconnect.bean.UserInfo;

public interface AccountStatusListener{
	
	public boolean onLoginPageClose(Activity activity);

	public void onLoginSuccess(UserInfo info);

	public void  onLoginPwdError();

	public void onFailed();

	public void onRegisterSuccess(UserInfo info);

	public void onRegisterAccountExists();

}
