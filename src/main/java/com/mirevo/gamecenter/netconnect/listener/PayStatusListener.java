/*
 * Three payment outcome callbacks; only the failure callback carries a message.
 */
package com.mirevo.gamecenter.netconnect.listener;

public interface PayStatusListener {
	
	public void onPaySuccess();

	public void onPayFailed(String errorMessage);

	public void onPayCancel();

}
